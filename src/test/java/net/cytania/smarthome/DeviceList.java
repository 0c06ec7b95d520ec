package net.cytania.smarthome;

import java.util.Arrays;

/** The gateway's device list (reply 117) as the device sends it: an 8-byte head, then 92-byte entries. */
class DeviceList {
	private byte[] entries = new byte[0];
	private int count = 0;

	/** A device entry: id, name, kind (0 TV, 1 AC, 6/7 switch), the AC state bytes and the switch state. */
	DeviceList add(int id, String name, int kind, byte[] acState, int subMode) {
		byte[] e = new byte[92];
		System.arraycopy(ByteUtils.intToBytes(id), 0, e, 0, 4);
		System.arraycopy(name.getBytes(), 0, e, 4, name.length());
		e[44] = (byte) kind;
		if (acState != null)
			System.arraycopy(acState, 0, e, 56, acState.length);
		e[71] = (byte) subMode;
		entries = TestCamera.concat(entries, e);
		count++;
		return this;
	}

	byte[] bytes() {
		byte[] head = Arrays.copyOf(ByteUtils.intToBytes(count), 8);
		head[4] = 1;
		return TestCamera.concat(head, entries);
	}
}
