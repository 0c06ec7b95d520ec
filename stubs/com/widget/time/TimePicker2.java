/*
 * Stand-in for the time picker widget (com.widget.time.TimePicker2): fills
 * the ViewGroup it is given (the caller's inflated R.layout.timepicker) with
 * framework NumberPickers, each followed by its label.
 * Type 3 picks hour and minute and getTime() gives "HH:mm"; any other type
 * picks the date too and getTime() gives "yyyy-MM-dd HH:mm". setDateTime
 * takes the month from 0 as Calendar does; getTime and getMonth give it from 1.
 * The one-wheel pickers (initNumberPicker, initLabelPicker, and initTime for
 * 0 to 3600 seconds) take and give the wheel's index: the value less the
 * minimum.
 * screenHeight is kept for callers; the framework wheels size themselves.
 */
package com.widget.time;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Calendar;

public class TimePicker2 {
	public int screenHeight;

	private final ViewGroup group;
	private final int type;
	private final String[] labels;
	private NumberPicker year, month, day, hour, minute;
	private NumberPicker wheel;

	public TimePicker2(View view) {
		this(view, 0, null);
	}

	public TimePicker2(View view, int type, String[] labels) {
		this.group = (ViewGroup) view;
		this.type = type;
		this.labels = labels;
		if (group instanceof LinearLayout)
			((LinearLayout) group).setOrientation(LinearLayout.HORIZONTAL);
	}

	public void setDateTime(int y, int m, int d, int h, int min) {
		group.removeAllViews();
		if (type != 3) {
			year = addWheel(Math.min(y, 1970), Math.max(y, 2100), y, label(0));
			month = addWheel(1, 12, m + 1, label(1));
			day = addWheel(1, 31, d, label(2));
			NumberPicker.OnValueChangeListener fitDays = new NumberPicker.OnValueChangeListener() {
				@Override
				public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
					fitDays();
				}
			};
			year.setOnValueChangedListener(fitDays);
			month.setOnValueChangedListener(fitDays);
			fitDays();
		}
		hour = addWheel(0, 23, h, label(3));
		minute = addWheel(0, 59, min, label(4));
	}

	public String getTime() {
		if (type == 3)
			return String.format("%02d:%02d", getHour(), getMinute());
		return String.format("%04d-%02d-%02d %02d:%02d", getYear(), getMonth(), getDay(), getHour(), getMinute());
	}

	public int getYear() {
		return year.getValue();
	}

	public int getMonth() {
		return month.getValue();
	}

	public int getDay() {
		return day.getValue();
	}

	public int getHour() {
		return hour.getValue();
	}

	public int getMinute() {
		return minute.getValue();
	}

	public void initNumberPicker(int index, String unit, int min, int max) {
		group.removeAllViews();
		wheel = addWheel(0, max - min, index, unit);
		String[] shown = new String[max - min + 1];
		for (int i = 0; i < shown.length; i++)
			shown[i] = Integer.toString(min + i);
		wheel.setDisplayedValues(shown);
	}

	public void initLabelPicker(int index, String unit, String[] items, int count) {
		group.removeAllViews();
		wheel = addWheel(0, count - 1, index, unit);
		String[] shown = new String[count];
		System.arraycopy(items, 0, shown, 0, count);
		wheel.setDisplayedValues(shown);
	}

	public void initTime(int seconds, String label) {
		group.removeAllViews();
		wheel = addWheel(0, Math.max(seconds, 3600), seconds, label);
	}

	public int getSelectedValue() {
		return wheel.getValue();
	}

	private void fitDays() {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year.getValue(), month.getValue() - 1, 1);
		day.setMaxValue(c.getActualMaximum(Calendar.DAY_OF_MONTH));
	}

	private String label(int i) {
		return labels != null && i < labels.length ? labels[i] : null;
	}

	private NumberPicker addWheel(int min, int max, int value, String label) {
		NumberPicker picker = new NumberPicker(group.getContext());
		picker.setMinValue(min);
		picker.setMaxValue(max);
		picker.setValue(Math.max(min, Math.min(max, value)));
		picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		group.addView(picker);
		if (label != null) {
			TextView text = new TextView(group.getContext());
			text.setText(label);
			group.addView(text);
		}
		return picker;
	}
}
