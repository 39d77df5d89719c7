/*
 * An alert dialog with three wheels (days 0–364, hours 0–23, minutes 0–59) that converts between a
 * total minute count and wheel positions. setMinutes splits a minute count into the three wheels
 * through a GMT calendar counted from the epoch. Pressing OK reads each selected label, keeps only
 * its digits, and reports the summed minutes to the listener. If no listener is set when OK is
 * pressed, nothing is reported.
 */
package com.dorlavan.reminder.smallclass;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;

import app.common.ViewUtil;

import com.aigestudio.wheelpicker.WheelPicker;
import com.dorlavan.reminder.R;
import com.dorlavan.reminder.old.ThemePreferenceOld;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class IntervalPickerDialog
        extends AlertDialog
        implements DialogInterface.OnClickListener {
    private WheelPicker hourPicker;
    private WheelPicker dayPicker;
    private WheelPicker minutePicker;
    private OnIntervalSetListener listener;

    public IntervalPickerDialog(Context context) {
        super(context, -1);
        setTitle(R.string.choose);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (OnClickListener) null);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.interval_date_picker, null);
        dayPicker = view.findViewById(R.id.wheel_days);
        hourPicker = view.findViewById(R.id.wheel_hours);
        minutePicker = view.findViewById(R.id.wheel_minutes);

        int accentColor = ThemePreferenceOld.getAccentColor(context);
        dayPicker.setSelectedItemTextColor(accentColor);
        hourPicker.setSelectedItemTextColor(accentColor);
        minutePicker.setSelectedItemTextColor(accentColor);

        // Unselected items are black on the light theme and white otherwise, while the selected
        // item uses the accent color.
        int textColor = ThemePreferenceOld.isLightTheme(context) ? Color.BLACK : Color.WHITE;
        dayPicker.setItemTextColor(textColor);
        hourPicker.setItemTextColor(textColor);
        minutePicker.setItemTextColor(textColor);

        view.setPadding(0, ViewUtil.dpToPx(10), 0, 0);

        // Each label is the number followed by a short unit string. onClick recovers the number by
        // deleting every non-digit, so the unit strings must contain no digits. The list index
        // equals the number on the label, which lets setMinutes select an item by value.
        List<String> list = new ArrayList<>();
        for (int i = 0; i < 365; i++) {
            list.add(String.valueOf(i) + " " + context.getString(R.string.short_day_short));
        }
        dayPicker.setData(list);

        list = new ArrayList<>();
        for (int i = 0; i < 24; i++) {
            list.add(String.valueOf(i) + " " + context.getString(R.string.short_hour));
        }
        hourPicker.setData(list);

        list = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            list.add(String.valueOf(i) + " " + context.getString(R.string.short_minute));
        }
        minutePicker.setData(list);
        setView(view);
    }

    /**
     * Counting from the epoch in GMT makes the calendar fields read as elapsed time. For example,
     * 1500 minutes gives 2 January 01:00, which is day-of-year 2, hour 1, minute 0.
     */
    public static Calendar calendarFromMinutes(int mins) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("GMT"));
        cal.setTimeInMillis(0);
        cal.add(Calendar.MINUTE, mins);
        return cal;
    }

    public void setMinutes(int mins) {
        // Zero leaves every wheel at its current position.
        if (mins == 0) return;
        Calendar cal = calendarFromMinutes(mins);
        // DAY_OF_YEAR starts at 1, so 1 is subtracted to match the 0-based day wheel. The year
        // field is not read, so the day wheel's 0–364 range covers the mapped values.
        dayPicker.setSelectedItemPosition(cal.get(Calendar.DAY_OF_YEAR) - 1, false);
        hourPicker.setSelectedItemPosition(cal.get(Calendar.HOUR_OF_DAY), false);
        minutePicker.setSelectedItemPosition(cal.get(Calendar.MINUTE), false);
    }

    public void setOnIntervalSetListener(OnIntervalSetListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (listener != null) {
            String days = (String) dayPicker.getSelectedItem();
            String hours = (String) hourPicker.getSelectedItem();
            String mins = (String) minutePicker.getSelectedItem();

            // Example: "2 d", "3 h" and "15 m" give 2*24*60 + 3*60 + 15 = 3075 minutes.
            int total = 0;
            total += Integer.parseInt(days.replaceAll("\\D+","")) * 24 * 60;
            total += Integer.parseInt(hours.replaceAll("\\D+","")) * 60;
            total += Integer.parseInt(mins.replaceAll("\\D+",""));
            listener.onIntervalSet(total);
        }
    }

    /**
     * The callback receives the total interval in minutes.
     */
    public interface OnIntervalSetListener {
        void onIntervalSet(int mins);
    }
}
