/*
 * Only declares the 12-byte length of an event-list reply.
 */
package com.p2p.pppp_api;

public class Ex_IOCTRLListEventResp {
	public static final int LEN_HEAD = 12;
    
}
