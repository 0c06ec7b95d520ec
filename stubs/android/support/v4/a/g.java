/*
 * Stand-in for the support library's Fragment under its shrunk name
 * (android.support.v4.a.g): hands on to the framework's android.app.Fragment.
 * a(LayoutInflater,ViewGroup,Bundle) = onCreateView, b(Bundle) = setArguments,
 * c() = getArguments, e() = getActivity, g() = getResources,
 * a(int) = getString; getPagerFragmentManager() is the child
 * manager, for a pager that this fragment's view holds.
 */
package android.support.v4.a;

import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class g extends Fragment {

	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return a(inflater, container, savedInstanceState);
	}

	public void b(Bundle args) {
		setArguments(args);
	}

	public Bundle c() {
		return getArguments();
	}

	public h e() {
		return (h) getActivity();
	}

	public Resources g() {
		return getResources();
	}

	public String a(int resId) {
		return getString(resId);
	}

	public l getPagerFragmentManager() {
		return new l(getChildFragmentManager());
	}
}
