/*
 * Reads an authentication header from the start of a buffer into a type and a payload size, both
 * zeroed when the buffer is null or under 16 bytes.
 */
package com.p2p.pppp_api;

public class Ex_AuthHead {
	public static final int LEN_HEAD = 16;
	
	int AuthType = 0;
	int nAuthDataSize = 0;
    
	private void reset() {
		this.AuthType = 0;
		this.nAuthDataSize = 0;
	}
	
	public int getAuthType() {
		return AuthType;
	}
	
	public int getDataSize() {
		return nAuthDataSize;
	}
	
	public void setData(byte[] pData) {
		if (pData == null || pData.length < LEN_HEAD) {
			reset();
			return;
		}
		
		// Little-endian, as in AVIOCtrlHead.
		this.AuthType = (int) ((pData[1] & 0x000000FF) << 8
				                | (pData[0] & 0x000000FF));
        this.nAuthDataSize = (int) ((pData[3] & 0x000000FF) << 8
				                    | (pData[2] & 0x000000FF));    
	}
}
