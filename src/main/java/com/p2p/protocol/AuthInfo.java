/*
 * Decodes one fixed-layout record from a received buffer: an int timestamp, 24 data bytes, an int
 * value, one kind byte and four extra bytes, read in that order. The no-argument constructor gives
 * an all-zero record.
 */
package com.p2p.protocol;

import java.util.Arrays;

import net.cytania.smarthome.ByteUtils;

public class AuthInfo {

	public int timestamp = 0;
	public byte[] data = new byte[24];
	public int value = 0;
	public byte kind  = 0;
	public byte[] extra = new byte[4];
	public byte[] padding = new byte[3];

	/**
	 * Needs 37 bytes after start (4 + 24 + 4 + 1 + 4). A null recv keeps the zeroed defaults.
	 */
	public AuthInfo(byte[] recv, int start) {
		reset();
		if(recv == null) return;
		timestamp = ByteUtils.readIntAt(recv, start);
		start += 4;
		System.arraycopy(recv, start, data, 0, data.length);
		start += data.length;
		value = ByteUtils.readIntAt(recv, start);
		start += 4;
		kind = recv[start];
		start += 1;
		System.arraycopy(recv, start, extra, 0, extra.length);
		start += extra.length;
	}

	public AuthInfo(){
		reset();
	}

	private void reset(){
		Arrays.fill(data, (byte)0);
		Arrays.fill(extra, (byte)0);
		Arrays.fill(padding, (byte)0);
	}
}
