// Stand-in for AigeStudio's WheelPicker library (not served by any registry): a wheel of the years
// from yearStart to yearEnd.
package com.aigestudio.wheelpicker.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.aigestudio.wheelpicker.WheelPicker;

import java.util.ArrayList;
import java.util.List;

public class WheelYearPicker extends WheelPicker {
    private int yearStart = 1900, yearEnd = 2100;

    public WheelYearPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateYears();
    }

    private void updateYears() {
        List<String> years = new ArrayList<>();
        for (int y = yearStart; y <= yearEnd; y++) years.add(String.valueOf(y));
        setData(years);
    }

    public void setYearStart(int start) {
        yearStart = start;
        updateYears();
    }

    public void setYearEnd(int end) {
        yearEnd = end;
        updateYears();
    }

    public void setSelectedYear(int year) {
        setSelectedItemPosition(year - yearStart, false);
    }

    public int getCurrentYear() {
        return yearStart + getCurrentItemPosition();
    }
}
