/*
 * Stand-in for the time picker widget's screen helper
 * (com.widget.time.TimePickerConfig): reads the screen height that callers
 * hand to TimePicker2.screenHeight.
 */
package com.widget.time;

import android.content.Context;

public class TimePickerConfig {
	private final Context context;

	public TimePickerConfig(Context context) {
		this.context = context;
	}

	public int getScreenHeight() {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
}
