/*
 * Wires the main sign-in screen's views into an AuthMainActivity. bind finds the phone-number
 * label, the logout label and the progress bar in the source by resource id and stores each in the
 * activity's matching field. It also routes logout clicks to the activity's onClick. unbind clears
 * the same three fields, so they hold views only between bind and unbind.
 */
package net.cytania.signin.view;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import net.cytania.smarthome.R;

public class AuthMainActivity$$ViewBinder<T extends net.cytania.signin.view.AuthMainActivity> implements ButterKnife.ViewBinder<T> {

  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tv_phone_number, "field 'tvPhoneNumber'");
    target.tvPhoneNumber = finder.castView(view, R.id.tv_phone_number, "field 'tvPhoneNumber'");
    view = finder.findRequiredView(source, R.id.tv_logout, "field 'tvLogout' and method 'onClick'");
    target.tvLogout = finder.castView(view, R.id.tv_logout, "field 'tvLogout'");
    // Debounced so that a quick second tap on logout is dropped instead of calling onClick twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = finder.findRequiredView(source, R.id.progress, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progress, "field 'progressBar'");
  }

  @Override public void unbind(T target) {
    target.tvPhoneNumber = null;
    target.tvLogout = null;
    target.progressBar = null;
  }
}
