/*
 * Converts between an 8-byte date-time record (2-byte year, then month, day, weekday, hour, minute
 * and second, one byte each) and Java values: the constructor decodes a record, parseContent
 * encodes one, and getTimeInMillis reads the decoded fields on a GMT calendar.
 */
package com.p2p.pppp_api;

import java.util.Calendar;
import java.util.TimeZone;

import net.cytania.smarthome.ByteUtils;

public class Ex_DayTime_t {

	public short year;
	public byte month;
	public byte day;
	public byte wday;
	public byte hour;
	public byte minute;
	public byte second;

	/**
	 * Needs at least 8 bytes, since bytes 2 to 7 are read directly.
	 */
	public Ex_DayTime_t(byte[] response) {
		year = ByteUtils.readShortAt(response, 0);
		month = response[2];
		day = response[3];
		wday = response[4];
		hour = response[5];
		minute = response[6];
		second = response[7];
	}


	public static byte[] parseContent(int year_destination, int month_destination, int day_destination,
			int wday_destination, int hour_destination, int minute_destination, int second_destination) {
		// Each cast keeps only the low byte, so a value above 127 is stored as a negative byte and
		// 300 becomes 44.
		byte[] response = new byte[8];
		System.arraycopy(ByteUtils.shortToBytes((short)year_destination), 0, response, 0, 2);
		response[2] = (byte)(month_destination);
		response[3] = (byte)day_destination;
		response[4] = (byte)wday_destination;
		response[5] = (byte)hour_destination;
		response[6] = (byte)minute_destination;
		response[7] = (byte)second_destination;
		return response;
	}
	
	public long getTimeInMillis() {
		
    	Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("gmt")); 
  
    	calendar.set(year, month, day, hour, minute, second);
    	
    	return calendar.getTimeInMillis();
	}
}
