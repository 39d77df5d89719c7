// Stand-in for AigeStudio's WheelPicker library (not served by any registry): one wheel of the
// times of a day, "HH:mm", one item a minute, or one every five minutes with multiplicity on.
package com.aigestudio.wheelpicker.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.aigestudio.wheelpicker.WheelPicker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WheelTimePicker extends WheelPicker {
    private int step = 1;

    public WheelTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCyclic(true);
        updateTimes();
    }

    private void updateTimes() {
        List<String> times = new ArrayList<>();
        for (int m = 0; m < 24 * 60; m += step) {
            times.add(String.format(Locale.getDefault(), "%02d:%02d", m / 60, m % 60));
        }
        setData(times);
    }

    private int minuteOfDay() {
        return getCurrentItemPosition() * step;
    }

    private void selectMinuteOfDay(int minuteOfDay, boolean animated) {
        setSelectedItemPosition(minuteOfDay / step, animated);
    }

    /** Sets the hour and keeps the minutes. */
    public void setHour(int hour, boolean animated) {
        selectMinuteOfDay(hour * 60 + minuteOfDay() % 60, animated);
    }

    /** Sets the minutes and keeps the hour; with multiplicity they round down to five. */
    public void setMinutes(int minutes) {
        selectMinuteOfDay(getHoursOfDay() * 60 + minutes, false);
    }

    public int getHoursOfDay() {
        return minuteOfDay() / 60;
    }

    public int getMinutes() {
        return minuteOfDay() % 60;
    }

    public void setMultiplicity(boolean fiveMinutes) {
        int minuteOfDay = minuteOfDay();
        step = fiveMinutes ? 5 : 1;
        updateTimes();
        selectMinuteOfDay(minuteOfDay, false);
    }
}
