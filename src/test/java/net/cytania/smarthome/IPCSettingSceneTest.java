package net.cytania.smarthome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.p2p.protocol.Scene;
import com.p2p.protocol.SlotTable;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The scene list of the settings menu (IPCSettings starts it with no extras) and its scene editor. */
@RunWith(RobolectricTestRunner.class)
public class IPCSettingSceneTest extends GatewayTestBase {
	private IPCSettingScene scenes;

	@Before
	public void openScenes() throws Exception {
		IPCSettingScene.modeNames = null;
		scenes = Robolectric.buildActivity(IPCSettingScene.class, new Intent(main, IPCSettingScene.class)).setup().get();
	}

	/** A scene of the 157 reply: its id (the scene mode) and name. */
	static byte[] scene(int id, String name) {
		Scene s = new Scene();
		s.setDevId(id);
		s.setName(name);
		return s.toBytes();
	}

	/** The 157 reply: a 12-byte head with the count at offset 4, then 44-byte scenes. */
	static byte[] sceneList(byte[]... scenes) {
		return concat(ints(2, scenes.length, 0), concat(scenes));
	}

	/** A device of the gateway's list (reply 117 entries are 92 bytes): id, name and kind. */
	static byte[] device(int id, String name, int kind) {
		byte[] e = new byte[92];
		System.arraycopy(ByteUtils.intToBytes(id), 0, e, 0, 4);
		System.arraycopy(name.getBytes(), 0, e, 4, name.length());
		e[44] = (byte) kind;
		return e;
	}

	static byte[] deviceList(byte[]... devices) {
		byte[] head = Arrays.copyOf(ByteUtils.intToBytes(devices.length), 8);
		head[4] = 1;
		return concat(head, concat(devices));
	}

	/** A slot of a scene: the device, its delay, the end of its work time (0: none) and its state. */
	static byte[] slot(int deviceId, int delay, int end, int state) {
		SlotTable s = new SlotTable();
		s.setId(deviceId);
		s.setMode((byte) (end > 0 ? 2 : 1));
		s.setSlot(0, delay);
		if (end > 0)
			s.setSlot(1, end);
		s.setCell(0, 0, (byte) state);
		return s.toBytes();
	}

	private String row(int position) {
		ListView list = listOf(scenes, R.id.scene_items);
		return ((TextView) list.getChildAt(position).findViewById(R.id.item_name)).getText().toString();
	}

	private void clickRow(int position) {
		ListView list = listOf(scenes, R.id.scene_items);
		list.performItemClick(list.getChildAt(position), position, position);
	}

	static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root))
			return type.cast(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** Sets the only wheel of the picker dialog shown last and presses its OK. */
	static void pick(int value) {
		find(latestDialog().getWindow().getDecorView(), NumberPicker.class).setValue(value);
		clickNegative();
	}

	/** The scene list with "Dinner" (custom scene 1) and the home scene set, then the editor of "Dinner". */
	private IPCSettingSceneEdit openDinner() throws Exception {
		assertArrayEquals(ints(2), waitForCommand(156).data);
		camera.reply(157, sceneList(scene(1, "Dinner"), scene(0, "")));
		waitFor(() -> row(8).equals("Dinner"));
		clickRow(8);
		ShadowActivity.IntentForResult next = shadowOf(scenes).getNextStartedActivityForResult();
		assertEquals(IPCSettingSceneEdit.class.getName(), next.intent.getComponent().getClassName());
		assertEquals(0, next.requestCode);
		assertEquals(8, next.intent.getIntExtra("intent_scene_index", -1));
		return Robolectric.buildActivity(IPCSettingSceneEdit.class, next.intent).setup().get();
	}

	@Test
	public void listsTheScenesAndSavesWhatAnEditableOneDoesToEachDevice() throws Exception {
		IPCSettingSceneEdit editor = openDinner();
		assertEquals("Home", row(4));
		assertEquals("Out (not set)", row(5));
		assertEquals("Dinner", ((EditText) editor.findViewById(R.id.et_scene_name)).getText().toString());

		waitForCommand(116);
		camera.reply(117, deviceList(device(5, "Hall switch", 6), device(6, "Sofa lamp", 16), device(7, "Fan", 4)));
		assertArrayEquals(ints(2, 1), waitForCommand(170).data);
		camera.reply(171, concat(ints(1, 1, 0), slot(6, 10, 70, 128)));
		waitFor(() -> IPCSettingSceneEdit.sceneSlots.size() == 1);
		ListView items = listOf(editor, R.id.scene_edit_items);
		View lamp = items.getChildAt(1);
		assertEquals("Sofa lamp", ((TextView) lamp.findViewById(R.id.item_name)).getText().toString());
		assertEquals("10", ((TextView) lamp.findViewById(R.id.item_delay)).getText().toString());
		assertEquals("60", ((TextView) lamp.findViewById(R.id.item_worktime)).getText().toString());
		assertEquals(128, ((SeekBar) lamp.findViewById(R.id.seekbar)).getProgress());
		assertTrue(((CheckBox) items.getChildAt(2).findViewById(R.id.item_chk_idle)).isChecked());

		View hall = items.getChildAt(0);
		hall.findViewById(R.id.item_chk_on).performClick();
		hall.findViewById(R.id.item_delay).performClick();
		pick(5);
		assertEquals("5", ((TextView) hall.findViewById(R.id.item_delay)).getText().toString());
		SeekBar brightness = (SeekBar) lamp.findViewById(R.id.seekbar);
		shadowOf(brightness).getOnSeekBarChangeListener().onProgressChanged(brightness, 200, true);
		lamp.findViewById(R.id.item_worktime).performClick();
		pick(30);
		((EditText) editor.findViewById(R.id.et_scene_name)).setText("Dine");

		editor.findViewById(R.id.tv_btn_save).performClick();
		byte[] saved = waitForCommand(174).data;
		assertEquals(2, ByteUtils.readIntAt(saved, 0));
		Scene dinner = new Scene(saved, 4);
		assertEquals(1, dinner.getDevId());
		assertEquals("Dine", dinner.getName());
		assertEquals(2, ByteUtils.readIntAt(saved, 48));
		assertEquals(52 + 2 * 76, saved.length);
		SlotTable hallSlot = new SlotTable(saved, 52);
		assertEquals(5, hallSlot.getId());
		assertEquals(1, hallSlot.getMode());
		assertEquals(5, hallSlot.getSlot(0));
		assertEquals(1, hallSlot.getCell(0, 0));
		SlotTable lampSlot = new SlotTable(saved, 52 + 76);
		assertEquals(6, lampSlot.getId());
		assertEquals(2, lampSlot.getMode());
		assertEquals(10, lampSlot.getSlot(0));
		assertEquals(40, lampSlot.getSlot(1));
		assertEquals(200, lampSlot.getCell(0, 0) & 0xFF);
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

		camera.newTypes();
		shadowOf(scenes).receiveResult(new Intent(scenes, IPCSettingSceneEdit.class), Activity.RESULT_OK, new Intent());
		assertEquals(Arrays.asList(156), sent());
	}

	@Test
	public void fixedScenesRefuseWithTheirMessage() throws Exception {
		for (int position = 0; position < 4; position++) {
			clickRow(position);
			assertEquals("This scene can't be modified.",
					shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
			assertNull(nextStarted(scenes));
		}
	}

	@Test
	public void aSceneNotSetYetIsAddedWithOnlyTheDevicesItSwitches() throws Exception {
		waitForCommand(156);
		camera.reply(157, sceneList(scene(1, "Dinner")));
		waitFor(() -> row(5).equals("Out (not set)"));
		clickRow(5);
		IPCSettingSceneEdit editor = Robolectric.buildActivity(IPCSettingSceneEdit.class, nextStarted(scenes)).setup().get();
		assertFalse(editor.findViewById(R.id.et_scene_name).isEnabled());
		waitForCommand(116);
		camera.reply(117, deviceList(device(5, "Hall switch", 6), device(7, "Fan", 4)));
		assertArrayEquals(ints(2, 7), waitForCommand(170).data);
		camera.reply(171, ints(7, 0, 0));
		ListView items = listOf(editor, R.id.scene_edit_items);
		items.getChildAt(1).findViewById(R.id.item_chk_off).performClick();

		editor.findViewById(R.id.tv_btn_save).performClick();
		byte[] saved = waitForCommand(172).data;
		assertEquals(7, new Scene(saved, 4).getDevId());
		assertEquals("Out", new Scene(saved, 4).getName());
		assertEquals(1, ByteUtils.readIntAt(saved, 48));
		SlotTable fan = new SlotTable(saved, 52);
		assertEquals(7, fan.getId());
		assertEquals(2, fan.getCell(0, 0));
		assertNull(camera.last(174));
	}

	@Test
	public void aGatewayThatIsGoneOpensTheConnectionLostScreen() throws Exception {
		ActivityLiveView_v3.cameraConnection.closeSession();
		IPCSettingScene again = Robolectric.buildActivity(IPCSettingScene.class, new Intent(main, IPCSettingScene.class))
				.setup().get();
		assertEquals(IOS_Dialog.class.getName(), nextStarted(again).getComponent().getClassName());
	}
}
