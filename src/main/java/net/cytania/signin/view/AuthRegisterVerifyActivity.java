/*
 * Handles the verification-code step after registration, using the AUTH_TOKEN passed in the
 * intent. OK sends the typed code with the token to registerVerify, resend calls
 * requestSendVerification and starts a 90-second countdown, and cancel logs out and returns to
 * login. handleResult sends non-negative results to handleVerifyResult. Negative results save
 * status -2 and show an error dialog, or close the screen once OK has been pressed more than
 * twice. A result whose caller is 5 only replaces the token for later OK presses.
 */
package net.cytania.signin.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import net.cytania.signin.auth.AuthPresenter;
import net.cytania.signin.auth.AuthPresenter2;
import net.cytania.signin.model.Result;
import net.cytania.signin.util.AppUtils;
import net.cytania.smarthome.ActivityMain;
import net.cytania.smarthome.CameraDatabase;
import net.cytania.smarthome.R;
import net.cytania.smarthome.wiflyhome;

public class AuthRegisterVerifyActivity extends Activity implements AuthView {

    @Bind(R.id.et_code)
    EditText etCode;
    @Bind(R.id.btn_ok)
    Button btnOk;
    @Bind(R.id.btn_cancel)
    Button btnCancel;
    @Bind(R.id.btn_request_verify_code)
    Button btnSend;

    @Bind(R.id.progress)
    ProgressBar progressBar;

    AuthPresenter2 presenter;
    String token;
    /**
     * Counts OK presses for this screen instance and is never reset; handleResult checks it on
     * every negative result, whichever button caused it.
     */
    int attempts = 0;

    @OnClick({R.id.btn_ok, R.id.btn_cancel, R.id.btn_request_verify_code})
    public void onClick(View view) {
        // All three buttons stay disabled until handleResult re-enables them; cancel does not
        // re-enable them because it finishes.
        setButtonsEnabled(false);
        switch (view.getId()) {
            case R.id.btn_request_verify_code:
                startCountdown();
                presenter.requestSendVerification();
                break;
            case R.id.btn_ok:
                attempts++;
                presenter.onStatus(View.VISIBLE);
                presenter.registerVerify(etCode.getText().toString(), token);
                break;
            case R.id.btn_cancel:
                presenter.logout();
                // A new login screen is started only when AuthLoginActivity.instance is null, so
                // an existing one is not duplicated.
                if (AuthLoginActivity.instance == null) {
                    startActivity(new Intent(this, AuthLoginActivity.class));
                }
                finish();
                break;
        }
    }

    private void startCountdown() {

        // Runs for 90000 ms with a tick every 1000 ms, showing whole seconds left; 45300 ms shows
        // "45".
        new CountDownTimer(90*1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Disabling on each tick also undoes handleResult re-enabling the resend button
                // while the countdown is still running.
                btnSend.setEnabled(false);
                btnSend.setText(String.valueOf(millisUntilFinished / 1000));
            }
            @Override
            public void onFinish() {
                btnSend.setEnabled(true);
                btnSend.setText(getResources().getText(R.string.login_btn_request_code));
            }
        }.start();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.d(getClass().getCanonicalName(), "onCreate: ........");
        token = getIntent().getStringExtra("AUTH_TOKEN");

        setContentView(R.layout.auth_register_verify);
        ButterKnife.bind(this);

        presenter = new AuthPresenter(this, this);
        presenter.onStatus(View.INVISIBLE);

        // The countdown starts on arrival only when a non-empty token came with the intent.
        if (token != null && !token.isEmpty()) {
            startCountdown();
        }
    }

    @Override
    public void showProgress(int visibility) { progressBar.setVisibility(visibility); }

    @Override
    public void handleResult(int caller, Result result) {

        Log.d(getClass().getCanonicalName(), "onResult() :" + result.toString());
        int ret = result.getRet();
        String msg = result.getMsg();

        presenter.onStatus(View.INVISIBLE);
        // Buttons are re-enabled before branching, so the limit branch below must disable them
        // again.
        setButtonsEnabled(true);
        if (ret >= 0) {
            handleVerifyResult(result);
        } else {
            presenter.saveLoginStatus(-2);
            // On the third or later counted attempt the limit dialog is shown and, 3000 ms later,
            // dismissed and the screen finished.
            if (attempts > 2) {
                setButtonsEnabled(false);

                final AlertDialog dialog = AppUtils.createAlertDialog(this, "Signup",
                        getResources().getString(R.string.try_limit_error));
                dialog.show();
                // hide after some seconds
                final Handler handler  = new Handler();
                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        finish();
                    }
                };
                handler.postDelayed(runnable, 3000);
                return;
            }
            String errMsg;
            // A null msg gives the generic error; otherwise case-sensitive substring checks pick
            // the message.
            if (msg == null) {
                errMsg = getResources().getString(R.string.verfity_error);
            } else if (msg.indexOf("InstID") >=0 || msg.indexOf("InstId") >=0) {
                errMsg = getResources().getString(R.string.txt_verification_failed_1);
            } else if (msg.indexOf("The interval is too short") >=0) {
                errMsg = getResources().getString(R.string.txt_verification_failed_too_short);
            } else {
                errMsg = getResources().getString(R.string.txt_verification_failed);
            }
            AppUtils.createAlertDialog(this, "ipcam", errMsg).show();
        }
    }

    private void setButtonsEnabled(boolean enabled) {
        btnOk.setEnabled(enabled);
        btnCancel.setEnabled(enabled);
        btnSend.setEnabled(enabled);
    }

    private void handleVerifyResult(Result result) {

        // caller comes from the result itself, not from the handleResult parameter.
        int caller = result.getCaller();
        String cookie = result.getCookie();

        // The cookie is saved only when present and non-empty.
        if (cookie != null && !cookie.isEmpty()) {
            presenter.saveCookie(cookie);
        }
        // Any caller other than 5 counts as a completed verification: status 2 is saved, a live
        // login screen is finished and the main activity is opened.
        if (caller != 5) {
            presenter.saveLoginStatus(2);

            if (AuthLoginActivity.instance != null)
                AuthLoginActivity.instance.finish();

            CameraDatabase db = new CameraDatabase(wiflyhome.getAppContext());
            db.close();

            // Start the main activity
            startActivity(new Intent(this, ActivityMain.class));
            finish();
        } else {
            token = result.getToken();
        }
    }
}
