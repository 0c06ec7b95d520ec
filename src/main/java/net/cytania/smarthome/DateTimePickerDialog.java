/*
 * Alert dialog for picking a date and a time, using a DatePicker and a TimePicker inflated from
 * one layout and preset to ten minutes after a given date. Both pickers report each change back to
 * the dialog, which caches the five fields and rewrites the title as a medium date with a short
 * time. Pressing OK sends the pickers' current values to the listener. The same picker values are
 * written to, and read back from, the instance-state bundle.
 */
package net.cytania.smarthome;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateTimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener,
        DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener {
    private final DatePicker datePicker;
    private final TimePicker timePicker;
    private final OnDateTimeSetListener listener;
    private final Calendar calendar;
    private final DateFormat dateFormat;
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;

    /**
     * The callback used to indicate the user is done filling in the date and
     * time.
     */
    public interface OnDateTimeSetListener {

        /**
         * @param datePicker
         *            The date picker associated with this listener.
         * @param timePicker
         *            The time picker associated with this listener.
         * @param year
         *            The year that was set.
         * @param monthOfYear
         *            The month that was set (0-11).
         * @param dayOfMonth
         *            The day of the month that was set.
         * @param hourOfDay
         *            The hour that was set.
         * @param minute
         *            The minute that was set.
         */
        void onDateTimeSet(DatePicker datePicker,TimePicker timePicker, int year, int monthOfYear, int dayOfMonth,
                           int hourOfDay, int minute);
    }

    public DateTimePickerDialog(Context context,    OnDateTimeSetListener callBack,Date initialDate,   boolean is24HourView) {
        super(context);
        listener = callBack;
        // This local calendar shadows the field and only derives the start values; the field is
        // kept for formatting titles.
        GregorianCalendar   calendar=new GregorianCalendar();
        calendar.setTime(initialDate);

        // Adding ten minutes carries into the larger fields, so 23:55 on 31 December becomes 00:05
        // on 1 January of the next year.
        calendar.add(Calendar.MINUTE,10 );
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
        dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        this.calendar = Calendar.getInstance();
        // This call must come after dateFormat and this.calendar are assigned, because updateTitle
        // uses both.
        updateTitle(year,month,day, hour, minute);
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
        // With a null listener, Cancel only dismisses the dialog and makes no callback.
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel),
                (OnClickListener) null);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.datetimepicker, null);
        setView(view);
        datePicker = (DatePicker) view.findViewById(R.id.date_picker);
        // Besides setting the date, init registers this dialog to receive onDateChanged.
        datePicker.init(year, month, day, this);
        timePicker = (TimePicker) view.findViewById(R.id.time_picker);
        timePicker.setIs24HourView(is24HourView);
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
        timePicker.setOnTimeChangedListener(this);
    }

    /**
     * One Calendar is reused, so only these five fields are overwritten; leftover seconds don't
     * show because the short time style omits them.
     */
    private void updateTitle(int year, int month,int day,int hour,int minute) {
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        setTitle(dateFormat.format(calendar.getTime()));
    }

    public void onClick(DialogInterface dialog, int which) {
        if (listener != null) {
            // Clearing focus makes a picker that is being edited by keyboard commit its text
            // before the getters are read.
            datePicker.clearFocus();
            // Values are read from the pickers rather than from the cached fields; the month is
            // 0-11.
            listener.onDateTimeSet(datePicker,timePicker,datePicker.getYear(), datePicker.getMonth(), datePicker
                    .getDayOfMonth(),timePicker.getCurrentHour(),timePicker.getCurrentMinute());
        }
    }
    /**
     * The cached hour and minute are kept, so the title shows the new date with the current time.
     */
    public void onDateChanged(DatePicker view, int year, int monthOfYear,   int dayOfMonth) {
        this.year = year;
        this.month = monthOfYear;
        this.day = dayOfMonth;
        updateTitle(this.year,this.month,this.day,this.hour,this.minute);
    }
    /**
     * Reads the same five keys that onSaveInstanceState writes and applies them to the pickers and
     * the title; init registers this dialog as the date listener again.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        int year = savedInstanceState.getInt("year");
        int month = savedInstanceState.getInt("month");
        int day = savedInstanceState.getInt("day");
        int hourOfDay=savedInstanceState.getInt("hourOfDay");
        int minute=savedInstanceState.getInt("minute");
        datePicker.init(year, month, day, this);
        timePicker.setCurrentHour(hourOfDay);
        timePicker.setCurrentMinute(minute);
        updateTitle(year,month,day,hourOfDay,minute);
    }

    /**
     * Saves the picker values, not the cached fields, so any edit shown on screen survives a
     * restore.
     */
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        state.putInt("year", datePicker.getYear());
        state.putInt("month", datePicker.getMonth());
        state.putInt("day", datePicker.getDayOfMonth());
        state.putInt("hourOfDay",timePicker.getCurrentHour());
        state.putInt("minute",timePicker.getCurrentMinute());
        return state;
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        // The time is cached so that later date changes keep it in the title.
        this.hour = hourOfDay;
        this.minute = minute;
        updateTitle( this.year,this.month,this.day,hourOfDay, minute);
    }
}
