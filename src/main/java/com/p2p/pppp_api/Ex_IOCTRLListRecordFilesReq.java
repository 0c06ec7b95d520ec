/*
 * Builds a 24-byte record-search request: the camera index as a 4-byte int at 0, then a start and
 * an end date-time at 8 and 16, each encoded by Ex_DayTime_t.parseContent with the second set to
 * 0. parseConent converts given epoch milliseconds on a GMT calendar, while parseConent1 takes
 * both ends from the current local time; both log the range before encoding.
 */
package com.p2p.pppp_api;

import java.util.Calendar;
import java.util.TimeZone;

import net.cytania.smarthome.ByteUtils;

	public class Ex_IOCTRLListRecordFilesReq {
		public static final int LEN_HEAD = 24;
		
		int channel = 0;
		byte[] startUTCTime = new byte[8];
		byte[] endUTCTime = new byte[8];
		
		private int[] m_arrHourSpan = new int[]{
		        1,
		        6,
		        12,
		        24,
		        24 * 7,
		        24 * 30,
		};
	    
	    /**
	     * Both calendars hold the current time in the default zone, so start and end fall in the
	     * same minute; the printed month adds 1 because Calendar months start at 0.
	     */
	    public static byte[] parseConent1(int camIndex, int arrindex)    
	    {
	    	Calendar starttime = Calendar.getInstance(); 
	    	Calendar endtime = Calendar.getInstance(); 
	    	
	    	System.out.println("search camIndex=" + camIndex + " from " + starttime.get(Calendar.YEAR)
				+ "/" + (starttime.get(Calendar.MONTH) + 1)
				+ "/" + (starttime.get(Calendar.DAY_OF_MONTH))
		        + " " + (starttime.get(Calendar.HOUR_OF_DAY)) + ":" + (starttime.get(Calendar.MINUTE))
		        + ":" + (starttime.get(Calendar.SECOND)) );
	    	System.out.println("       to   " + endtime.get(Calendar.YEAR)
	    		+ "/" + (endtime.get(Calendar.MONTH) + 1)
	    		+ "/" + (endtime.get(Calendar.DAY_OF_MONTH))
	            + " " + (endtime.get(Calendar.HOUR_OF_DAY)) + ":" + (endtime.get(Calendar.MINUTE))
	            + ":" + (endtime.get(Calendar.SECOND)) );
	    	
			// Bytes 4 to 7 stay zero from the new array, and the weekday is Calendar's 1 for
			// Sunday through 7 for Saturday.
			byte[] response = new byte[LEN_HEAD];
			System.arraycopy(ByteUtils.intToBytes(camIndex), 0, response, 0, 4);
			System.arraycopy(Ex_DayTime_t.parseContent(
						starttime.get(Calendar.YEAR),
						starttime.get(Calendar.MONTH) + 1,
						starttime.get(Calendar.DAY_OF_MONTH),
						starttime.get(Calendar.DAY_OF_WEEK),
						starttime.get(Calendar.HOUR_OF_DAY),
						starttime.get(Calendar.MINUTE),
						0), 0, response, 8, 8);
			System.arraycopy(Ex_DayTime_t.parseContent(
						endtime.get(Calendar.YEAR),
						endtime.get(Calendar.MONTH) + 1,
						endtime.get(Calendar.DAY_OF_MONTH),
						endtime.get(Calendar.DAY_OF_WEEK),
						endtime.get(Calendar.HOUR_OF_DAY),
						endtime.get(Calendar.MINUTE),
						0), 0, response, 16, 8); 
			return response;  
	    }

	    /**
	     * start and end are epoch milliseconds read as UTC; for example, start 0 encodes year
	     * 1970, month 1, day 1, weekday 5 (Thursday) at 00:00, and start 90000 encodes 00:01
	     * because the 30 seconds are dropped.
	     */
	    public static byte[] parseConent(
	    	int camIndex,
	        long start,
	        long end)    
	    {
	    	Calendar starttime = Calendar.getInstance(TimeZone.getTimeZone("gmt")); 
	    	Calendar endtime = Calendar.getInstance(TimeZone.getTimeZone("gmt")); 
	    	
	    	starttime.setTimeInMillis(start);
	    	endtime.setTimeInMillis(end);
	    	
	    	// Prints the range to standard output with a 1-based month, matching what is encoded.
	    	System.out.println("search camIndex=" + camIndex + " from " + starttime.get(Calendar.YEAR)
				+ "/" + (starttime.get(Calendar.MONTH) + 1)
				+ "/" + (starttime.get(Calendar.DAY_OF_MONTH))
		        + " " + (starttime.get(Calendar.HOUR_OF_DAY)) + ":" + (starttime.get(Calendar.MINUTE))
		        + ":" + (starttime.get(Calendar.SECOND)) );
	    	System.out.println("       to   " + endtime.get(Calendar.YEAR)
	    		+ "/" + (endtime.get(Calendar.MONTH) + 1)
	    		+ "/" + (endtime.get(Calendar.DAY_OF_MONTH))
	            + " " + (endtime.get(Calendar.HOUR_OF_DAY)) + ":" + (endtime.get(Calendar.MINUTE))
	            + ":" + (endtime.get(Calendar.SECOND)) );
	    	
			byte[] response = new byte[LEN_HEAD];
			System.arraycopy(ByteUtils.intToBytes(camIndex), 0, response, 0, 4);
			// Start fills bytes 8 to 15 and end fills 16 to 23; the month is made 1-based by
			// adding 1 to Calendar's zero-based value.
			System.arraycopy(Ex_DayTime_t.parseContent(
						starttime.get(Calendar.YEAR),
						starttime.get(Calendar.MONTH) + 1,
						starttime.get(Calendar.DAY_OF_MONTH),
						starttime.get(Calendar.DAY_OF_WEEK),
						starttime.get(Calendar.HOUR_OF_DAY),
						starttime.get(Calendar.MINUTE),
						0), 0, response, 8, 8);
			System.arraycopy(Ex_DayTime_t.parseContent(
						endtime.get(Calendar.YEAR),
						endtime.get(Calendar.MONTH) + 1,
						endtime.get(Calendar.DAY_OF_MONTH),
						endtime.get(Calendar.DAY_OF_WEEK),
						endtime.get(Calendar.HOUR_OF_DAY),
						endtime.get(Calendar.MINUTE),
						0), 0, response, 16, 8);
			return response;  	
	    } 
}
