package net.cytania.smarthome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A voice remote's commands: the hub opened from the main screen, the remote and the devices it can
 * command in the gateway's device list (117), the switch category's voice remote page, a row tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class IPCSettingVoiceEditTest extends SmartDeviceTestBase {
	private ActivityLiveView_v3 hub;

	/** The hub, with a switch, a socket, a dimmer and the voice remotes in the gateway's device list. */
	private void openHubWith(byte[]... remotes) throws Exception {
		hub = openHub();
		List<byte[]> entries = new ArrayList<>(Arrays.asList(entry(5, "Hall switch", 0, 6, 0, 0, 0, 3),
				entry(6, "Desk socket", 0, 9, 0, 0, 0, 3), entry(7, "Sofa lamp", 0, 16, 0, 0, 0, 3)));
		entries.addAll(Arrays.asList(remotes));
		camera.reply(117, deviceList(entries.toArray(new byte[0][])));
		waitFor(() -> ActivityLiveView_v3.cameraConnection.voiceControlItems.size() == remotes.length
				&& hub.findViewById(R.id.ll_lv_switch) != null);
		hub.findViewById(R.id.ll_lv_switch).performClick();
	}

	/** A voice remote of a kind, command set (main type) and group mask. */
	private static byte[] remote(int id, int kind, int mainType, int groups) {
		byte[] entry = entry(id, "Voice remote", 0, kind, 0, mainType, 1, 3);
		entry[41] = (byte) groups;
		return entry;
	}

	/** The rows of the hub's voice remote page (35). */
	private ListView voicePage() throws Exception {
		return DevicePagesTest.pageList(hub, 35);
	}

	private IPCSettingVoiceEdit open(int row) throws Exception {
		click(voicePage().getChildAt(row), R.id.item_name);
		return started(hub, IPCSettingVoiceEdit.class);
	}

	private static void chooseCommand(IPCSettingVoiceEdit edit, int row) {
		listOf(edit, R.id.voice_item).getChildAt(row).findViewById(R.id.tv_name).performClick();
	}

	private static List<String> targets(IPCSettingVoiceEdit edit) {
		ListView list = listOf(edit, R.id.cmd_item);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText().toString());
		return names;
	}

	private static void tick(IPCSettingVoiceEdit edit, int row) {
		listOf(edit, R.id.cmd_item).getChildAt(row).findViewById(R.id.cb_enable).performClick();
	}

	@Test
	public void savesTheTargetsOfACommandAndDeletesTheRemote() throws Exception {
		openHubWith(remote(20, 35, 0, 0));
		IPCSettingVoiceEdit edit = open(0);
		assertTrue(((CheckBox) edit.findViewById(R.id.cb_grp1)).isChecked());
		assertEquals(View.INVISIBLE, edit.findViewById(R.id.cb_grp2).getVisibility());
		assertEquals("Lights on", ((TextView) listOf(edit, R.id.voice_item).getChildAt(0).findViewById(R.id.tv_name)).getText().toString());

		chooseCommand(edit, 0);
		assertEquals(Arrays.asList("Hall switch", "Desk socket", "Sofa lamp"), targets(edit));
		tick(edit, 1);
		edit.findViewById(R.id.id_btn_save).performClick();
		assertEquals("Save the targets of \"Lights on\"?", dialogMessage());
		clickNegative();
		byte[] head = { 20, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0 };
		byte[] target = { 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		assertArrayEquals(concat(head, target), waitForCommand(317).data);
		camera.reply(318, ints(0, 0));
		waitFor(() -> "Saved.".equals(dialogMessage()));

		IPCSettingVoiceEdit again = open(0);
		chooseCommand(again, 0);
		assertTrue(((CheckBox) listOf(again, R.id.cmd_item).getChildAt(1).findViewById(R.id.cb_enable)).isChecked());
		again.findViewById(R.id.id_btn_delete).performClick();
		assertEquals("Delete 'Voice remote' ?", dialogMessage());
		clickNegative();
		assertArrayEquals(concat(ints(20), new byte[4]), waitForCommand(134).data);
		waitFor(again::isFinishing);
		assertTrue("opened for a result", shadowOf(hub).getNextStartedActivityForResult().requestCode >= 0);
		// the result goes back written to a parcel, as a device carries it
		Parcel parcel = Parcel.obtain();
		shadowOf(again).getResultIntent().writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		shadowOf(hub).receiveResult(again.getIntent(), shadowOf(again).getResultCode(), Intent.CREATOR.createFromParcel(parcel));
		// the hub's pages are built again: the voice remote page goes with its last remote
		assertEquals(-1, DevicePagesTest.pagePosition(hub, 35));
	}

	@Test
	public void aRemoteShowsItsGroupsAndConfirmsTheCommandOfItsOwnSetAndOneScene() throws Exception {
		openHubWith(remote(21, 37, 2, 0x06), remote(22, 37, 3, 0x01));
		IPCSettingVoiceEdit edit = open(0);
		assertEquals(View.GONE, edit.findViewById(R.id.cb_grp1).getVisibility());
		assertEquals(View.VISIBLE, edit.findViewById(R.id.cb_grp2).getVisibility());
		assertTrue(((CheckBox) edit.findViewById(R.id.cb_grp2)).isChecked());
		assertEquals(View.VISIBLE, edit.findViewById(R.id.cb_grp3).getVisibility());
		assertFalse(((CheckBox) edit.findViewById(R.id.cb_grp3)).isChecked());
		assertEquals(View.GONE, edit.findViewById(R.id.cb_grp4).getVisibility());

		IPCSettingVoiceEdit third = open(1);
		chooseCommand(third, 6);
		assertEquals("Arm", targets(third).get(0));
		tick(third, 4);
		tick(third, 0);
		assertFalse(((CheckBox) listOf(third, R.id.cmd_item).getChildAt(4).findViewById(R.id.cb_enable)).isChecked());
		third.findViewById(R.id.id_btn_save).performClick();
		assertEquals("Save the targets of \"Start the scene\"?", dialogMessage());
		clickNegative();
		byte[] sent = waitForCommand(317).data;
		assertEquals(24, sent.length);
		assertEquals(7, sent[4]);
		assertEquals(0, sent[12 + 2 + 1]);
		assertEquals(7, sent[12 + 2]);
		assertEquals(3, sent[12]);
	}
}
