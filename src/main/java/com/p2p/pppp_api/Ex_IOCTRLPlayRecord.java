/*
 * Encodes a 24-byte playback command with the camera index at 0, the command at 4 and a GMT
 * date-time at 12, and offers a hex dump helper for logging byte arrays.
 */
package com.p2p.pppp_api;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import net.cytania.smarthome.ByteUtils;

public class Ex_IOCTRLPlayRecord {
	private static final String HEXES = "0123456789ABCDEF";
	public static final int LEN_HEAD = 24;
	
	int camIndex = 0;
	int playbackCmd = 0;
	int playbackPara = 0;
	byte[] stUTCTime = new byte[8];
    
	/**
	 * Writes each byte as two uppercase hex digits and a space, stopping after len bytes: {0x0A,
	 * 0xFF} with len 1 gives "0A ". A len of 0 or less still prints the first byte because the
	 * count is checked after appending, and an empty array gives "".
	 */
	public static String getHex(byte[] raw, final int len) {  
		if (raw == null) {  
			return null;  
		}  
		final StringBuilder hex = new StringBuilder(2 * raw.length);
		int cnt = 0;
		for (final byte b : raw) {
			hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F))).append(" ");
			if (++cnt >= len) {
				break;
			}
		}
		return hex.toString();
	}  
	
    public static byte[] parseConent(int camIndex, int cmd, long value)    
    {
    	Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("gmt")); 
    	calendar.setTimeInMillis(value);
    	
		// Bytes 8 to 11 and 20 to 23 stay zero; unlike the search request, the seconds are kept
		// here.
		byte[] response = new byte[24];
		Arrays.fill(response, (byte)0);
		System.arraycopy(ByteUtils.intToBytes(camIndex), 0, response, 0, 4);
		System.arraycopy(ByteUtils.intToBytes(cmd), 0, response, 4, 4);
		System.arraycopy(Ex_DayTime_t.parseContent(
					calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH) + 1,
					calendar.get(Calendar.DAY_OF_MONTH),
					calendar.get(Calendar.DAY_OF_WEEK),
					calendar.get(Calendar.HOUR_OF_DAY),
					calendar.get(Calendar.MINUTE),
					calendar.get(Calendar.SECOND)), 0, response, 12, 8); 
		
		return response;  
    }
}
