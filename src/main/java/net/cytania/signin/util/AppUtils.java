package net.cytania.signin.util;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;

import net.cytania.mqtt.InstallIdStore;
import net.cytania.signin.model.IpcamDataV2;
import net.cytania.signin.model.User;
import net.cytania.smarthome.CameraDatabase;
import net.cytania.smarthome.R;
import net.cytania.smarthome.wiflyhome;

import org.json.JSONException;
import org.json.JSONObject;

/** The signed-in account as the app keeps it, and the sign-in screens' helpers. */
public class AppUtils {
	public static final String defaultCookie = "0";
	private static final String USER = "USER";

	private static SharedPreferences prefs() {
		return wiflyhome.getAppContext().getSharedPreferences("login", Context.MODE_PRIVATE);
	}

	public static String getInstallId() {
		return InstallIdStore.getInstallId(wiflyhome.getAppContext());
	}

	public static String getCookie() {
		return prefs().getString("LOGIN_COOKIE", defaultCookie);
	}

	public static void saveCookie(String cookie) {
		putString("LOGIN_COOKIE", cookie);
	}

	public static String getMobile() {
		return prefs().getString("LOGIN_PHONE", "");
	}

	public static String getCountryCode() {
		return prefs().getString("LOGIN_COUNTRYCODE", "");
	}

	public static String getPassword() {
		return prefs().getString("LOGIN_PASSWORD", "");
	}

	public static void putString(String key, String value) {
		prefs().edit().putString(key, value).apply();
	}

	public static void putInt(String key, int value) {
		prefs().edit().putInt(key, value).apply();
	}

	public static User loadUser() {
		String json = prefs().getString(USER, null);
		if (json == null)
			return null;
		try {
			JSONObject o = new JSONObject(json);
			return new User(o.optString("InstID"), o.optString("email"), o.optString("fullname"),
					o.optString("mobileCC"), o.optString("password"), o.optString("mobile"),
					o.optString("address"), o.optString("token"), o.optString("role"));
		} catch (JSONException e) {
			return null;
		}
	}

	public static void saveUser(User user) {
		if (user == null)
			return;
		try {
			JSONObject o = new JSONObject().put("InstID", user.getInstId()).put("email", user.getEmail())
					.put("fullname", user.getFullName()).put("mobileCC", user.getMobileCc())
					.put("password", user.getPasswd()).put("mobile", user.getMobile())
					.put("address", user.getAddress()).put("token", user.getToken())
					.put("role", user.getRole());
			putString(USER, o.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** Signs out: the account, its cookie and password are forgotten. */
	public static void clearLoginInfo() {
		prefs().edit().remove(USER).remove("LOGIN_COOKIE").remove("LOGIN_PASSWORD").apply();
	}

	public static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}

	public static boolean isEmail(String s) {
		return s != null && s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	}

	public static boolean isSuccess(int ret) {
		return ret >= 0;
	}

	public static AlertDialog createAlertDialog(Context context, String title, String message) {
		return new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.btn_ok, null).create();
	}

	public static void showMessage(Context context, String title, String message) {
		createAlertDialog(context, title, message).show();
	}

	public static void showTimedAlert(Context context, String title, String message, int ms) {
		final AlertDialog dialog = createAlertDialog(context, title, message);
		dialog.show();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				dialog.dismiss();
			}
		}, ms);
	}

	/** Marks a camera of the local table as verified with the server (flag 1). */
	public static void setDidFlag(String did, int flag) {
		CameraDatabase db = new CameraDatabase(wiflyhome.getAppContext());
		try {
			Cursor cursor = db.queryCameraReserv4(did);
			if (cursor != null) {
				ContentValues values = new ContentValues();
				values.put("isverify", flag);
				db.updateCameraRow(values, cursor.getInt(0));
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		db.close();
	}

	public static String formatDid(String did) {
		return did == null ? "" : did.replace("-", "").toUpperCase();
	}

	/** Merges the account's cameras from the server into the local camera table. */
	public static void syncIpcams(Context context, IpcamDataV2[] ipcams) {
		CameraDatabase db = new CameraDatabase(context);
		for (IpcamDataV2 ipcam : ipcams) {
			int reserv4 = 99;
			if (ipcam.getPrivilege() != -1)
				reserv4 = ipcam.getPrivilege();
			// 查询一下该did是否已经存在本地数据库
			try {
				Cursor cursor = db.queryCameraReserv4(ipcam.getDid());
				if (cursor != null) {
					long id = cursor.getLong(0);
					int reserv4_old = cursor.getInt(1);
					// 如果权限已经改变，则要修改本地数据表
					if (reserv4_old != reserv4)
						db.updateReserv4Row((int) id, reserv4);
					cursor.close();
				} else {
					ContentValues values = new ContentValues();
					if (ipcam.getName() != null)
						values.put("cam_name",
								ipcam.getName());
					values.put("dev_id1", CameraDatabase.encodeDevId(ipcam.getDid()));
					if (ipcam.getPass() != null) 
							values.put("view_pwd",
									CameraDatabase.encodeDevId(ipcam.getPass()));
					values.put("reserv4",reserv4);
					db.insertCameraIfAbsent(ipcam.getDid(),values);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// 删除服务器端已经不存在的did
		try {
			Cursor cursor = db.queryCameras();
			while (cursor.moveToNext()) {
				long id = cursor.getLong(0);
				String devid = CameraDatabase.decodeDevId(cursor.getString(2));
				int reserv4 = cursor.getInt(10);
				if (reserv4 <= 3 || reserv4 == 0x63) {
					boolean bFound = false;
					for (IpcamDataV2 ipcam : ipcams) {
						if (ipcam.getDid().startsWith(devid))
						{
							bFound = true;
							break;
						}
					}
					if (!bFound)
						db.deleteCameraById((int) id);
				}
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		db.close();
	}
}
