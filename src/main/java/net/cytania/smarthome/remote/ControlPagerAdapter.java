/*
 * Feeds a view pager with live-view control fragments. Each fragment gets its page index as the
 * "index" argument, and the page count comes from the host set through setHost.
 */
package net.cytania.smarthome.remote;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;

import net.cytania.smarthome.ActivityLiveView_v3;

public class ControlPagerAdapter extends FragmentStatePagerAdapter {

	private PagerHost host;

	public ControlPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public int getItemPosition(Object object) {

		// Returning POSITION_NONE makes the pager drop and rebuild every page when the data set
		// changes.
		return POSITION_NONE;
	}

	@Override
	public Fragment getItem(int position) {

		Fragment fragment = new ActivityLiveView_v3.ControlFragment();
		
		Bundle args = new Bundle();
		args.putInt("index", position);
		fragment.setArguments(args);
		
		return fragment;
	}

	public void setHost(PagerHost host) {
		this.host = host;
	}

	/**
	 * setHost must be called before the pager asks for the count, because this reads host
	 * directly.
	 */
	@Override
	public int getCount() {
		return host.getPageCount();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return "CTRL " + position;
	}

}
