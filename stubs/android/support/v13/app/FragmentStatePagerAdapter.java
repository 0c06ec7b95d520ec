/*
 * Stand-in for support-v13's FragmentStatePagerAdapter (not served): a
 * PagerAdapter (served support-v4 r7) whose pages are framework fragments,
 * added to and removed from a framework FragmentManager; keeps no page state.
 */
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class FragmentStatePagerAdapter extends PagerAdapter {
	private final FragmentManager manager;
	private final ArrayList<Fragment> pages = new ArrayList<Fragment>();
	private FragmentTransaction transaction;

	public FragmentStatePagerAdapter(FragmentManager fm) {
		manager = fm;
	}

	public abstract Fragment getItem(int position);

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		if (position < pages.size() && pages.get(position) != null)
			return pages.get(position);
		if (transaction == null)
			transaction = manager.beginTransaction();
		Fragment fragment = getItem(position);
		while (pages.size() <= position)
			pages.add(null);
		pages.set(position, fragment);
		transaction.add(container.getId(), fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (transaction == null)
			transaction = manager.beginTransaction();
		if (position < pages.size())
			pages.set(position, null);
		transaction.remove((Fragment) object);
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (transaction != null) {
			transaction.commitAllowingStateLoss();
			transaction = null;
			manager.executePendingTransactions();
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}
}
