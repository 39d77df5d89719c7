package com.dorlavan.reminder;

/**
 * Styleables read by index: EditTextMicLayout (0 micActive) and CalendarViewPager
 * (0 calDayBackground, 1 calDayTextColor, 2 calTitleTextColor, 3 calWeekTextColor).
 */
public final class EditMicAttrs {
    private EditMicAttrs() {
    }

    public static final int[] TextEditMicLayoutAttrs = R.styleable.TextEditMicLayoutAttrs;
    public static final int[] Calendar = R.styleable.Calendar;
}
