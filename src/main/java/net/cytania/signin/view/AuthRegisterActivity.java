/*
 * Registration screen that collects email, user name, password and confirmation, mobile number and
 * country, then hands them to the presenter. onClick checks locally that a mobile number remains
 * after stripping leading zeros and that a non-default install id exists, then sends the number as
 * "+" plus dial code plus digits. handleResult routes negative codes to showRegisterError, code 0
 * to the verify screen and code 1 to the main activity. The shared fields selectedCountry, phone
 * and token carry state from the click to those navigation methods.
 */
package net.cytania.signin.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import net.cytania.mqtt.InstallIdStore;
import net.cytania.signin.auth.AuthPresenter;
import net.cytania.signin.auth.AuthPresenter2;
import net.cytania.signin.country.CountryAdapter;
import net.cytania.signin.country.CountryEntry;
import net.cytania.signin.country.CountryUtils;
import net.cytania.signin.model.Result;
import net.cytania.signin.util.AppUtils;
import net.cytania.smarthome.ActivityMain;
import net.cytania.smarthome.R;

public class AuthRegisterActivity extends Activity implements AuthView {

    @Bind(R.id.et_login_email)
    EditText etEmail;
    @Bind(R.id.et_login_username)
    EditText etUserName;
    @Bind(R.id.et_login_password)
    EditText etPass;
    @Bind(R.id.et_login_password_confirm)
    EditText etPassConfirm;
    @Bind(R.id.et_login_mobile)
    EditText etMobileNumber;

    @Bind(R.id.btn_register)
    Button btnRegister;

    @Bind(R.id.progress)
    ProgressBar progressBar;

    @Bind(R.id.spinner)
    Spinner spCountry;

    /**
     * Set once in setupCountrySpinner and then kept in step by the spinner listener; onClick and
     * both navigation methods dereference it.
     */
    CountryEntry selectedCountry;
    AuthPresenter2 presenter;
    /**
     * phone is set only once local checks pass, so the navigation methods store phone, dial code
     * and password only for a registration started from this screen.
     */
    String token, phone = null;

    @OnClick(R.id.btn_register)
    public void onClick(View v) {
        // The button stays disabled while a request runs; it is re-enabled on a local validation
        // failure below or when handleResult runs.
        setRegisterEnabled(false);

        if (v.getId() != R.id.btn_register ) {
            return;
        }

        String sMobileNumber = etMobileNumber.getText().toString().trim();
        // Strips every leading zero, e.g. "007911" becomes "7911", while "000" becomes empty and
        // is then caught by the empty check.
        while (sMobileNumber.indexOf("0") == 0) {
            sMobileNumber = sMobileNumber.substring(1, sMobileNumber.length());
        }

        String instId, msg;
        // The empty-number and missing-or-default install-id cases only set msg and fall through
        // to the message below; the valid case returns after starting the request.
        if (sMobileNumber.isEmpty()) {
            msg = getResources().getString(R.string.login_error_mobile);
        } else if ((instId = InstallIdStore.getInstallId(this)) == null ||
                instId.equals(InstallIdStore.defaultId)) {
            msg = getResources().getString(R.string.inst_default_id);
        } else {
            phone = sMobileNumber;
            // Writes the zero-stripped digits back into the field so the user sees the number that
            // was sent.
            etMobileNumber.setText(sMobileNumber);
            // With dial code 44 and digits "7911" the number sent is "+447911".
            sMobileNumber = "+" + selectedCountry.dialCode + sMobileNumber;
            presenter.onStatus(View.VISIBLE);
            presenter.register(sMobileNumber,
                    etUserName.getText().toString(),
                    etPass.getText().toString(),
                    etPassConfirm.getText().toString(),
                    etEmail.getText().toString(),
                    selectedCountry.isoCode, selectedCountry.dialCode, "");
            return;
        }
        setRegisterEnabled(true);
        AppUtils.showMessage(this,
                getResources().getString(R.string.txt_register_title), msg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auth_register2);
        ButterKnife.bind(this);

        setupCountrySpinner();

        presenter = new AuthPresenter(this, this);
        presenter.onStatus(View.INVISIBLE);
    }

    private void setupCountrySpinner() {

        spCountry.setAdapter(new CountryAdapter(this));
        // The detected country's index is used both to select the spinner row and to set
        // selectedCountry directly, so a country is set even if the listener has not fired before
        // the first click.
        spCountry.setSelection(CountryAdapter.indexOfCode(CountryUtils.detectCountry(this)));
        selectedCountry = (CountryEntry)spCountry.getItemAtPosition(CountryAdapter.indexOfCode(CountryUtils.detectCountry(this)));

        spCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedCountry = (CountryEntry)spCountry.getItemAtPosition(position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
    }

    @Override
    public void showProgress(int visibility) { progressBar.setVisibility(visibility); }

    @Override
    public void handleResult(int caller, Result result) {
        int retCode = result.getRet();
        String msg = result.getMsg();

        presenter.onStatus(View.INVISIBLE);

        setRegisterEnabled(true);

        // Negative codes are errors; among non-negative codes only 0 and 1 navigate, and any other
        // code just leaves the re-enabled button.
        if (retCode < 0) {
            showRegisterError(retCode, msg);
            return;
        }
        switch (retCode) {
            case 0:
                // Only code 0 reads the token, which openVerifyActivity then passes on as the
                // AUTH_TOKEN extra.
                token = result.getToken();
                openVerifyActivity();
                break;
            case 1:
                openMainActivity();
                break;
        }
    }

    private void setRegisterEnabled(boolean enabled) {
        btnRegister.setEnabled(enabled);
    }

    private void showRegisterError(int retCode, String msg) {
        // Records status -1 before working out which message to show.
        presenter.saveLoginStatus(-1);
        String string;
        // Server message text takes precedence over the code: matching is by substring, with both
        // InstID and InstId spellings checked. The code-specific messages are used only when msg
        // is null, and an unlisted code shows "error".
        if (msg != null) {
            if (msg.indexOf("InstID") >=0 || msg.indexOf("InstId") >=0) {
                string =  getResources().getString(R.string.txt_register_failed_1);
            } else if (msg.indexOf("Mobile has been registered") >=0) {
                string =  getResources().getString(R.string.txt_register_failed_mobile_exist);
            } else {
                string =  getResources().getString(R.string.txt_register_failed);
            }
        } else {
            switch (retCode) {
                case -4:
                    string = getResources().getString(R.string.login_error_password_not_match);
                    break;
                case -3:
                    string = getResources().getString(R.string.login_error_password);
                    break;
                case -1:
                    string = getResources().getString(R.string.login_error_mobile);
                    break;
                default:
                    string = "error";
                    break;
            }
        }

        AppUtils.showMessage(this,
                getResources().getString(R.string.txt_register_title), string);
    }

    private void openMainActivity() {
        // Mirrors openVerifyActivity except for the status value and the screen started; finish
        // removes registration from the back stack.
        presenter.persistUser();
        presenter.saveLoginStatus(4);

        if (phone !=null) {
            presenter.savePhone(phone);
            presenter.saveCountryCode(selectedCountry.dialCode);
            presenter.savePassword(etPass.getText().toString());
        }

        // Start the main activity
        startActivity(new Intent(this, ActivityMain.class));
        finish();
    }

    private void openVerifyActivity() {
        presenter.persistUser();
        presenter.saveLoginStatus(1);

        if (phone !=null) {
            presenter.savePhone(phone);
            presenter.saveCountryCode(selectedCountry.dialCode);
            presenter.savePassword(etPass.getText().toString());
        }

        // Start the verify activity
        Intent intent = new Intent();
        // The key must match the getStringExtra call in AuthRegisterVerifyActivity.onCreate, or
        // the verify screen gets a null token.
        intent.putExtra("AUTH_TOKEN", token);
        intent.setClass(this, AuthRegisterVerifyActivity.class);
        startActivity(intent);
        finish();
    }
}
