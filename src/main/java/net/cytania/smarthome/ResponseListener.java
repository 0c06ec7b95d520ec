package net.cytania.smarthome;

/** Receives the device's IOCTRL replies (and status 101) from a CameraConnection. */
public interface ResponseListener {
	void onResponse(int type, Object session, byte[] data);
}
