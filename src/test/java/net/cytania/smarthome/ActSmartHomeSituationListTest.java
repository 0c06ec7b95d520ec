package net.cytania.smarthome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActSmartHomeSituationListTest extends GatewayTestBase {
	private ActSmartHomeSituationList screen;

	/** The situations of the kitchen, opened from the room list. */
	private void openSituations() throws Exception {
		ActSmartHomeRoomList rooms = ActSmartHomeRoomListTest.openRoomList(this);
		ActSmartHomeRoomListTest.grid(rooms).getChildAt(1).findViewById(R.id.btnSituation).performClick();
		screen = Robolectric.buildActivity(ActSmartHomeSituationList.class, nextStarted(rooms)).setup().get();
		assertArrayEquals(ints(1), waitForCommand(4116).data);
		camera.newTypes();
		camera.reply(4116, "4##Evening&&7##Morning".getBytes());
		waitFor(() -> grid().getCount() == 2);
	}

	private GridView grid() {
		GridView grid = (GridView) screen.findViewById(R.id.gridview);
		layout(grid);
		return grid;
	}

	private void progress(String line) throws InterruptedException {
		camera.reply(4118, line.getBytes());
	}

	private String s(int id) {
		return screen.getString(id);
	}

	private String runningMessage() {
		return shadowOf((AlertDialog) latestDialog()).getMessage().toString();
	}

	@After
	public void closeHub() {
		ActSmartHomeRoomListTest.closeHubOf();
	}

	@Test
	public void runsASituationAndShowsItsProgress() throws Exception {
		openSituations();
		assertEquals("Kitchen " + screen.getString(R.string.txt_sit_list), screen.getTitle().toString());
		assertEquals("Morning", ((TextView) grid().getChildAt(1).findViewById(R.id.roomName)).getText().toString());

		grid().getChildAt(0).findViewById(R.id.btnStartSitu).performClick();
		assertArrayEquals(ints(4), waitForCommand(4372).data);
		AlertDialog running = latestDialog();
		progress("sw##^Lamp##on");
		waitFor(() -> runningMessage().equals(s(R.string.func_sw) + "\n[ Lamp ] " + s(R.string.txt_on)));
		progress("ac##temp##3");
		waitFor(() -> runningMessage().equals(s(R.string.func_ac) + "\n" + s(R.string.func_setting) + " 24 " + s(R.string.txt_degree)));
		progress("cu##Blind##on##6");
		waitFor(() -> runningMessage().equals(s(R.string.func_curtain) + "\n[ Blind ] " + s(R.string.txt_on) + " 6" + s(R.string.txt_second)));
		progress("finish");
		waitFor(() -> !running.isShowing());

		grid().getChildAt(1).findViewById(R.id.btnStartSitu).performClick();
		waitFor(() -> camera.last(4372).data[0] == 7);
		clickPositive();
		assertArrayEquals(new byte[4], waitForCommand(4373).data);
	}

	@Test
	public void deletesASituationAndListsAgain() throws Exception {
		openSituations();
		grid().getChildAt(1).findViewById(R.id.btnSituListDel).performClick();
		assertEquals(screen.getString(R.string.tips_del2) + " 'Morning' ?", dialogMessage());
		clickNegative();
		assertArrayEquals(ints(7), waitForCommand(4374).data);
		waitFor(() -> camera.types().lastIndexOf(4116) > camera.types().indexOf(4374));
		camera.reply(4116, "4##Evening".getBytes());
		waitFor(() -> grid().getCount() == 1);
	}

	@Test
	public void addAndEditOpenTheSituationForm() throws Exception {
		openSituations();
		shadowOf(screen).clickMenuItem(R.id.Add);
		Intent add = nextStarted(screen);
		assertEquals(ActSituationSetting.class.getName(), add.getComponent().getClassName());
		assertEquals(1, add.getIntExtra("section_id", -1));
		assertFalse(add.hasExtra("situ_serial"));

		grid().getChildAt(0).findViewById(R.id.btnSituListMod).performClick();
		Intent edit = nextStarted(screen);
		assertEquals(4, edit.getIntExtra("situ_serial", -1));
		shadowOf(screen).receiveResult(edit, android.app.Activity.RESULT_CANCELED, null);
		waitFor(() -> camera.types().contains(4116));
		assertTrue(screen.getTitle().toString().startsWith("Kitchen"));
	}
}
