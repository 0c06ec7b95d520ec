package net.cytania.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.p2p.pppp_api.PPPP_APIs;

import java.time.Duration;

import net.cytania.mqtt.MqttInitActivity;
import net.cytania.signin.util.AppConfig;
import net.cytania.signin.view.AuthLoginActivity;
import net.cytania.signin.view.AuthRegisterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A new user's way in on a phone of 360 by 740 dp, by touch, from the start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenWalkTest extends AppTestBase {
	private static final String DID = "WFLY000888GATEW";

	@Test
	public void everyControlWithinThreeTouchesOfTheStartIsOnTheScreenAndTakesATouch() throws Exception {
		PPPP_APIs.reset();
		ActivityMain.devices.clear();
		AppConfig.enabled = true;
		String[] location = {Manifest.permission.ACCESS_COARSE_LOCATION};
		ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(location);
		splash.onRequestPermissionsResult(13, location, new int[] {PackageManager.PERMISSION_GRANTED});
		waitFor(waitForStart(splash, MqttInitActivity.class)::isFinishing);
		shadowOf(splash.getMainLooper()).idleFor(Duration.ofMillis(2500));
		AuthLoginActivity login = waitForStart(splash, AuthLoginActivity.class);
		usable(login);

		touch(login.findViewById(R.id.tv_signup));
		usable(waitForStart(login, AuthRegisterActivity.class));

		server.addAccount("+13800000001", "secret");
		server.addHost("+13800000001", DID, "Gateway", "1234", 1);
		TestCamera camera = new TestCamera(DID, "1234", 0);
		((EditText) login.findViewById(R.id.et_login_mobile)).setText("3800000001");
		((EditText) login.findViewById(R.id.et_login_password)).setText("secret");
		touch(login.findViewById(R.id.btn_login));
		ActivityMain main = waitForStart(login, ActivityMain.class);
		ActivityMainTest.authenticate(camera);
		waitFor(() -> ActivityMainTest.rowText(main, 0, android.R.id.text2).equals("Online"));
		usable(main);

		touch(((ViewGroup) main.findViewById(R.id.lv_cameras)).getChildAt(0));
		ActivityLiveView_v3 hub = waitForStart(main, ActivityLiveView_v3.class);
		usable(hub);
		touch(hub.findViewById(R.id.ll_lv_switch));
		usable(hub);
		shadowOf(hub).clickMenuItem(R.id.menu_room_list);
		ActSmartHomeRoomList rooms = waitForStart(hub, ActSmartHomeRoomList.class);
		waitFor(() -> camera.types().stream().filter(t -> t == 4113).count() == 2);
		camera.reply(4113, ActSmartHomeRoomListTest.ROOMS.getBytes());
		waitFor(() -> ((AbsListView) rooms.findViewById(R.id.gridview)).getChildCount() == 3);
		usable(rooms);
	}

	/** Every control that shows is larger than 0 px, and outside a list or scroll lies on the screen, uncovered. */
	private static void usable(Activity screen) {
		shadowOf(Looper.getMainLooper()).idle();
		View root = screen.getWindow().getDecorView();
		assertEquals(360, root.getWidth());
		check(root, root, false);
	}

	private static void check(View root, View view, boolean scrolls) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		String name = view.getId() == View.NO_ID ? view.toString() : view.getResources().getResourceEntryName(view.getId());
		if (view.hasOnClickListeners() || view instanceof EditText || view instanceof CompoundButton || view instanceof Spinner) {
			assertTrue(name + " is 0 px", view.getWidth() > 0 && view.getHeight() > 0);
			if (!scrolls) {
				int[] at = center(view);
				assertTrue(name + " is off the screen", at[0] < root.getWidth() && at[1] < root.getHeight());
				assertTrue(name + " is covered", within(hit(root, at[0], at[1]), view));
			}
		}
		if (view instanceof ViewGroup) {
			boolean inner = scrolls || view instanceof ScrollView || view instanceof AbsListView;
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				check(root, ((ViewGroup) view).getChildAt(i), inner);
		}
	}

	private static int[] center(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		return new int[] {at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2};
	}

	/** The view that a touch at this point reaches first: the last drawn child under it, as touch dispatch goes. */
	private static View hit(View view, int x, int y) {
		if (view instanceof ViewGroup)
			for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
				View child = ((ViewGroup) view).getChildAt(i);
				int[] at = new int[2];
				child.getLocationInWindow(at);
				if (child.getVisibility() == View.VISIBLE && x >= at[0] && x < at[0] + child.getWidth()
						&& y >= at[1] && y < at[1] + child.getHeight())
					return hit(child, x, y);
			}
		return view;
	}

	private static boolean within(View inner, View outer) {
		for (View v = inner; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
			if (v == outer)
				return true;
		return false;
	}

	/** A finger put down and lifted at the middle of a view. */
	private static void touch(View view) {
		int[] at = center(view);
		View root = view.getRootView();
		long now = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
		root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at[0], at[1], 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}
}
