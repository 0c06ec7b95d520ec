/*
 * Builds an 8-byte stream request whose first byte is the low byte of the channel and whose other
 * bytes are zero.
 */
package com.p2p.pppp_api;

import java.util.Arrays;

public class Ex_IOCTRLAVStream {
	int channel = 0;

	public Ex_IOCTRLAVStream() {
	}

	public Ex_IOCTRLAVStream(int channel) {
		this.channel = channel;
	}
	
	public byte[] getBytes() {
		byte[] bytes = new byte[8];
		Arrays.fill(bytes, (byte) 0);

		bytes[0] = (byte) channel;

		return bytes;
	}

}
