/*
 * Builds a 24-byte message from a 16-byte key followed by an int counter. Set both through the
 * setters before calling toBytes.
 */
package com.p2p.protocol;

import java.util.Arrays;

import net.cytania.smarthome.ByteUtils;

public class KeyMessage {

	private byte[] key = new byte[16];
	private int counter = 0;

	public KeyMessage() {

	}

	public void setCounter(int counter) {
		this.counter = counter;
	}

	/**
	 * Copies exactly 16 bytes, so the argument needs at least 16. Later changes to the caller's
	 * array do not reach this message.
	 */
	public void setKey(byte[] key) {
		System.arraycopy(key, 0, this.key, 0, this.key.length);
	}

	public byte[] toBytes(){
		int index = 0;
		// The counter starts at offset 16. With a four-byte int, bytes 20–23 stay zero.
		byte[] bytes = new byte[24];
		Arrays.fill(bytes, (byte)0);
		System.arraycopy(key, 0, bytes, index, key.length);
		index += key.length;
		byte[] tempBytes;
		tempBytes = ByteUtils.intToBytes(counter);
		System.arraycopy(tempBytes, 0, bytes, index, tempBytes.length);
		return bytes;
	}
}
