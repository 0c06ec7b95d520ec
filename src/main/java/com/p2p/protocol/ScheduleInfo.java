package com.p2p.protocol;

/** The gateway's schedule state: room temperature, schedule type and status (-1 or 0: none). */
public class ScheduleInfo {
	public int temperature = 0;
	public int type = 0;
	public int status = -1;
}
