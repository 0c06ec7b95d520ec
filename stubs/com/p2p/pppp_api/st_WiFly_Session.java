/*
 * Stand-in for the P2P SDK's session info struct, filled by
 * PPPP_APIs.WiFly_Check: the link mode of the session (0 P2P, 1 relay).
 */
package com.p2p.pppp_api;

public class st_WiFly_Session {
	int mode = -1;

	public int getMode() {
		return mode;
	}
}
