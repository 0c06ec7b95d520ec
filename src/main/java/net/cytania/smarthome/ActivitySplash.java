/*
 * Splash screen that goes full screen, shows the app version, and makes sure coarse location
 * permission is granted (request code 13) before enterApp runs. enterApp posts a delayed routing
 * step that opens the main activity, the LaunchRouter target or the login screen, or asks the
 * presenter to refresh the cookie. Presenter results come back through handleResult, which saves
 * the cookie, syncs camera data on command 15 and then opens the main activity, or logs out on
 * failure. Static state (splashInstance, isFirstLaunch, appVersion) outlives a single instance,
 * and the permission dialog relies on splashInstance.
 */
package net.cytania.smarthome;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import net.cytania.liveview.ViewSplash;
import net.cytania.mqtt.MqttInitActivity;
import net.cytania.signin.auth.AuthPresenter;
import net.cytania.signin.auth.AuthPresenter2;
import net.cytania.signin.model.IpcamDataV2;
import net.cytania.signin.model.Result;
import net.cytania.signin.util.AppUtils;
import net.cytania.signin.util.LaunchRouter;
import net.cytania.signin.view.AuthLoginActivity;
import net.cytania.signin.view.AuthView;

public class ActivitySplash extends Activity implements AuthView {
	/**
	 * Set in onCreate to the most recently created instance; the permission dialog's button
	 * listeners use it to re-request permission or finish.
	 */
	private static ActivitySplash splashInstance;
	/**
	 * Static, so it holds across splash instances in one process: the first enterApp waits 2500 ms
	 * and later ones wait 1000 ms.
	 */
	private static boolean isFirstLaunch = true;
	/**
	 * Filled in onCreate from the package version name; it keeps its previous value, initially "",
	 * if the lookup fails.
	 */
	public static String appVersion = "";
	/**
	 * Created lazily in enterApp; logout and handleResult dereference it and are only reached
	 * after the presenter exists.
	 */
	AuthPresenter2 presenter = null;

	// 如果进入logout流程当中，则直接返回到登录界面
	private void logout() {
		Log.d(this.getClass().getCanonicalName(),
				"logout: ....................");
		// Status 8 is saved before anything else; finish still runs if any step in the try block
		// throws, so the splash always closes.
		presenter.saveLoginStatus(8);
		try {
			CameraDatabase.deleteCamerasExceptReserv4(this, 99);
			net.cytania.signin.util.AppUtils.clearLoginInfo();
			setResult(RESULT_OK);
			startActivity(new Intent(this, AuthLoginActivity.class));
		} catch (Exception e) {
			e.printStackTrace();
		}

		finish();

	}

	@Override
	public void showProgress(int cmdId) {}

	/**
	 * Success and failure are split by result code first, then each branch switches on the command
	 * id.
	 */
	@Override
	public void handleResult(int cmd, Result result) {
		int ret = result.getRet();
		result.getMsg();
		if (net.cytania.signin.util.AppUtils.isSuccess(ret)) {
			switch (cmd) {
			case 4:
			case 5: {
				net.cytania.signin.util.AppUtils.saveCookie(result.getCookie());
				// Only the first success while loginState is 0 advances it to 1 and asks for the
				// host, so repeated cookie results do not call getHost again.
				if(wiflyhome.loginState==0)
				{
					wiflyhome.loginState=1;
					presenter.getHost();
				}
			}
				break;
			case 15: {// 提取摄像机参数
				CameraDatabase db = new CameraDatabase(this);
				// A non-null camera list is synced into the database; a null list clears every
				// table. The database is closed either way, then the main activity opens.
				if (result.getIpcams() != null) {
					AppUtils.syncIpcams(this, result.getIpcams());
				} else {
					try {
						db.clearAllTables();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				db.close();

				Intent intent = new Intent(this, ActivityMain.class);
				startActivity(intent);
				finish();
				this.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
			}
				break;
			default:

			}

			return;
		} else {
			switch (cmd) {
			case 5: {
				// Without a stored mobile number a message dialog is shown and the splash stays
				// open. Otherwise a country code is needed to rebuild the number, e.g. code "86"
				// and mobile "1380000" give "+861380000"; with no code the user is logged out.
				if (net.cytania.signin.util.AppUtils.getMobile().isEmpty()) {
					String msg = getString(R.string.txt_auth_cookie_invalid);
					DialogHelper.showMessage(this, "", msg, getText(R.string.btn_ok));
				} else {
					if (!net.cytania.signin.util.AppUtils.getCountryCode().isEmpty()) {
						String mobile = "+" + net.cytania.signin.util.AppUtils.getCountryCode()
								+ net.cytania.signin.util.AppUtils.getMobile();
						presenter.login(mobile, net.cytania.signin.util.AppUtils.getPassword());
					} else {
						logout();
					}
				}
			}
				return;
			case 4:
				logout();
				return;
			case 15: {
				// When command 15 fails, the main activity still opens and the camera database is
				// left untouched.
				Intent intent = new Intent(this, ActivityMain.class);
				startActivity(intent);
				finish();
				this.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
			}
				return;
			default:

			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_splash);
		splashInstance = this;

		getWindow().addFlags(
				android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(
				android.view.WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		System.out.println("Parse.initialize");
		// A failed lookup is ignored, leaving appVersion as it was.
		try {
			PackageInfo packageInfo = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
			appVersion = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		Toast.makeText(this, "isFirstLaunch:" + isFirstLaunch, Toast.LENGTH_LONG);
		ViewSplash view = (ViewSplash) findViewById(R.id.splash);
		view.setVersion(appVersion);

		// If permission is missing, enterApp runs later from onRequestPermissionsResult; otherwise
		// it runs right away.
		if (ContextCompat.checkSelfPermission(ActivitySplash.this,
				Manifest.permission.ACCESS_COARSE_LOCATION) != 
				PackageManager.PERMISSION_GRANTED)
			// 未打开定位权限,动态申请权限
			ActivityCompat.requestPermissions(this,
					new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, 13);
		else
			enterApp();
	}

	void enterApp() {

		// The MQTT setup activity is launched on top, while this activity still schedules its own
		// delayed routing.
		if (!wiflyhome.isMqttInitialized())
			startActivity(new Intent(this, MqttInitActivity.class));

		if (presenter == null) {
			presenter = new AuthPresenter(this, this);
		}
		Handler h = new Handler();
		// Routing order: bypass mode or missing MQTT goes to main; then any LaunchRouter target;
		// then the cookie decides between login, cookie refresh, or main.
		h.postDelayed(new Runnable() {

			@Override
			public void run() {
				// A non-zero run mode or uninitialized MQTT skips the router and all cookie
				// checks.
				if (wiflyhome.runMode != 0 || !wiflyhome.isMqttInitialized()) {
					Intent i = new Intent(ActivitySplash.this,
							ActivityMain.class);
					startActivity(i);
					finish();
					ActivitySplash.this.overridePendingTransition(
							R.anim.fadein, R.anim.fadeout);
					return;
				}
				Class<?> cls = LaunchRouter.getInstance().getTargetActivity();
				if (cls != null) {
					Intent i = new Intent(ActivitySplash.this, cls);
					startActivity(i);
					finish();
					return;
				}

				String cookie = AppUtils.getCookie();
				// A cookie counts as valid when non-null, non-empty and different from the
				// default; with loginState 0 the refresh result arrives in handleResult, otherwise
				// control falls through to open the main activity.
				if (cookie != null && !cookie.equals("")
						&& !cookie.equals(net.cytania.signin.util.AppUtils.defaultCookie)) {
					if (wiflyhome.loginState==0) {
						presenter.refreshCookie();
						return;
					}
				} else {
					Intent i = new Intent(ActivitySplash.this,
							AuthLoginActivity.class);
					startActivity(i);
					finish();
					return;
				}
				Intent i = new Intent(ActivitySplash.this,
						ActivityMain.class);
				startActivity(i);
				finish();
				ActivitySplash.this.overridePendingTransition(
						R.anim.fadein, R.anim.fadeout);
			}
		}, (isFirstLaunch) ? 2500 : 1000);

		// Cleared after the delay is chosen, so only the first call uses 2500 ms.
		isFirstLaunch = false;
		this.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// An empty results array or a denial both lead to the explanation dialog for request code
		// 13.
		if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			if (requestCode == 13)
				enterApp();
			return;
		} else {

			if (requestCode == 13) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						splashInstance);
				builder.setTitle(getText(R.string.txt_permission_request));
				builder.setMessage(getText(R.string.txt_permission_location_need_grant));
				// The negative button re-requests the permission, so a denial keeps returning here
				// until the user grants it or presses the positive button, which finishes the
				// activity.
				builder.setNegativeButton(getText(R.string.End_Yes),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								ActivityCompat.requestPermissions(
										splashInstance,
										new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
										13);
							}
						});

				builder.setPositiveButton(R.string.End_No,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								splashInstance.finish();
							}

						});
				builder.create().show();
			}
		}
	}
}
