/*
 * Parses a play-record response into a command and a result, read as ints at offset and offset+4.
 */
package com.p2p.pppp_api;

import net.cytania.smarthome.ByteUtils;

public class Ex_IOCTRLPlayRecordResp {
	public static final int LEN_HEAD = 12;
	
	int cmd = -1;
	int result = 0;
	
	public Ex_IOCTRLPlayRecordResp() {
		
	}
	
	public Ex_IOCTRLPlayRecordResp(byte[] r, int offset) {
		this.setData(r, offset);
	}

	private void reset() {
		this.cmd = -1;
		this.result = 0;
	}
	
	public int getCmd() {
		return cmd;
	}
	
	public int getResult() {
		return result;
	}
	
	public void setData(byte[] pData, int offset) {
		// Counts only the bytes after offset: 20 bytes with offset 10 leave 10, so cmd resets to
		// -1 and result to 0.
		if (pData == null || pData.length - offset < LEN_HEAD) {
			reset();
			return;
		}
		
		cmd = ByteUtils.readIntAt(pData, offset);
		result = ByteUtils.readIntAt(pData, offset + 4);
	}
}
