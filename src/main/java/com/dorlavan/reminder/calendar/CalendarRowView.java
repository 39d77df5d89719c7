package com.dorlavan.reminder.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * One row of the month grid: seven equal columns. A tapped day cell hands its CalendarDay tag to
 * the month's listener.
 */
public class CalendarRowView extends LinearLayout implements View.OnClickListener {
    private MonthView.MonthListener listener;

    public CalendarRowView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public CalendarRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        LayoutParams lp = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        super.addView(child, index, lp);
        if (child instanceof CalendarCellView) {
            child.setOnClickListener(this);
        }
    }

    public void setListener(MonthView.MonthListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (listener != null && v.getTag() instanceof CalendarDay) {
            listener.onDayClicked((CalendarDay) v.getTag());
        }
    }
}
