/*
 * Copies two integers into the session and acknowledgement fields of a session header, serializes
 * it and sends it as command 152 on the camera connection.
 */
package net.cytania.smarthome.remote;

import com.p2p.protocol.SessionHeader;

import net.cytania.smarthome.CameraConnection;

public class ParamSender {

    private PagerHost listener;

    private CameraConnection device;

    public ParamSender(PagerHost h, CameraConnection c) {

        this.listener = h;

        this.device = c;
    }

    public void sendParams(int code, int type) {

        SessionHeader sh = new SessionHeader();
        sh.sessionId = code;
        sh.ackNumber = type;

        byte[] payload = sh.toBytes();

        // A negative return means the send failed; the host is told only when one was given, since
        // it may be null.
        if (device.sendCommand(152, payload, payload.length) < 0) {
            if (listener != null) {
                listener.onCommandFailed();
            }
        }
    }
}
