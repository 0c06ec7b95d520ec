/*
 * Copies a 16-byte key out of a buffer and exposes it through getKey. id and counter are read as
 * ints at start and start+4, so their bytes overlap the key's.
 */
package com.p2p.protocol;

import net.cytania.smarthome.ByteUtils;

public class KeyBlock {

	private byte[] key = new byte[16];
	private int id = 0;
	private int counter = 0;

	public KeyBlock(byte[] recv, int start) {
		if(recv == null) return;
		System.arraycopy(recv, start, key, 0, key.length);
		id = ByteUtils.readIntAt(recv, start);
		start += 4;
		counter = ByteUtils.readIntAt(recv, start);
		start += 4;
	}

	public KeyBlock(){}

	/**
	 * Returns the internal array itself, so any change the caller makes alters this block's key.
	 */
	public byte[] getKey(){
		return key;
	}
}
