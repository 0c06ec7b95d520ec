/*
 * Shows the stored user's mobile number and a single label that reads logout or login, depending
 * on whether a user was loaded. Tapping that label shows progress and runs logout. Logout records
 * a login status, deletes camera entries through CameraDatabase, clears the stored login info,
 * opens the login screen and closes this one. Presenter results come back through handleResult,
 * which hides progress and either toasts success and closes or shows the server message.
 */
package net.cytania.signin.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import net.cytania.signin.auth.AuthPresenter;
import net.cytania.signin.auth.AuthPresenter2;
import net.cytania.signin.model.Result;
import net.cytania.signin.model.User;
import net.cytania.signin.util.AppUtils;
import net.cytania.smarthome.CameraDatabase;
import net.cytania.smarthome.R;

public class AuthMainActivity extends Activity implements AuthView {

    @Bind(R.id.tv_phone_number)
    TextView tvPhoneNumber;
    @Bind(R.id.tv_logout)
    TextView tvLogout;

    @Bind(R.id.progress)
    ProgressBar progressBar;

    AuthPresenter2 presenter;
    User user;

    @OnClick(R.id.tv_logout)
    public void onClick(View view) {
        // The logout path runs whenever the label is tapped, including when no user was loaded and
        // the label reads login.
        if (view.getId() == R.id.tv_logout) {
            presenter.onStatus(View.VISIBLE);
            logout();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auth_main2);
        ButterKnife.bind(this);

        user = AppUtils.loadUser();
        if (user != null) {
            tvPhoneNumber.setText(user.getMobile());
            tvLogout.setText(getResources().getString(R.string.login_logout));
        } else {
            tvLogout.setText(getResources().getString(R.string.login_login));
        }

        // The presenter gets this activity as both context and view, so it is created only after
        // ButterKnife.bind has filled the bound fields it may reach through showProgress.
        presenter = new AuthPresenter(this, this);
        presenter.onStatus(View.INVISIBLE);
    }

    private void logout() {
        Log.d(getClass().getCanonicalName(), "logout: ....................");
        // Passes the status value 8 before any cleanup, so the status is saved even if the try
        // block below throws.
        presenter.saveLoginStatus(8);

        try {

            CameraDatabase.deleteCamerasExceptReserv4(this, 99);

            AppUtils.clearLoginInfo();

            setResult(RESULT_OK);
            startActivity(new Intent(this, AuthLoginActivity.class));

        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }

    private void setLoading(boolean enabled) {
    }

    @Override
    public void showProgress(int visibility) { progressBar.setVisibility(visibility); }

    @Override
    public void handleResult(int caller, Result result) {
        int ret = result.getRet();
        String msg = result.getMsg();

        presenter.onStatus(View.INVISIBLE);

        // AppUtils.isSuccess decides from the return code alone; the message text is shown only on
        // the failure branch.
        if(AppUtils.isSuccess(ret)) {
            Toast.makeText(this, getResources().getString(R.string.successful),
                    Toast.LENGTH_SHORT).show();
                finish();
        } else {
            AppUtils.showMessage(this, "Login message ", msg);
        }

        setLoading(true);
    }
}
