package net.cytania.smarthome;

import android.content.Intent;

import net.cytania.smarthome.remote.PagerHost;

/**
 * The smart-home hub of one gateway camera: its live video, the control bar
 * with its control pager, and the device pages.
 */
public class ActivityLiveView_v3 extends android.support.v4.a.h implements PagerHost {
	/** The session of the camera the hub shows. */
	public static CameraConnection cameraConnection;
	public static ActivityLiveView_v3 instance;
	/** The area (room) whose devices the lists show in the scene card; -1 for all. */
	public static int currentToken = -1;

	/** Scene mode codes in the order of R.array.scene_mode_item_2 (custom scenes 1, 2, 5, 6 last). */
	private static final int[] sceneModes = { -1, 3, 4, 10, 11, 0, 7, 8, 9, 1, 2, 5, 6 };

	/** Page count of the control pager. */
	private int ctrlTab = 0;

	/** The position of a scene mode in R.array.scene_mode_item_2, or -1. */
	public static int sceneModeToIndex(int mode) {
		for (int i = 0; i < sceneModes.length; i++) {
			if (sceneModes[i] == mode)
				return i;
		}
		return -1;
	}

	/** The scene mode at a position of R.array.scene_mode_item_2, or -1. */
	public static int indexToSceneMode(int index) {
		if (index < 0 || index >= sceneModes.length)
			return -1;
		return sceneModes[index];
	}

	/** Asks the gateway for its rooms (reply 113). */
	public static void requestRoomList(CameraConnection connection) {
		byte[] request = new byte[4];
		connection.sendCommand(112, request, request.length);
	}

	@Override
	public int getPageCount() {
		return ctrlTab;
	}

	/** A command could not be sent: the session is gone. */
	@Override
	public void onCommandFailed() {
		startActivity(new Intent(this, IOS_Dialog.class));
	}

	/** A page of the control pager (argument "index": its position). */
	public static class ControlFragment extends android.support.v4.a.g {
		public ControlFragment() {
		}
	}
}
