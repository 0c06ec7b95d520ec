/*
 * Stand-in for the AndPermission runtime permission library
 * (com.yanzhenjie.permission.AndPermission): hands on to the framework.
 * with(activity).permission(...).onGranted(action).onDenied(action).start()
 * checks each permission with checkSelfPermission; when all are held it calls
 * onGranted at once, else a headless framework Fragment added to the activity
 * asks for the missing ones (Fragment.requestPermissions) and reports the
 * answer: onGranted with every permission asked for, or onDenied with those
 * refused.
 */
package com.yanzhenjie.permission;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AndPermission {
	private final Activity activity;
	private String[] permissions = new String[0];
	private Action granted;
	private Action denied;

	private AndPermission(Activity activity) {
		this.activity = activity;
	}

	public static AndPermission with(Activity activity) {
		return new AndPermission(activity);
	}

	public AndPermission permission(String... permissions) {
		this.permissions = permissions;
		return this;
	}

	public AndPermission onGranted(Action action) {
		granted = action;
		return this;
	}

	public AndPermission onDenied(Action action) {
		denied = action;
		return this;
	}

	public void start() {
		List<String> missing = new ArrayList<String>();
		for (String permission : permissions)
			if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
				missing.add(permission);
		if (missing.isEmpty()) {
			report(missing);
			return;
		}
		RequestFragment fragment = new RequestFragment();
		fragment.request = this;
		fragment.missing = missing.toArray(new String[missing.size()]);
		activity.getFragmentManager().beginTransaction().add(fragment, RequestFragment.TAG).commitAllowingStateLoss();
	}

	private void report(List<String> refused) {
		if (refused.isEmpty()) {
			if (granted != null)
				granted.onAction(Arrays.asList(permissions));
		} else if (denied != null) {
			denied.onAction(refused);
		}
	}

	public static class RequestFragment extends Fragment {
		public static final String TAG = "com.yanzhenjie.permission.request";
		AndPermission request;
		String[] missing;

		@Override
		public void onCreate(android.os.Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			requestPermissions(missing, 1);
		}

		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
			List<String> refused = new ArrayList<String>();
			for (int i = 0; i < missing.length; i++)
				if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED)
					refused.add(missing[i]);
			getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
			request.report(refused);
		}
	}
}
