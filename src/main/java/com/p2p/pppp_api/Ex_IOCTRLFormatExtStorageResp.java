/*
 * Decodes a storage-format reply into a storage index and a one-byte result code that is matched
 * against the RESULT constants; setData fills both fields, and the getters read them.
 */
package com.p2p.pppp_api;

public class Ex_IOCTRLFormatExtStorageResp {
	public static final int LEN_HEAD = 8;
	
	public static final byte RESULT_SUCC              = 0x00;
    public static final byte RESULT_NO_SDCARD         = 0x01;     
    public static final byte RESULT_SDCARD_READ_ONLY  = 0x02;       
    public static final byte RESULT_HARDWARE_ERR      = 0x03;       
    public static final byte RESULT_FAIL              = 0x04;    
    public static final byte RESULT_NO_SUPPORT        = (byte)0xFF;
    
    short storage = 0;
    byte result = RESULT_FAIL;
    
	public int getResult() {
		// Masking turns RESULT_NO_SUPPORT (byte -1) into 255, so compare against the constant
		// masked with 0xFF.
		return result & 0x000000FF;
	}
	
	public short getStorageIndex() {
		return storage;
	}
	
	public void setData(byte[] pData, int offset) {
		if (pData != null && pData.length >= LEN_HEAD) {
			storage = (short) (pData[offset] & 0x00FF);
			result = pData[offset+1];
		} else {
			storage = 0;
			result = Ex_IOCTRLFormatExtStorageResp.RESULT_FAIL;
		}
	}
}
