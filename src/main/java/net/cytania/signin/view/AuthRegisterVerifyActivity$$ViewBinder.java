/*
 * Attaches the verification-code screen's views to an AuthRegisterVerifyActivity. bind fetches the
 * code input, the OK, cancel and request-code buttons and the progress bar by id into the
 * activity's fields, and unbind clears all five. All three buttons share one handler, the
 * activity's onClick. That handler receives the clicked view, so it can tell the buttons apart by
 * its id.
 */
package net.cytania.signin.view;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import net.cytania.smarthome.R;

public class AuthRegisterVerifyActivity$$ViewBinder<T extends net.cytania.signin.view.AuthRegisterVerifyActivity> implements ButterKnife.ViewBinder<T> {

  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.et_code, "field 'etCode'");
    target.etCode = finder.castView(view, R.id.et_code, "field 'etCode'");
    view = finder.findRequiredView(source, R.id.btn_ok, "field 'btnOk' and method 'onClick'");
    target.btnOk = finder.castView(view, R.id.btn_ok, "field 'btnOk'");
    // Each button gets its own debouncing listener, so a double tap on any of them reaches onClick
    // only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = finder.findRequiredView(source, R.id.btn_cancel, "field 'btnCancel' and method 'onClick'");
    target.btnCancel = finder.castView(view, R.id.btn_cancel, "field 'btnCancel'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    // The field name differs from the id here, because btnSend is bound to the request_verify_code
    // view.
    view = finder.findRequiredView(source, R.id.btn_request_verify_code, "field 'btnSend' and method 'onClick'");
    target.btnSend = finder.castView(view, R.id.btn_request_verify_code, "field 'btnSend'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = finder.findRequiredView(source, R.id.progress, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progress, "field 'progressBar'");
  }

  @Override public void unbind(T target) {
    target.etCode = null;
    target.btnOk = null;
    target.btnCancel = null;
    target.btnSend = null;
    target.progressBar = null;
  }
}
