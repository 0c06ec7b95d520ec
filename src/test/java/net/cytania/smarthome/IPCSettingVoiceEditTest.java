package net.cytania.smarthome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.p2p.protocol.CommandFrame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A voice remote's commands, opened as its device row opens it (extra intent_device_id). */
@RunWith(RobolectricTestRunner.class)
public class IPCSettingVoiceEditTest extends GatewayTestBase {
	/** The gateway's devices as the hub keeps them: a switch, a socket and a dimmer. */
	@Before
	public void devices() {
		CameraConnection gateway = ActivityLiveView_v3.cameraConnection;
		gateway.sensorItems.clear();
		gateway.linkItems.clear();
		gateway.keyItems.clear();
		gateway.alarmItems.clear();
		gateway.linkItems.add(frame(IPCSettingSceneTest.device(5, "Hall switch", 6)));
		gateway.keyItems.add(frame(IPCSettingSceneTest.device(6, "Desk socket", 9)));
		gateway.alarmItems.add(frame(IPCSettingSceneTest.device(7, "Sofa lamp", 16)));
	}

	private static CommandFrame frame(byte[] entry) {
		return new CommandFrame(entry, 0, false);
	}

	/** A voice remote of a kind, command set (main type) and group mask, with empty command lists. */
	private static CommandFrame remote(int id, int kind, int mainType, int groups) {
		byte[] entry = IPCSettingSceneTest.device(id, "Voice remote", kind);
		entry[41] = (byte) groups;
		CommandFrame remote = frame(entry);
		remote.setMainType((byte) mainType);
		remote.resetBuckets();
		ActivityLiveView_v3.cameraConnection.sensorItems.add(remote);
		return remote;
	}

	private IPCSettingVoiceEdit open(int id) {
		Intent intent = new Intent(main, IPCSettingVoiceEdit.class).putExtra("intent_device_id", id);
		return Robolectric.buildActivity(IPCSettingVoiceEdit.class, intent).setup().get();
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
		CommandFrame remote = remote(20, 35, 0, 0);
		ActivityMain.channelList.add(remote);
		ActivityMain.channelList.add(frame(IPCSettingSceneTest.device(5, "Hall switch", 6)));
		IPCSettingVoiceEdit edit = open(20);
		assertTrue(((CheckBox) edit.findViewById(R.id.cb_grp1)).isChecked());
		assertEquals(View.INVISIBLE, edit.findViewById(R.id.cb_grp2).getVisibility());
		assertEquals("Lights on", ((TextView) listOf(edit, R.id.voice_item).getChildAt(0).findViewById(R.id.tv_name)).getText().toString());

		chooseCommand(edit, 0);
		assertEquals(java.util.Arrays.asList("Hall switch", "Desk socket", "Sofa lamp"), targets(edit));
		tick(edit, 1);
		edit.findViewById(R.id.id_btn_save).performClick();
		assertEquals("Save the targets of \"Lights on\"?", dialogMessage());
		clickNegative();
		byte[] head = { 20, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0 };
		byte[] target = { 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		assertArrayEquals(concat(head, target), waitForCommand(317).data);
		camera.reply(318, ints(0, 0));
		waitFor(() -> "Saved.".equals(dialogMessage()));
		assertEquals(1, remote.bucketsA.get(0).size());

		IPCSettingVoiceEdit again = open(20);
		chooseCommand(again, 0);
		assertTrue(((CheckBox) listOf(again, R.id.cmd_item).getChildAt(1).findViewById(R.id.cb_enable)).isChecked());
		again.findViewById(R.id.id_btn_delete).performClick();
		assertEquals("Delete 'Voice remote' ?", dialogMessage());
		clickNegative();
		assertArrayEquals(concat(ints(20), new byte[4]), waitForCommand(134).data);
		waitFor(again::isFinishing);
		assertEquals(1, shadowOf(again).getResultCode());
		assertEquals("delete", shadowOf(again).getResultIntent().getStringExtra("action"));
		assertEquals(1, ActivityMain.channelList.size());
		assertEquals(5, ActivityMain.channelList.get(0).getId());
	}

	@Test
	public void aRemoteShowsItsGroupsAndConfirmsTheCommandOfItsOwnSetAndOneScene() throws Exception {
		remote(21, 37, 2, 0x06);
		IPCSettingVoiceEdit edit = open(21);
		assertEquals(View.GONE, edit.findViewById(R.id.cb_grp1).getVisibility());
		assertEquals(View.VISIBLE, edit.findViewById(R.id.cb_grp2).getVisibility());
		assertTrue(((CheckBox) edit.findViewById(R.id.cb_grp2)).isChecked());
		assertEquals(View.VISIBLE, edit.findViewById(R.id.cb_grp3).getVisibility());
		assertFalse(((CheckBox) edit.findViewById(R.id.cb_grp3)).isChecked());
		assertEquals(View.GONE, edit.findViewById(R.id.cb_grp4).getVisibility());

		remote(22, 37, 3, 0x01);
		IPCSettingVoiceEdit third = open(22);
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
