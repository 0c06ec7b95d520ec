/*
 * Stand-in for the support library's FragmentManager under its shrunk name
 * (android.support.v4.a.l): carries the framework's android.app.FragmentManager
 * to the pager adapter q.
 */
package android.support.v4.a;

import android.app.FragmentManager;

public class l {
	final FragmentManager manager;

	public l(FragmentManager manager) {
		this.manager = manager;
	}
}
