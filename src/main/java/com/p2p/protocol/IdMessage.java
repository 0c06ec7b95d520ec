/*
 * Carries an id in an 8-byte message. The id comes either from the caller or from the first int of
 * a received buffer.
 */
package com.p2p.protocol;

import java.util.Arrays;

import net.cytania.smarthome.ByteUtils;

public class IdMessage {

	public int id = 0;
	public int value = 0;

	public IdMessage(int uid) {
		id = uid;
	}

	/**
	 * Only id is decoded, so value stays 0.
	 */
	public IdMessage(byte[] recv, int start) {
		if(recv == null) return;
		id = ByteUtils.readIntAt(recv, start);
	}

	public byte[] toBytes() {
		int index = 0;
		// Only id is written, and value never reaches the output. With a four-byte int, bytes 4–7
		// stay zero.
		byte[] bytes = new byte[8];
		Arrays.fill(bytes, (byte) 0);
		byte[] tempBytes;
		tempBytes = ByteUtils.intToBytes(id);
		System.arraycopy(tempBytes, 0, bytes, index, tempBytes.length);
		index += tempBytes.length;
		return bytes;
	}
}
