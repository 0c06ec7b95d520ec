package net.cytania.smarthome;

import com.p2p.pppp_api.PPPP_APIs;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

/** A camera on line and selected, as the main screen and the hub leave it for the settings screens. */
abstract class CameraTestBase extends AppTestBase {
	static final String DID = "WFLY000123ABCDE";
	protected TestCamera camera;
	protected CameraConnection connection;

	@Before
	public void cameraOnline() throws Exception {
		PPPP_APIs.reset();
		ActivityMain.devices.clear();
		addCameraRows();
		camera = new TestCamera(DID, "1234", 0);
		Robolectric.buildActivity(ActivityMain.class).setup();
		ActivityMainTest.authenticate(camera);
		waitFor(() -> camera.types().size() >= 7);
		camera.newTypes();
		for (CameraConnection c : ActivityMain.devices) {
			if (c.pendingUid.equals(DID))
				connection = c;
		}
		ActivityMain.selectedDeviceIndex = ActivityMain.devices.indexOf(connection);
		ActivityLiveView_v3.cameraConnection = connection;
	}

	/** Ends the sessions while this test's screens still listen: their handling of the closed session runs here. */
	@After
	public void closeSessions() {
		for (CameraConnection c : ActivityMain.devices)
			c.closeSession();
	}

	/** The camera table: the camera DID with password 1234. */
	protected void addCameraRows() throws Exception {
		ActivityMainTest.addCameraRow(DID, "Garage", "1234", 0);
	}

	/** The last command of a type, once the app has written it. */
	protected TestCamera.Command sent(int type) throws InterruptedException {
		waitFor(() -> camera.last(type) != null);
		return camera.last(type);
	}
}
