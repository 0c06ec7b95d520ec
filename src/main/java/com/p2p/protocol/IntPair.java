/*
 * Round-trips two ints through an 8-byte array, first then second. The buffer constructor and
 * toBytes use the same layout.
 */
package com.p2p.protocol;

import java.util.Arrays;

import net.cytania.smarthome.ByteUtils;

public class IntPair {

	public int first = 0;
	public int second = 0;

	/**
	 * Reads first at start and second at start+4. A null recv leaves both at 0.
	 */
	public IntPair(byte[] recv, int start) {
		if(recv == null) return;
		first = ByteUtils.readIntAt(recv, start);
		start += 4;
		second = ByteUtils.readIntAt(recv, start);
	}

	public IntPair() {

	}

	/**
	 * Example: first = 1 and second = 2 give the encoding of 1 followed by the encoding of 2,
	 * eight bytes in all.
	 */
	public byte[] toBytes() {
		int index = 0;
		byte[] bytes = new byte[8];
		Arrays.fill(bytes, (byte) 0);
		byte[] tempBytes;
		tempBytes = ByteUtils.intToBytes(first);
		System.arraycopy(tempBytes, 0, bytes, index, tempBytes.length);
		index += tempBytes.length;
		tempBytes = ByteUtils.intToBytes(second);
		System.arraycopy(tempBytes, 0, bytes, index, tempBytes.length);
		index += tempBytes.length;
		return bytes;
	}

}
