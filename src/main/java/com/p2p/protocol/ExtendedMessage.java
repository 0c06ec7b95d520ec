/*
 * Encodes three ints and one byte into a new 16-byte array, in field order. Callers set the public
 * fields directly, then call toBytes.
 */
package com.p2p.protocol;

import java.util.Arrays;

import net.cytania.smarthome.ByteUtils;

public class ExtendedMessage {

	public int id = 0;
	public int arg1 = 0;
	public int arg2 = 0;
	public byte arg3 = 0;

	public ExtendedMessage() {

	}

	/**
	 * With four-byte ints, id fills offsets 0–3, arg1 4–7, arg2 8–11 and arg3 sits at 12. Bytes
	 * 13–15 stay zero.
	 */
	public byte[] toBytes() {
		int index = 0;
		byte[] bytes = new byte[16];
		Arrays.fill(bytes, (byte) 0);
		byte[] tempBytes;
		tempBytes = ByteUtils.intToBytes(id);
		System.arraycopy(tempBytes, 0, bytes, index, tempBytes.length);
		index += tempBytes.length;
		tempBytes = ByteUtils.intToBytes(arg1);
		System.arraycopy(tempBytes, 0, bytes, index, tempBytes.length);
		index += tempBytes.length;
		tempBytes = ByteUtils.intToBytes(arg2);
		System.arraycopy(tempBytes, 0, bytes, index, tempBytes.length);
		index += tempBytes.length;
		bytes[index] = arg3;
		index += 1;
		return bytes;
	}
}
