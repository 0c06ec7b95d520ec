package net.cytania.smarthome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.p2p.protocol.CommandFrame;

import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The camera on line as an IR blaster: its appliance records, key lists and replies as the device sends them. */
abstract class RemoteTestBase extends CameraTestBase {
	/** An appliance record of the device list (reply 117, version 1: 92 bytes). */
	static byte[] record(int id, String name, int kind, int mode, int brand) {
		CommandFrame frame = new CommandFrame();
		frame.setName(name);
		frame.setKind((byte) kind);
		frame.setMode((byte) mode);
		frame.setBrand((short) brand);
		byte[] record = Arrays.copyOf(frame.toBytes(), 92);
		System.arraycopy(ByteUtils.intToBytes(id), 0, record, 0, 4);
		return record;
	}

	/** The appliance as the session's lists hold it once the device has listed it. */
	static CommandFrame appliance(int id, String name, int kind, int mode, int brand) {
		return new CommandFrame(record(id, name, kind, mode, brand), 0, false);
	}

	/** The device list (reply 117): count, version 1, then the records. */
	static byte[] deviceList(byte[]... records) {
		byte[] head = Arrays.copyOf(ByteUtils.intToBytes(records.length), 8);
		head[4] = 1;
		return GatewayTestBase.concat(head, GatewayTestBase.concat(records));
	}

	/** The answer to an add (133): the new appliance's 76-byte record, then the result. */
	static byte[] added(int id, String name, int kind, int mode) {
		byte[] record = Arrays.copyOf(record(id, name, kind, mode, 0), 76);
		return GatewayTestBase.concat(record, GatewayTestBase.ints(0, 0));
	}

	/** A remote's key list (reply 119): device id, count, then 40 bytes a key (index, learned flag at 32). */
	static byte[] keyList(int deviceId, int[] keys, int... learned) {
		byte[] out = GatewayTestBase.ints(deviceId, keys.length, 0);
		for (int key : keys) {
			byte[] entry = new byte[40];
			System.arraycopy(ByteUtils.intToBytes(key), 0, entry, 0, 4);
			for (int l : learned)
				if (l == key)
					entry[32] = 1;
			out = TestCamera.concat(out, entry);
		}
		return out;
	}

	/** The result of learning a key (153): device id, key, and 0 for learned. */
	static byte[] learnResult(int deviceId, int key, int result) {
		return GatewayTestBase.ints(deviceId, 0, key, 0, result, 0);
	}

	/** A text of the app's resources (what a test reads on screen). */
	static String str(int id) {
		return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
	}

	static String item(int arrayId, int index) {
		return org.robolectric.RuntimeEnvironment.getApplication().getResources().getStringArray(arrayId)[index];
	}

	static int intAt(byte[] data, int offset) {
		return ByteUtils.readIntAt(data, offset);
	}

	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	static Intent intent(Class<? extends Activity> screen) {
		return new Intent(org.robolectric.RuntimeEnvironment.getApplication(), screen);
	}

	/** Clicks a row of a list, laid out first so that its rows exist. */
	static void clickRow(Activity screen, int listId, int position) {
		ListView list = GatewayTestBase.listOf(screen, listId);
		list.performItemClick(list.getChildAt(position), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String rowText(Activity screen, int listId, int position, int id) {
		ListView list = GatewayTestBase.listOf(screen, listId);
		return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static void press(int which) {
		dialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void pressOk() {
		press(DialogInterface.BUTTON_NEGATIVE);
	}

	static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The command types the app has sent since the last call. */
	java.util.List<Integer> fresh() {
		shadowOf(Looper.getMainLooper()).idle();
		return camera.newTypes();
	}
}
