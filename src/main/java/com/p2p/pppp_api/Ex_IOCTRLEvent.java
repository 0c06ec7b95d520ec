/*
 * Holds a channel, an event type byte and an 8-byte UTC time.
 */
package com.p2p.pppp_api;

public class Ex_IOCTRLEvent {
	public static final int LEN_HEAD = 24;
	
	int channel = 0;
	byte eventType = 0;
	byte[] stUTCTime = new byte[8];

}
