/*
 * Runs the verification step for adding an ipcam host. If `AppConfig.enabled` is false, `onCreate`
 * returns `RESULT_OK` at once. Otherwise it reads the device id, name and password from intent
 * extras when the auth-type extra matches the ipcam string. Each OK tap counts an attempt,
 * disables all buttons and calls `presenter.addHost`. `handleResult` decides what happens next. It
 * can finish with `RESULT_OK` and a "Code" extra, keep the returned token and stay open, send the
 * user to registration, or show an error. After three failed attempts it locks the buttons.
 */
package net.cytania.signin.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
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
import net.cytania.signin.util.AppConfig;
import net.cytania.signin.util.AppUtils;
import net.cytania.signin.model.Result;
import net.cytania.smarthome.R;

public class AuthIpcamVerifyActivity extends Activity implements AuthView {

    @Bind(R.id.et_code) EditText etCode;
    @Bind(R.id.btn_ok) Button btnOk;
    @Bind(R.id.btn_cancel) Button btnCancel;
    @Bind(R.id.btn_request_verify_code) Button btnSend;

    @Bind(R.id.progress) ProgressBar progressBar;

    AuthPresenter2 presenter;
    /**
     * Set only when a non-negative result does not finish the screen, i.e. caller 7, or caller 6
     * with a return value other than 1.
     */
    private String token;
    /**
     * Filled in `onCreate` only when the auth type equals the ipcam string; otherwise they stay
     * null and are passed to `addHost` and `finishWithResult` as they are.
     */
    private String did, didName, didPassword;
    @Override
    public void showProgress(int visibility) {
        progressBar.setVisibility(visibility);
    }

    @Override
    public void handleResult(int caller, Result result) {
        Log.d(getClass().getCanonicalName(), "onResult() :" + result.toString());

        int status = result.getRet();
        String msg = result.getMsg();

        presenter.onStatus(View.INVISIBLE);

        // All buttons are re-enabled before branching. The attempt-limit branch below disables
        // them again.
        setButtonsEnabled(true);

        if (status >= 0) {
            // This switches on the result's own caller code, not on the `caller` parameter.
            // Example: caller 6 with ret 1 finishes. Caller 6 with ret 0 falls through, keeps the
            // token and stays open. Caller 7 always stays. Any other caller with a non-negative
            // status finishes.
            switch (result.getCaller()) {
                case 6:
                    if (result.getRet() == 1) {
                        finishWithResult(status);
                        return;
                    }
                    break;
                case 7:
                    break;

                default:
                    finishWithResult(status);
                    return;
            }
            token = result.getToken();
        }else {

            // Checked before the attempt limit, so this status from caller 6 always leads to
            // registration, whatever the count.
            if (result.getCaller() == 6 &&
                result.getRet() == -2000) {
                showRegisterDialog();
                return;
            }

            // `verifyCount` is incremented on the tap, before the result arrives. Taps one and two
            // fail with a dialog; on the third failed tap the count is 3 and this branch applies.
            // `RESULT_CANCELED` is set here without finishing, and the buttons stay disabled.
            if (verifyCount > 2) {
                setButtonsEnabled(false);
                String err = getResources().getString(R.string.try_limit_error);
                setResult(RESULT_CANCELED);
                AppUtils.showTimedAlert(this, "ipcam", err, 3000);
                return;
            }

            String err;
            // With no message text a fixed verify error is shown. Otherwise the case-sensitive
            // InstID/InstId test chooses between the two verification-failure strings.
            if (msg == null) {
                err = getResources().getString(R.string.verfity_error);

            }else if(msg.indexOf("InstID") >= 0 || msg.indexOf("InstId") >= 0) {
                err = getResources().getString(R.string.txt_verification_failed_1);

            }else {
                err = getResources().getString(R.string.txt_verification_failed);
            }
            String title = "ipcam";
            AppUtils.createAlertDialog(this, title, err).show();
        }
    }

    /**
     * Shows the dialog, then after 3000 ms dismisses it, opens `AuthRegisterActivity` and finishes
     * this screen. The `Handler` is created on the calling (UI) thread, so the runnable runs there
     * too.
     */
    private void showRegisterDialog() {
        //create dialog and register activity
        String title = "ipcam";
        String msg = getResources().getString(R.string.auth_need_register);
        final AlertDialog dialog = AppUtils.createAlertDialog(this, title, msg);
        dialog.show();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                Intent i = new Intent(getBaseContext(), AuthRegisterActivity.class);
                startActivity(i);
                finish();
            }
        }, 3000);
    }

    /**
     * Counts OK taps for the lifetime of this activity. It is never reset, so the limit covers
     * every attempt since creation.
     */
    int verifyCount = 0;
    @OnClick({R.id.btn_ok, R.id.btn_cancel, R.id.btn_request_verify_code})
    public void onClick(View v) {
        // Every button is disabled first. Cancel then finishes the screen. The request-code button
        // falls to `default`, which only re-enables the buttons and sends nothing.
        setButtonsEnabled(false);

        switch (v.getId()) {
            case R.id.btn_ok:
                verifyCount ++;
                presenter.onStatus(View.VISIBLE);
                presenter.addHost("ipcam", did, didName, didPassword, 1);
                break;
            case R.id.btn_cancel:
                finish();
                break;
            default:
                setButtonsEnabled(true);
                break;
        }
    }

    private void setButtonsEnabled(boolean enable) {
        btnOk.setEnabled(enable);
        btnCancel.setEnabled(enable);
        btnSend.setEnabled(enable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auth_register_verify);

        // This runs before `ButterKnife.bind`, so a disabled configuration never touches the views
        // or creates the presenter.
        if (!AppConfig.enabled) {
            setResult(RESULT_OK, new Intent());
            finish();
            return;
        }

        ButterKnife.bind(this);

        presenter = new AuthPresenter(this, this);
        presenter.onStatus(View.INVISIBLE);

        Intent intent = getIntent();
        // Extra keys and the ipcam type value come from string resources, so sender and receiver
        // must use the same resources.
        String key = getResources().getString(R.string.key_auth_type);
        String type = intent.getStringExtra(key);
        if (type.equals(getResources().getString(R.string.auth_ipcam))) {
            did = intent.getStringExtra(getResources().getString(R.string.key_did));
            didName = intent.getStringExtra(getResources().getString(R.string.key_did_name));
            didPassword = intent.getStringExtra(getResources().getString(R.string.key_did_pass));
        }
    }

    /**
     * Flags the device id with 1 and returns the status as the "Code" extra with `RESULT_OK`.
     * Callers pass the non-negative status from `handleResult`.
     */
    private void finishWithResult(int errorCode) {
        AppUtils.setDidFlag(did, 1);
        Log.d(getClass().getCanonicalName(), "success: " + did + "/" + AppUtils.formatDid(did));

        Intent intent = new Intent();
        intent.putExtra("Code", errorCode);
        setResult(RESULT_OK, intent);
        finish();
    }

}
