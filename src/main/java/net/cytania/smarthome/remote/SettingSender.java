/*
 * Builds a 24-byte payload from two brightness values and sends it as command 155 on the camera
 * connection, telling the optional host when the send fails. The payload holds three 4-byte
 * integers followed by twelve zero bytes.
 */
package net.cytania.smarthome.remote;

import net.cytania.smarthome.ByteUtils;
import net.cytania.smarthome.CameraConnection;

import org.apache.http.util.ByteArrayBuffer;

public class SettingSender {

    private PagerHost listener;

    private CameraConnection device;

    public SettingSender(PagerHost h, CameraConnection c) {

        this.listener = h;

        this.device = c;
    }

    public void sendSetting(int brightnessCHL23, int brightnessCHL45) {
        ByteArrayBuffer bufZones = null;
        byte b[] = {0};

        // A capacity of 24 exactly fits 3 × 4 integer bytes plus 12 padding bytes.
        bufZones = new ByteArrayBuffer(24);
        bufZones.append(ByteUtils.intToBytes(brightnessCHL23), 0, 4);
        bufZones.append(ByteUtils.intToBytes(brightnessCHL45), 0, 4);
        // The second value is written again, so it also fills the third integer slot.
        bufZones.append(ByteUtils.intToBytes(brightnessCHL45), 0, 4);

        // Twelve single zero bytes, each taken from the one-element array b, fill bytes 12 to 23.
        for (int s = 0; s < 12; s++) {
            bufZones.append(b, 0, 1);
        }

        byte[] payload = bufZones.toByteArray();

        // A negative result counts as failure.
        if (device.sendCommand(155, payload, payload.length) < 0) {
            if (listener != null) {
                listener.onCommandFailed();
            }
        }
    }
}
