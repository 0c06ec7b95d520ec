/*
 * Holds three byte flags plus an 8-byte header length constant.
 */
package com.p2p.pppp_api;

public class Ex_IOCTRLOnOffValue {
	public static final int LEN_HEAD = 8;
	
	byte bEmailAlert = 0;
	byte bEventNotify = 0;
	byte bManuRecStatus = 0;
}
