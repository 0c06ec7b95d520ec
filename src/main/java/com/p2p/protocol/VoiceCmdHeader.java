package com.p2p.protocol;

import java.util.Arrays;

import net.cytania.smarthome.ByteUtils;

/** The 12-byte head of a voice remote's command request (317): which device, command and group, and how many targets follow. */
public class VoiceCmdHeader {

	public int deviceId = 0;
	public short cmdIndex = 0;
	public byte group = 0;
	public short count = 0;

	public byte[] toBytes() {
		int index = 0;
		byte[] bytes = new byte[12];
		Arrays.fill(bytes, (byte) 0);
		byte[] tempBytes;
		tempBytes = ByteUtils.intToBytes(deviceId);
		System.arraycopy(tempBytes, 0, bytes, index, tempBytes.length);
		index += tempBytes.length;
		tempBytes = ByteUtils.shortToBytes(cmdIndex);
		System.arraycopy(tempBytes, 0, bytes, index, tempBytes.length);
		index += tempBytes.length;
		bytes[index] = group;
		index += 2;
		tempBytes = ByteUtils.shortToBytes(count);
		System.arraycopy(tempBytes, 0, bytes, index, tempBytes.length);
		return bytes;
	}
}
