/*
 * Holds a motion-detect sensitivity read from a response buffer and maps it to a level from 0 to
 * 4.
 */
package com.p2p.pppp_api;

public class Ex_IOCTRLGetMotionDetectResp {
	public static final int LEN_HEAD = 8;

    int sensitivity = 0;

    private void reset() {
		this.sensitivity = 0;
	}
	
	/**
	 * The 1 to 100 range splits into quarters, so 40 gives 2 and 76 gives 4; 0 and any value out
	 * of range give 0.
	 */
	public int getSensitivity() {		
		int sensitivity = this.sensitivity;
		if (sensitivity < 0 || sensitivity > 100 || sensitivity == 0) {
			sensitivity = 0;
		} else if (sensitivity <= 25) {
			sensitivity = 1;
		} else if (sensitivity <= 50) {
			sensitivity = 2;
		} else if (sensitivity <= 75) {
			sensitivity = 3;
		} else {
			sensitivity = 4;
		}
		
		return sensitivity;
	}
	
	public void setData(byte[] pData, int offset) {
		if (pData == null || pData.length < LEN_HEAD) {
			reset();
			return;
		}
		
		// Assembles an int with the byte at offset+4 lowest and offset+7 highest.
		this.sensitivity = (int) ((pData[offset+4+3] & 0x000000FF) << 24
				                | (pData[offset+4+2] & 0x000000FF) << 16
				                | (pData[offset+4+1] & 0x000000FF) << 8
				                | (pData[offset+4+0] & 0x000000FF));
	}
}
