/*
 * Converts an 8-byte header to and from bytes: an int id, a short code and two single bytes.
 * Decoding reads all four fields, but encoding leaves out arg1.
 */
package com.p2p.protocol;

import java.util.Arrays;

import net.cytania.smarthome.ByteUtils;

public class Header {

	public int id = 0;
	/**
	 * code defaults to -1, so a Header built without a buffer, or from null, encodes -1 rather
	 * than 0.
	 */
	public short code = -1;
	public byte arg1 = 0;
	public byte arg2 = 0;

	/**
	 * Reads 8 bytes from start: id at start, code at start+4, arg1 at start+6 and arg2 at start+7.
	 */
	public Header(byte[] recv, int start) {
		if(recv == null) return;
		id = ByteUtils.readIntAt(recv, start);
		start += 4;
		code = ByteUtils.readShortAt(recv, start);
		start += 2;
		arg1 = recv[start];
		start += 1;
		arg2 = recv[start];
		start += 1;
	}

	public Header() {

	}

	public byte[] toBytes() {
		int index = 0;
		byte[] bytes = new byte[8];
		Arrays.fill(bytes, (byte) 0);
		byte[] tempBytes;
		tempBytes = ByteUtils.intToBytes(id);
		System.arraycopy(tempBytes, 0, bytes, index, tempBytes.length);
		index += tempBytes.length;
		tempBytes = ByteUtils.shortToBytes(code);
		System.arraycopy(tempBytes, 0, bytes, index, tempBytes.length);
		index += tempBytes.length;
		// arg1 is not written; its byte stays 0
		index += 1;
		// With a four-byte int and a two-byte short, arg2 lands in the last byte, offset 7.
		bytes[index] = arg2;
		index += 1;
		return bytes;
	}

}
