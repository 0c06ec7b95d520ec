/*
 * Holds an 8-byte UTC time and 4 reserved bytes, 12 bytes in all.
 */
package com.p2p.pppp_api;

public class Ex_AvFile_t {
	public static final int LEN_HEAD = 12;
	
    byte[] stUTCTime = new byte[8];
    byte[] reserved = new byte[4];
}
