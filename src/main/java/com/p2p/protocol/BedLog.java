package com.p2p.protocol;

/**
 * The last action of a heated bed: when (UTC seconds), what (0 mode, 1 set
 * temperature, 2/3 scene on/off, 4 bug killing done), the value set and its detail.
 */
public class BedLog {
	public int time = 0;
	public int action = 0;
	public int value = 0;
	private String detail = "";

	public String getDetail() {
		return detail;
	}
}
