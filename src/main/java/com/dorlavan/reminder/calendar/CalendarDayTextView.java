/*
 * A TextView for one calendar day that turns five boolean flags into custom drawable states, so
 * state-list drawables and colours can style a cell as selectable, clicked, weekend, current-month
 * or today. Each setter stores its flag, and all but setWeekend call refreshDrawableState, which
 * makes the framework call onCreateDrawableState to rebuild the state array from the flags.
 */
package com.dorlavan.reminder.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dorlavan.reminder.R;

public class CalendarDayTextView extends TextView {

    private boolean selectable = false;
    private boolean currentMonth = false;
    private boolean today = false;
    private boolean weekend = false;
    private boolean clicked = false;

    public CalendarDayTextView(Context context) {
        super(context);
    }

    public CalendarDayTextView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public CalendarDayTextView(Context context, AttributeSet attr, int defStyle){
        super(context, attr, defStyle);
    }


    private static final int[] SELECTABLE_STATE = {
            R.attr.state_selectable
    };

    private static final int[] CURRENT_MONTH_STATE = {
            R.attr.state_current_month
    };

    private static final int[] WEEKEND_STATE = {
            R.attr.state_weekend
    };

    private static final int[] TODAY_STATE = {
            R.attr.state_today
    };

    private static final int[] CLICKED_STATE = {
            R.attr.state_clicked
    };


    @Override protected int[] onCreateDrawableState(int extraSpace) {
        // Asks for 4 extra slots beyond the caller's: at most four custom states are merged at
        // once, because weekend is added only when clicked is false.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 4);
        if (this.selectable) {
            mergeDrawableStates(drawableState, SELECTABLE_STATE);
        }

        if (this.clicked) {
            mergeDrawableStates(drawableState, CLICKED_STATE);
        }

        // A clicked weekend day matches the clicked styling rather than the weekend styling.
        if (!this.clicked && this.weekend) {
            mergeDrawableStates(drawableState, WEEKEND_STATE);
        }

        if (this.currentMonth) {
            mergeDrawableStates(drawableState, CURRENT_MONTH_STATE);
        }

        if (this.today) {
            mergeDrawableStates(drawableState, TODAY_STATE);
        }
        return drawableState;
    }

    public void setClicked(boolean clicked) {
        this.clicked = clicked;
        refreshDrawableState();
    }

    public void setCurrentMonth(boolean currentMonth) {
        this.currentMonth = currentMonth;
        refreshDrawableState();
    }

    public void setSelectable(boolean selectable){
        this.selectable = selectable;
        refreshDrawableState();
    }

    public void setToday(boolean today) {
        this.today = today;
        refreshDrawableState();
    }

    /**
     * Does not refresh the drawable state, so the new value takes effect at the next refresh
     * triggered by another setter.
     */
    public void setWeekend(boolean weekend){
        this.weekend = weekend;
    }
}
