/*
 * Converts a record of two shorts and four data bytes to and from bytes. The buffer constructor
 * and toBytes both use the order first, second, then data. The class is marked Serializable for
 * standard Java serialization.
 */
package com.p2p.protocol;

import java.io.Serializable;
import java.util.Arrays;

import net.cytania.smarthome.ByteUtils;

public class ShortHeader implements Serializable {

	public short first = 0;
	public short second = 0;
	public byte[] data = new byte[4];

	/**
	 * With two-byte shorts this reads 8 bytes from start: first at start, second at start+2, data
	 * at start+4. A null recv leaves everything zero.
	 */
	public ShortHeader(byte[] recv, int start) {
		if(recv == null) return;
		first = ByteUtils.readShortAt(recv, start);
		start += 2;
		second = ByteUtils.readShortAt(recv, start);
		start += 2;
		System.arraycopy(recv, start, data, 0, data.length);
		start += data.length;
	}

	public ShortHeader() {

	}

	public byte[] toBytes() {
		int index = 0;
		// The array is 12 bytes, but with two-byte shorts only 8 are written, so bytes 8–11 stay
		// zero.
		byte[] bytes = new byte[12];
		Arrays.fill(bytes, (byte) 0);
		byte[] tempBytes;
		tempBytes = ByteUtils.shortToBytes(first);
		System.arraycopy(tempBytes, 0, bytes, index, tempBytes.length);
		index += tempBytes.length;
		tempBytes = ByteUtils.shortToBytes(second);
		System.arraycopy(tempBytes, 0, bytes, index, tempBytes.length);
		index += tempBytes.length;
		System.arraycopy(data, 0, bytes, index, data.length);
		index += data.length;
		return bytes;
	}
}
