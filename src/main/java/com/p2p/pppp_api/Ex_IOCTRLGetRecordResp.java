/*
 * Decodes a record-type reply by taking the type from the second byte after offset.
 */
package com.p2p.pppp_api;

public class Ex_IOCTRLGetRecordResp {
	public static final int LEN_HEAD = 8;

	short recordType = 0;

	private void reset() {
		this.recordType = 0;
	}
	
	public int getRecordType() {
		// A value outside 0 to 3 is replaced by 0 and stored back.
		if (recordType < 0 || recordType > 3) {
			recordType = 0;
		}
		
		return recordType;
	}
	
	public void setData(byte[] pData, int offset) {
		if (pData == null || pData.length < LEN_HEAD) {
			reset();
			return;
		}
		
		this.recordType = (short) (pData[offset+1] & 0x00FF);
	}
}
