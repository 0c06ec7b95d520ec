/*
 * Finds the inputs, OK button and progress bar of the target activity's layout in source, casts
 * each to its field's type and stores it on the target, and sends OK clicks to target.onClick.
 * bind must run before the activity reads these fields, and unbind nulls them again.
 */
package net.cytania.signin.view;

import android.view.View;

import net.cytania.smarthome.R;

/**
 * Generated code from Butter Knife. Do not modify!
 */
public class AuthChangePasswdActivity$$ViewBinder<T extends net.cytania.signin.view.AuthChangePasswdActivity> implements butterknife.ButterKnife.ViewBinder<T> {
  @Override public void bind(final butterknife.ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The quoted text only names the field in the error thrown when the id is absent from source.
    view = finder.findRequiredView(source, R.id.et_old_password, "field 'etOldPass'");
    target.etOldPass = finder.castView(view, R.id.et_old_password, "field 'etOldPass'");
    view = finder.findRequiredView(source, R.id.et_new_password, "field 'etNewPass'");
    target.etNewPass = finder.castView(view, R.id.et_new_password, "field 'etNewPass'");
    view = finder.findRequiredView(source, R.id.et_password_confirm, "field 'etPassConfirm'");
    target.etPassConfirm = finder.castView(view, R.id.et_password_confirm, "field 'etPassConfirm'");
    view = finder.findRequiredView(source, R.id.btn_ok, "field 'btnOk' and method 'onClick'");
    target.btnOk = finder.castView(view, R.id.btn_ok, "field 'btnOk'");
    // The listener goes on the view just found for btn_ok, so this call must come before view is
    // reassigned below.
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View v
        ) {
          target.onClick(v);
        }
      });
    view = finder.findRequiredView(source, R.id.progress_change_password, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progress_change_password, "field 'progressBar'");
  }

  @Override public void unbind(T target) {
    target.etOldPass = null;
    target.etNewPass = null;
    target.etPassConfirm = null;
    target.btnOk = null;
    target.progressBar = null;
  }
}
