/*
 * Stand-in for the support library's Fragment under its shrunk name
 * (android.support.v4.a.g): hands on to the framework's android.app.Fragment.
 * getPagerFragmentManager() is the child manager, for a pager that this
 * fragment's view holds.
 */
package android.support.v4.a;

import android.app.Fragment;

public class g extends Fragment {

	public l getPagerFragmentManager() {
		return new l(getChildFragmentManager());
	}
}
