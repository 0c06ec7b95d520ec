/*
 * Populates the registration screen of an AuthRegisterActivity. bind resolves the email, username,
 * password, password-confirmation and mobile inputs, the register button, the progress bar and the
 * country spinner by id, and assigns each to the matching activity field. unbind sets all eight
 * fields back to null. Only the register button gets a click handler, and it forwards to the
 * activity's onClick.
 */
package net.cytania.signin.view;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import net.cytania.smarthome.R;

public class AuthRegisterActivity$$ViewBinder<T extends net.cytania.signin.view.AuthRegisterActivity> implements ButterKnife.ViewBinder<T> {

  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails when the id is absent from the layout, so each of these eight views
    // must exist in the inflated layout or binding stops at the first one missing.
    view = finder.findRequiredView(source, R.id.et_login_email, "field 'etEmail'");
    target.etEmail = finder.castView(view, R.id.et_login_email, "field 'etEmail'");
    view = finder.findRequiredView(source, R.id.et_login_username, "field 'etUserName'");
    target.etUserName = finder.castView(view, R.id.et_login_username, "field 'etUserName'");
    view = finder.findRequiredView(source, R.id.et_login_password, "field 'etPass'");
    target.etPass = finder.castView(view, R.id.et_login_password, "field 'etPass'");
    view = finder.findRequiredView(source, R.id.et_login_password_confirm, "field 'etPassConfirm'");
    target.etPassConfirm = finder.castView(view, R.id.et_login_password_confirm, "field 'etPassConfirm'");
    view = finder.findRequiredView(source, R.id.et_login_mobile, "field 'etMobileNumber'");
    target.etMobileNumber = finder.castView(view, R.id.et_login_mobile, "field 'etMobileNumber'");
    view = finder.findRequiredView(source, R.id.btn_register, "field 'btnRegister' and method 'onClick'");
    target.btnRegister = finder.castView(view, R.id.btn_register, "field 'btnRegister'");
    // The debouncing listener ignores a repeat click that arrives before the first has been
    // handled, so one double tap submits the registration once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = finder.findRequiredView(source, R.id.progress, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progress, "field 'progressBar'");
    view = finder.findRequiredView(source, R.id.spinner, "field 'spCountry'");
    target.spCountry = finder.castView(view, R.id.spinner, "field 'spCountry'");
  }

  /**
   * After this the activity no longer holds its views, and reading any of these fields yields
   * null.
   */
  @Override public void unbind(T target) {
    target.etEmail = null;
    target.etUserName = null;
    target.etPass = null;
    target.etPassConfirm = null;
    target.etMobileNumber = null;
    target.btnRegister = null;
    target.progressBar = null;
    target.spCountry = null;
  }
}
