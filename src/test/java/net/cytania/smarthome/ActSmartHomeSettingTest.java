package net.cytania.smarthome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActSmartHomeSettingTest extends GatewayTestBase {
	@After
	public void closeHub() {
		ActSmartHomeRoomListTest.closeHubOf();
	}

	/** The bedroom's setting tab, as the room screen (from the hub's room list) opens it once the gateway lists a device. */
	ActSmartHomeSetting setting() throws Exception {
		ActivitySmartHome_v3 room = ActivitySmartHome_v3Test.openRoom(this);
		camera.reply(117, new DeviceList().add(21, "Lamp", 6, null, 1).bytes());
		waitFor(() -> room.tabCount == 3);
		return ActivitySmartHome_v3Test.openTab(room, room.getString(R.string.func_room_setting), ActSmartHomeSetting.class);
	}

	static void type(ActSmartHomeSetting setting, String old, String pwd, String confirm) {
		((TextView) setting.findViewById(R.id.oldPwd)).setText(old);
		((TextView) setting.findViewById(R.id.newPwd1)).setText(pwd);
		((TextView) setting.findViewById(R.id.newPwd2)).setText(confirm);
		setting.findViewById(R.id.BtnSave).performClick();
	}

	@Test
	public void roomNodeBeepsAndSwitchesItsBuzzerAndTheGatewayPasswordIsChanged() throws Exception {
		ActSmartHomeSetting setting = setting();
		byte[] rfid = { 0x22, 0x1d, 0x0c };

		setting.findViewById(R.id.btn_rp10n).performClick();
		waitFor(() -> camera.last(4401) != null);
		assertArrayEquals(TestCamera.concat(rfid, new byte[] { 0x0d, (byte) 0xf2, 0, 0 }), camera.last(4401).data);
		setting.findViewById(R.id.toggleButton_bee).performClick();
		waitFor(() -> camera.last(4401).data[5] != 0);
		assertArrayEquals(TestCamera.concat(rfid, new byte[] { 0x0d, (byte) 0xf2, (byte) 0xaa, 0x55 }),
				camera.last(4401).data);

		type(setting, "1234", "5678", "5678");
		waitFor(() -> camera.last(37137) != null);
		assertArrayEquals(Arrays.copyOf("1234&&5678".getBytes(), 18), camera.last(37137).data);
		assertEquals(setting.getString(R.string.txt_change_pwd_success), ShadowToast.getTextOfLatestToast());
		assertEquals("5678", viewPassword(camera.did));
	}

	@Test
	public void gatewayPasswordIsNotSentWithAWrongOldOrAnUnconfirmedOrShortNewOne() throws Exception {
		ActSmartHomeSetting setting = setting();
		type(setting, "4321", "5678", "5678");
		assertEquals(setting.getString(R.string.txt_org_pwd_incorrect), ShadowToast.getTextOfLatestToast());
		type(setting, "1234", "5678", "8765");
		assertEquals(setting.getString(R.string.txt_new_pwd_con_fai), ShadowToast.getTextOfLatestToast());
		type(setting, "1234", "567", "567");
		assertEquals(setting.getString(R.string.txt_new_pwd_tooshort), ShadowToast.getTextOfLatestToast());
		type(setting, "1234", "567890123", "567890123");
		assertEquals(setting.getString(R.string.txt_new_pwd_toolong), ShadowToast.getTextOfLatestToast());
		waitFor(() -> true);
		assertNull(camera.last(37137));
		assertEquals("1234", viewPassword(camera.did));
	}

	static String viewPassword(String did) throws Exception {
		CameraDatabase db = new CameraDatabase(wiflyhome.getAppContext());
		try {
			Cursor cursor = db.queryCameras();
			while (cursor.moveToNext()) {
				if (did.equals(CameraDatabase.decodeDevId(cursor.getString(2)))) {
					String pwd = CameraDatabase.decodeDevId(cursor.getString(5));
					cursor.close();
					return pwd;
				}
			}
			cursor.close();
			return null;
		} finally {
			db.close();
		}
	}
}
