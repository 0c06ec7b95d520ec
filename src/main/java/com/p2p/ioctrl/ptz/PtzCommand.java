package com.p2p.ioctrl.ptz;

import java.util.Arrays;

/** The payload of the pan/tilt command (9): the control (0 stop, 1 up, 2 down, 3 left, 4 right, 12 center) and its parameter. */
public class PtzCommand {
	public static byte[] build(int control, int param) {
		byte[] bytes = new byte[8];
		Arrays.fill(bytes, (byte) 0);
		bytes[0] = (byte) control;
		bytes[1] = (byte) param;
		return bytes;
	}
}
