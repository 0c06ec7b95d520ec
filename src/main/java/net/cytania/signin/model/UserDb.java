package net.cytania.signin.model;

import android.content.Context;

import net.cytania.signin.util.AppUtils;

/** Looks up the stored account of an installation. */
public class UserDb {
	public UserDb(Context context) {
	}

	public User findUserByInstallId(String installId) {
		User user = AppUtils.loadUser();
		return user != null && installId != null && installId.equals(user.getInstId()) ? user : null;
	}
}
