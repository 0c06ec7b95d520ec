/*
 * Runs the login screen. `onCreate` prepares a back-press toast, publishes the instance through a
 * static field, binds views, fills the country spinner and creates the presenter. The login tap
 * strips leading zeros from the number, adds "+" and the selected dial code, and calls
 * `presenter.login`. Forgot-password asks for confirmation, then calls `presenter.resetPassword`.
 * `handleResult` shows the reset answer for caller 12. On success, `onLoginSuccess` stores
 * credentials and the cookie, syncs or clears the camera database and opens `ActivityMain`. On
 * failure it records a negative login status and shows an error, or a not-verified dialog leading
 * to `AuthRegisterVerifyActivity`. `mobileNumber` and `selectedCountry` are set by the UI and read
 * later when results arrive.
 */
package net.cytania.signin.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import net.cytania.signin.auth.AuthPresenter;
import net.cytania.signin.auth.AuthPresenter2;
import net.cytania.signin.country.CountryAdapter;
import net.cytania.signin.country.CountryEntry;
import net.cytania.signin.country.CountryUtils;
import net.cytania.signin.util.AppUtils;
import net.cytania.signin.model.Result;
import net.cytania.signin.model.User;
import net.cytania.smarthome.ActivityMain;
import net.cytania.smarthome.CameraDatabase;
import net.cytania.smarthome.R;
import net.cytania.smarthome.wiflyhome;

public class AuthLoginActivity extends Activity implements AuthView {


    @Bind(R.id.et_login_mobile)
    EditText etMobileNumber;
    @Bind(R.id.et_login_password)
    EditText etPass;
    @Bind(R.id.btn_login)
    Button btnLogin;
    @Bind(R.id.tv_forget_password)
    TextView tvForgetPass;
    @Bind(R.id.tv_signup)
    TextView tvSignup;
    @Bind(R.id.progress_login)
    ProgressBar progressBar;
    @Bind(R.id.spinner_code)
    Spinner spCountry;

    AuthPresenter2 presenter;
    Toast toast;
    /**
     * Set only by the login tap, after zero stripping. It stays null until then, in which case
     * `onLoginSuccess` skips saving phone, country code, password and cookie through the
     * presenter.
     */
    String mobileNumber = null;
    /**
     * Set in `setupCountrySpinner` and by the spinner listener. It is read every time a full
     * number is built, in click handlers and dialog callbacks.
     */
    CountryEntry selectedCountry;
    /**
     * Holds the most recently created instance; assigned in `onCreate`.
     */
    public static AuthLoginActivity instance;

    @Override
    public void showProgress(int visibility) {
        progressBar.setVisibility(visibility);
    }

    /**
     * Order of steps: persist the user and login status 3, then the saved credentials only if a
     * number was typed. The cookie goes to `AppUtils` every time. Then `initState` is set to 1 and
     * the cameras are handled. A non-null ipcam list is synced; a null list clears all camera
     * tables. Last, `ActivityMain` opens and this screen finishes.
     */
    private void onLoginSuccess(Result result) {
        presenter.persistUser();
        presenter.saveLoginStatus(3);
        if (mobileNumber != null) {
            presenter.savePhone(mobileNumber);
            presenter.saveCountryCode(selectedCountry.dialCode);
            presenter.savePassword(etPass.getText().toString());

            presenter.saveCookie(result.getCookie());
        }
        AppUtils.saveCookie(result.getCookie());
        wiflyhome.initState = 1;
        Log.d("jsmith", "loginSuccess() called with: " + "r = [" + result + "]");
        if (result.getIpcams() != null) {
            AppUtils.syncIpcams(wiflyhome.getAppContext(), result.getIpcams());
        }else {
            CameraDatabase db = new CameraDatabase(wiflyhome.getAppContext());
            try {
                db.clearAllTables();
            }catch(Exception e) {
                e.printStackTrace();
            }
            // The exception is caught above, so the database is closed even when clearing fails.
            db.close();
        }

        startActivity(new Intent(this, ActivityMain.class));
        finish();
    }

    AdapterView.OnItemSelectedListener dialCodeSelectListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            selectedCountry = (CountryEntry)spCountry.getItemAtPosition(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    };

    protected void setupCountrySpinner() {
        spCountry.setAdapter(new CountryAdapter(this));
        // The detected country's index drives both the selection and `selectedCountry`, which is
        // set directly because the listener is attached only afterwards.
        spCountry.setSelection(CountryAdapter.indexOfCode(CountryUtils.detectCountry(this)));
        selectedCountry = (CountryEntry)spCountry.getItemAtPosition(CountryAdapter.indexOfCode(CountryUtils.detectCountry(this)));
        spCountry.setOnItemSelectedListener(dialCodeSelectListener);
    }


    @Override
    public void handleResult(int caller, Result result) {

        int status = result.getRet();
        String msg = result.getMsg();

        presenter.onStatus(View.INVISIBLE);
        btnLogin.setEnabled(true);

        // The `caller` value 12 is checked before the status, so the server's reset message is
        // shown whether it succeeded or not.
        if (caller == 12) {// reset password: show the server's answer
            AppUtils.showMessage(this, getResources().getString(R.string.login_forget_pass), msg);
        } else if (AppUtils.isSuccess(status)) {
            onLoginSuccess(result);
        } else {
            // Every failure first stores -3. The not-verified paths overwrite it with -2.
            presenter.saveLoginStatus(-3);

            String err;
            if (msg == null) {
                // With no message text, status -3 gives the password error. -2 opens the
                // not-verified dialog, and anything else the generic login error.
                switch (status) {
                    case -3:
                        err = getResources().getString(R.string.login_error_password);
                        break;
                    // OK saves a `User` built from the install id, "+" + dial code +
                    // `mobileNumber` and the typed password, then opens
                    // `AuthRegisterVerifyActivity` without finishing this screen. The return skips
                    // the shared error dialog.
                    case -2:// not verified
                        presenter.saveLoginStatus(-2);
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(getText(R.string.txt_login_failed_not_verified));
                        builder.setPositiveButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String phone = "+" + selectedCountry.dialCode + mobileNumber;
                                AppUtils.saveUser(new User(AppUtils.getInstallId(), phone, etPass.getText().toString()));
                                startActivity(new Intent(AuthLoginActivity.this, AuthRegisterVerifyActivity.class));
                            }
                        });
                        builder.setNegativeButton(getText(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.create().show();

                        return;
                    default:
                        err = getResources().getString(R.string.login_error);
                        break;
                }
            }else if(msg.indexOf("InstID") >= 0 || msg.indexOf("InstId") >= 0) {
                err = getResources().getString(R.string.txt_login_failed_1);

            }else if(msg.indexOf("Mobile is not verified") >= 0) {
                presenter.saveLoginStatus(-2);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getText(R.string.txt_login_failed_not_verified));
                builder.setPositiveButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String phone = "+" + selectedCountry.dialCode + mobileNumber;
                        AppUtils.saveUser(new User(AppUtils.getInstallId(), phone, etPass.getText().toString()));
                        startActivity(new Intent(AuthLoginActivity.this, AuthRegisterVerifyActivity.class));
                    }
                });
                builder.setNegativeButton(getText(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.create().show();

                return;

            }else {
                err = getResources().getString(R.string.txt_login_failed);
            }
            String title = getResources().getString(R.string.txt_login_title);
            AppUtils.showMessage(this, title, err);
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press shows the toast. A second press while it is still visible cancels
        // it and closes the screen.
        if (toast.getView().isShown()) {
            toast.cancel();
            finish();
        }else {
            toast.show();
        }
    }

    @OnClick({R.id.btn_login, R.id.tv_forget_password, R.id.tv_signup})
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.btn_login://sign in
                presenter.onStatus(View.VISIBLE);
                btnLogin.setEnabled(false);
                String mobile = etMobileNumber.getText().toString().trim();
                // Example: "00712" becomes "712"; with dial code 44 the request number is
                // "+44712". The loop ends once the string is empty.
                while(mobile.indexOf("0") == 0) {
                    mobile = mobile.substring(1, mobile.length());//remove leading zeros
                }
                // Blank or all-zero input ends empty. That path restores the button and progress
                // state set above and shows the mobile error without calling the presenter.
                if (!mobile.isEmpty()){
                    mobileNumber = mobile;
                    // The stripped number is written back, so the field shows what was actually
                    // sent.
                    etMobileNumber.setText(mobile);
                    mobile = "+" + selectedCountry.dialCode + mobile;
                    presenter.login(mobile, etPass.getText().toString());
                    break;
                }else {
                    presenter.onStatus(View.INVISIBLE);
                    btnLogin.setEnabled(true);
                    String err = getResources().getString(R.string.login_error_mobile);
                    String title = getResources().getString(R.string.txt_login_title);
                    AppUtils.showMessage(this, title, err);
                }
                break;
            case R.id.tv_forget_password:
                Log.i(getClass().getCanonicalName(), "tv_forget_password");

                // Same normalisation as login, but `mobileNumber` is not updated here.
                mobile = etMobileNumber.getText().toString().trim();
                while(mobile.indexOf("0") == 0) {
                    mobile = mobile.substring(1, mobile.length());//remove leading zeros
                }
                if (mobile.isEmpty()){
                    String err = getResources().getString(R.string.login_error_mobile);
                    String title = getResources().getString(R.string.txt_login_title);
                    AppUtils.showMessage(this, title, err);
                    break;
                }
                etMobileNumber.setText(mobile);
                // `final` lets the dialog callback capture the number built at tap time.
                final String phone = "+" + selectedCountry.dialCode + mobile;

                AlertDialog.Builder b = new AlertDialog.Builder(this);
                b.setTitle(getText(R.string.login_forget_pass));
                b.setMessage(getText(R.string.login_reset_pass));
                // The continue choice is placed in the negative slot and sends the reset request.
                // The cancel button in the positive slot does nothing.
                b.setNegativeButton(getText(R.string.txt_continue), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        presenter.resetPassword(phone);
                    }

                });
                b.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dlg, int n) {
                    }

                });
                b.create().show();

                break;
            case R.id.tv_signup:
                // Registration opens on top; this screen stays open.
                startActivity(new Intent(this, AuthRegisterActivity.class));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String txt = getResources().getString(R.string.login_error_need_login);
        int duration = Toast.LENGTH_SHORT;
        // The toast is created once so `onBackPressed` can check whether this same toast is still
        // on screen.
        toast = Toast.makeText(this, txt, duration);

        instance = this;

        setContentView(R.layout.auth_login2);
        ButterKnife.bind(this);

        setupCountrySpinner();

        // Created after binding and spinner setup, so the bound views exist before `onStatus` is
        // first called.
        presenter = new AuthPresenter(this, this);
        presenter.onStatus(View.INVISIBLE);

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


}
