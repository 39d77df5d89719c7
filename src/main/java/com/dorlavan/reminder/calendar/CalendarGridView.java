package com.dorlavan.reminder.calendar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The month grid: child 0 is the weekday header row of seven TextViews, children 1.. are week rows
 * of seven CalendarCellViews. The colours and the day background are kept and given to rows made
 * later.
 */
public class CalendarGridView extends LinearLayout {
    private int dayBackgroundResId;
    private ColorStateList dayTextColor;
    private int weekTextColor;

    public CalendarGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        CalendarRowView header = new CalendarRowView(context);
        for (int i = 0; i < 7; i++) {
            TextView label = new TextView(context);
            label.setGravity(Gravity.CENTER);
            header.addView(label);
        }
        addView(header);
    }

    /** Shows numRows week rows below the header, adding or removing rows as needed. */
    public void setNumRows(int numRows) {
        while (getChildCount() - 1 < numRows) {
            CalendarRowView row = new CalendarRowView(getContext());
            for (int d = 0; d < 7; d++) {
                CalendarCellView cell = new CalendarCellView(getContext());
                cell.getTextView().setGravity(Gravity.CENTER);
                applyDayStyle(cell);
                row.addView(cell);
            }
            addView(row);
        }
        while (getChildCount() - 1 > numRows) {
            removeViewAt(getChildCount() - 1);
        }
    }

    private void applyDayStyle(CalendarCellView cell) {
        if (dayBackgroundResId != 0) {
            cell.getTextView().setBackgroundResource(dayBackgroundResId);
        }
        if (dayTextColor != null) {
            cell.getTextView().setTextColor(dayTextColor);
        }
    }

    private void applyToCells() {
        for (int r = 1; r < getChildCount(); r++) {
            CalendarRowView row = (CalendarRowView) getChildAt(r);
            for (int d = 0; d < row.getChildCount(); d++) {
                applyDayStyle((CalendarCellView) row.getChildAt(d));
            }
        }
    }

    public void setDayBackground(int resId) {
        dayBackgroundResId = resId;
        applyToCells();
    }

    public void setDayTextColor(int resId) {
        dayTextColor = getResources().getColorStateList(resId, getContext().getTheme());
        applyToCells();
    }

    public void setDividerColor(int color) {
        setBackgroundColor(color);
    }

    public void setWeekTextColor(int color) {
        weekTextColor = color;
        CalendarRowView header = (CalendarRowView) getChildAt(0);
        for (int i = 0; i < header.getChildCount(); i++) {
            ((TextView) header.getChildAt(i)).setTextColor(weekTextColor);
        }
    }
}
