/*
 * Encodes a response of two ints and two bytes into a 12-byte array. Callers set the public fields
 * directly, then call toBytes.
 */
package com.p2p.protocol;

import java.util.Arrays;

import net.cytania.smarthome.ByteUtils;

public class ResponseCode {

	public int id = 0;
	public int value = 0;
	public byte arg1 = 0;
	public byte arg2 = 0;
	private byte[] padding = new byte[2];

	public ResponseCode() {
		reset();
	}

	private void reset(){
		Arrays.fill(padding, (byte)0);
	}

	public byte[] toBytes(){
		int index = 0;
		// With four-byte ints, id fills 0–3, value 4–7, arg1 sits at 8 and arg2 at 9. Bytes 10 and
		// 11 are never written and stay zero.
		byte[] bytes = new byte[12];
		Arrays.fill(bytes, (byte)0);
		byte[] tempBytes;
		tempBytes = ByteUtils.intToBytes(id);
		System.arraycopy(tempBytes, 0, bytes, index, tempBytes.length);
		index += tempBytes.length;
		tempBytes = ByteUtils.intToBytes(value);
		System.arraycopy(tempBytes, 0, bytes, index, tempBytes.length);
		index += tempBytes.length;
		bytes[index] = arg1;
		index += 1;
		bytes[index] = arg2;
		index += 1;
		return bytes;
	}
}
