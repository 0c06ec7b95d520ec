/*
 * Reads a 16-byte range record made of id, sequence and two values, each a 4-byte int.
 */
package com.p2p.protocol;

import java.util.Arrays;

import net.cytania.smarthome.ByteUtils;

public class Range {

	public int id = 0;
	public int sequence = 0;
	public int[] values = new int[2];

	public Range() {
		reset();
	}

	/**
	 * A null buffer leaves all fields zero; start is advanced locally past each int.
	 */
	public Range(byte[] recv, int start) {
		reset();
		if(recv == null) return;
		id = ByteUtils.readIntAt(recv, start);
		start += 4;
		sequence = ByteUtils.readIntAt(recv, start);
		start += 4;
		for (int i = 0; i < values.length; i++) {
			values[i] = ByteUtils.readIntAt(recv, start);
			start += 4;
		}
	}

	private void reset(){
		Arrays.fill(values, 0);
	}
}
