/*
 * Reads a control header from a byte buffer at offset into a type, a payload size and a one-byte
 * key, all zeroed when the buffer cannot hold 16 bytes from there.
 */
package com.p2p.pppp_api;

public class AVIOCtrlHead {
	public static final int LEN_HEAD = 16;
	
	int nIOCtrlType = 0;
	int nIOCtrlDataSize = 0;
	byte XorKey = 0;

	private void reset() {
		this.nIOCtrlType = 0;
		this.nIOCtrlDataSize = 0;
		this.XorKey = 0;
	}
	
	public int getDataSize() {
		return nIOCtrlDataSize;
	}
	
	public int getIOCtrlType() {
		return nIOCtrlType;
	}
	
	public byte getXorKey() {
		return XorKey;
	}
	
	public void setData(byte[] head, int offset) {
		if (head == null || head.length < offset + LEN_HEAD) {
			reset();
			return;
		}
		
		// Both 16-bit values are little-endian: bytes 0x34, 0x12 give 0x1234, and masking stops
		// sign extension.
		this.nIOCtrlType = (int) ((head[offset+1] & 0x000000FF) << 8 
				                | (head[offset+0] & 0x000000FF));
        this.nIOCtrlDataSize = (int) ((head[offset+3] & 0x000000FF) << 8 
				                    | (head[offset+2] & 0x000000FF));
        this.XorKey = head[offset+4];
	}
}
