package net.cytania.smarthome.remote;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;

import net.cytania.smarthome.ActivityLiveView_v3;

public class ControlPagerAdapter extends FragmentStatePagerAdapter {

	private PagerHost pager;

	public ControlPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public int getItemPosition(Object object) {

		return -2;
	}

	@Override
	public Fragment getItem(int arg0) {

		Fragment fragment = new ActivityLiveView_v3.ControlFragment();
		
		Bundle args = new Bundle();
		args.putInt("index", arg0);
		fragment.setArguments(args);
		
		return fragment;
	}

	public void setHost(PagerHost p) {
		this.pager = p;
	}

	@Override
	public int getCount() {
		return pager.getPageCount();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return "CTRL " + position;
	}

}
