/*
 * Runs the change-password screen. A tap on OK shows progress through the presenter, disables the
 * button and passes the old, new and confirmation texts to `presenter.changePassword`.
 * `handleResult` hides progress and re-enables the button. On success it shows a toast and closes
 * the screen. On failure it picks an error string from the status code or from the message text
 * and shows it in a dialog.
 */
package net.cytania.signin.view;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import net.cytania.signin.auth.AuthPresenter;
import net.cytania.signin.auth.AuthPresenter2;
import net.cytania.signin.util.AppUtils;
import net.cytania.signin.model.Result;
import net.cytania.signin.model.UserDb;
import net.cytania.smarthome.R;

public class AuthChangePasswdActivity extends Activity implements AuthView{

    @Bind(R.id.et_old_password) EditText etOldPass;
    @Bind(R.id.et_new_password) EditText etNewPass;
    @Bind(R.id.et_password_confirm) EditText etPassConfirm;
    @Bind(R.id.btn_ok) Button btnOk;
    @Bind(R.id.progress_change_password)    ProgressBar progressBar;

    AuthPresenter2 presenter;
    @Override
    public void showProgress(int visibility) {
        progressBar.setVisibility(visibility);
    }

    @Override
    public void handleResult(int caller, Result result) {
        Log.d(getClass().getCanonicalName(), "onResult() :" + result.toString());

        int status = result.getRet();
        String msg = result.getMsg();

        // The button is re-enabled before branching because `onClick` disabled it. Without this, a
        // failed attempt would leave the screen with no way to retry.
        presenter.onStatus(View.INVISIBLE);
        btnOk.setEnabled(true);

        if (AppUtils.isSuccess(status)) {
            Toast.makeText(this, getResources().getString(R.string.successful), Toast.LENGTH_SHORT).show();
            finish();
        }else {
            String err;
            // With no message text, the status alone picks the string: -4 gives the
            // password-not-match text, -3 the password error, and any other value the generic
            // login error.
            if (msg == null) {
                switch (status) {
                    case -4:
                        err = getResources().getString(R.string.login_error_password_not_match);
                        break;
                    case -3:
                        err = getResources().getString(R.string.login_error_password);
                        break;
                    default:
                        err = getResources().getString(R.string.login_error);
                }
            }else if(msg.indexOf("InstID") >= 0 || msg.indexOf("InstId") >= 0) {
                err = getResources().getString(R.string.txt_server_api_failed_1);

            }else if(msg.indexOf("Unable to resolve") >= 0) {
                err = getResources().getString(R.string.txt_server_api_failed_2);

            }else {
                err = getResources().getString(R.string.txt_server_api_failed);
            }
            AppUtils.showMessage(this, "Login message ", err);
        }
    }

    @OnClick(R.id.btn_ok)
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                // Disabling OK here means a second tap cannot send another request while one is
                // pending.
                presenter.onStatus(View.VISIBLE);
                btnOk.setEnabled(false);

                new UserDb(getBaseContext()).findUserByInstallId(presenter.getInstallId());
                // The three raw field texts go to the presenter unchanged. No comparison of new
                // password and confirmation happens in this class.
                presenter.changePassword(etOldPass.getText().toString(),
                        etNewPass.getText().toString(),
                        etPassConfirm.getText().toString());
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auth_api_passwd);
        ButterKnife.bind(this);

        // The activity is passed as both arguments. This runs after `ButterKnife.bind`, so the
        // bound progress bar exists before `onStatus` is first called.
        presenter = new AuthPresenter(this, this);
        presenter.onStatus(View.INVISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
