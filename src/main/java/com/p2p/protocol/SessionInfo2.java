/*
 * Reads an id and a sequence number as the first two ints of a received buffer and exposes them
 * through getters.
 */
package com.p2p.protocol;

import net.cytania.smarthome.ByteUtils;

public class SessionInfo2 {

	private int id = 0;
	private int sequence = 0;
	private byte[] data = new byte[8];

	public SessionInfo2(byte[] recv) {
		// A buffer shorter than 16 bytes leaves id and sequence at 0. A null recv throws
		// NullPointerException here.
		if(recv.length < 4 * 4) return;
		int index = 0;
		// One four-byte scratch array is reused: id comes from bytes 0–3 and sequence from bytes
		// 4–7.
		byte[] bytes = new byte[4];
		System.arraycopy(recv, index, bytes, 0, bytes.length);
		index += bytes.length;
		id = ByteUtils.bytesToInt(bytes);
		System.arraycopy(recv, index, bytes, 0, bytes.length);
		index += bytes.length;
		sequence = ByteUtils.bytesToInt(bytes);
	}

	public int getId() {
		return id;
	}

	public int getSequence() {
		return sequence;
	}
}
