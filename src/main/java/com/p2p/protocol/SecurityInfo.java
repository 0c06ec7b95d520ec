/*
 * Encodes an int id, four single bytes and a 12-byte data block into a 20-byte array. setData
 * fills the block and also records in length how many bytes it copied, so call it before toBytes
 * to keep the two matched.
 */
package com.p2p.protocol;

import java.util.Arrays;

import net.cytania.smarthome.ByteUtils;

public class SecurityInfo {

	public int id = 0;
	public byte type = 0;
	public byte length = 0;
	public byte arg1 = 0;
	public byte arg2 = 0;
	private byte[] data = new byte[12];

	public SecurityInfo() {
		reset();
	}

	private void reset(){
		Arrays.fill(data, (byte)0);
	}

	/**
	 * Copies min(12, data.length) bytes. A 5-byte array sets length to 5 and fills slots 0–4. A
	 * 20-byte array is cut to 12. Slots past a shorter copy keep their earlier contents.
	 */
	public void setData(byte[] data) {
		if(data == null) return;
		int size = this.data.length > data.length ? data.length : this.data.length;
		length = (byte)size;
		System.arraycopy(data, 0, this.data, 0, size);
	}

	public byte[] toBytes(){
		int index = 0;
		byte[] bytes = new byte[20];
		Arrays.fill(bytes, (byte)0);
		byte[] tempBytes;
		tempBytes = ByteUtils.intToBytes(id);
		System.arraycopy(tempBytes, 0, bytes, index, tempBytes.length);
		index += tempBytes.length;
		bytes[index] = type;
		index += 1;
		bytes[index] = length;
		index += 1;
		bytes[index] = arg1;
		index += 1;
		bytes[index] = arg2;
		index += 1;
		// All 12 data bytes are written whatever length says, so 8 header bytes plus 12 fill the
		// buffer exactly.
		System.arraycopy(data, 0, bytes, index, data.length);
		index += data.length;
		return bytes;
	}
}
