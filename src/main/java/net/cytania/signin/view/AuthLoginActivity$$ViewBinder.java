/*
 * Looks up the login screen's mobile and password inputs, login button, forgot-password and
 * sign-up texts, progress bar and country spinner in source, and stores each one on the target
 * activity, cast to its field's type. The login button and both texts forward clicks to the single
 * target.onClick with the clicked view. Lookups run in a fixed order, so the first missing id or
 * wrong type throws and leaves the later fields unset. unbind resets all seven fields to null.
 */
package net.cytania.signin.view;

import android.view.View;

import net.cytania.smarthome.R;

/**
 * Generated code from Butter Knife. Do not modify!
 */
public class AuthLoginActivity$$ViewBinder<T extends net.cytania.signin.view.AuthLoginActivity> implements butterknife.ButterKnife.ViewBinder<T> {
  @Override public void bind(final butterknife.ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.et_login_mobile, "field 'etMobileNumber'");
    target.etMobileNumber = finder.castView(view, R.id.et_login_mobile, "field 'etMobileNumber'");
    view = finder.findRequiredView(source, R.id.et_login_password, "field 'etPass'");
    target.etPass = finder.castView(view, R.id.et_login_password, "field 'etPass'");
    view = finder.findRequiredView(source, R.id.btn_login, "field 'btnLogin' and method 'onClick'");
    target.btnLogin = finder.castView(view, R.id.btn_login, "field 'btnLogin'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View v
        ) {
          target.onClick(v);
        }
      });
    // This text view gets the same debounced click wiring as the button, and the view found here
    // is what v carries to onClick.
    view = finder.findRequiredView(source, R.id.tv_forget_password, "field 'tvForgetPass' and method 'onClick'");
    target.tvForgetPass = finder.castView(view, R.id.tv_forget_password, "field 'tvForgetPass'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View v
        ) {
          target.onClick(v);
        }
      });
    view = finder.findRequiredView(source, R.id.tv_signup, "field 'tvSignup' and method 'onClick'");
    target.tvSignup = finder.castView(view, R.id.tv_signup, "field 'tvSignup'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View v
        ) {
          target.onClick(v);
        }
      });
    view = finder.findRequiredView(source, R.id.progress_login, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progress_login, "field 'progressBar'");
    // spCountry is only stored, and bind attaches no listener to it.
    view = finder.findRequiredView(source, R.id.spinner_code, "field 'spCountry'");
    target.spCountry = finder.castView(view, R.id.spinner_code, "field 'spCountry'");
  }

  /**
   * Nulls exactly the fields bind set, so the target holds no references to the views afterward.
   */
  @Override public void unbind(T target) {
    target.etMobileNumber = null;
    target.etPass = null;
    target.btnLogin = null;
    target.tvForgetPass = null;
    target.tvSignup = null;
    target.progressBar = null;
    target.spCountry = null;
  }
}
