package net.cytania.smarthome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivitySettingVideoTest extends CameraTestBase {
	/** The user picks an item: a touch, then the selection. */
	static void pick(Spinner spinner, int position) {
		long now = SystemClock.uptimeMillis();
		spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
		spinner.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void readsTheVideoSettingsAndSetsEachOne() throws Exception {
		ActivitySettingVideo screen = Robolectric.buildActivity(ActivitySettingVideo.class).setup().get();
		Spinner quality = (Spinner) screen.findViewById(R.id.spinVideoQuality);
		Spinner environment = (Spinner) screen.findViewById(R.id.spinEnvironmentMode);
		Spinner orientation = (Spinner) screen.findViewById(R.id.spnScreeDirection);
		Spinner install = (Spinner) screen.findViewById(R.id.spinInstallDirect);
		sent(25);
		// channel 0, no flags, quality 3 (medium), orientation 2 (mirror), environment 1, installed upside down
		camera.reply(26, new byte[] {0, 0, 3, 2, 1, 1, 0, 0});

		waitFor(quality::isEnabled);
		assertEquals(1, quality.getSelectedItemPosition());
		assertEquals(2, orientation.getSelectedItemPosition());
		assertEquals(1, environment.getSelectedItemPosition());
		assertEquals(1, install.getSelectedItemPosition());
		camera.newTypes();

		pick(quality, 2);
		assertArrayEquals(new byte[] {0, 1, 4, 0, 0, 0, 0, 0}, sent(23).data);
		pick(environment, 2);
		waitFor(() -> camera.last(23).data[1] == 4);
		assertArrayEquals(new byte[] {0, 4, 0, 0, 2, 0, 0, 0}, camera.last(23).data);
		pick(orientation, 3);
		waitFor(() -> camera.last(23).data[1] == 2);
		assertArrayEquals(new byte[] {0, 2, 0, 3, 0, 0, 0, 0}, camera.last(23).data);
		pick(install, 0);
		waitFor(() -> camera.last(23).data[1] == 8);
		assertArrayEquals(new byte[] {0, 8, 0, 0, 0, 0, 0, 0}, camera.last(23).data);
	}
}
