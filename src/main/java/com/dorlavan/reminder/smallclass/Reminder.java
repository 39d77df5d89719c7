/*
 * Holds one reminder's data in public fields, plus a private calendar for its next occurrence, and
 * computes its schedule and display text. ringTime is set to nextTime, snoozeTime or advanceTime,
 * and getState compares them to tell which of these is pending. advanceCalendar steps a calendar
 * by the repeat rule, and snoozing moves ringTime and saves the record through ReminderDatabase.
 * The inner Repeat keeps a type string and an interval whose meaning depends on the type: a
 * weekday mask for "every_daysofweek" and minutes for "other".
 */
package com.dorlavan.reminder.smallclass;

import android.content.Context;
import android.text.format.DateUtils;

import app.common.MessageUtil;
import app.common.RelativeDateFormatter;

import com.dorlavan.reminder.R;
import com.dorlavan.reminder.ReminderDatabase;
import com.dorlavan.reminder.edit.WeekdayMask;
import com.dorlavan.reminder.eventrecyclerview.EventViewHolder;
import com.dorlavan.reminder.old.TimeFormatHelper;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class Reminder
        implements Cloneable, Serializable {
    public String title;
    public String contactInfo;
    public String iconFile;
    public boolean flagged = false;

    /**
     * Stays -1 unless set, for example from the row _id when ReminderList loads the reminder.
     */
    public long reminderId = -1;
    /**
     * All the times here are epoch milliseconds, as getRingTime shows. updateAdvanceTime stores 0
     * when no advance alert applies.
     */
    public long ringTime = 0;
    public long advanceTime = 0;
    public long snoozeTime = 0;
    public long birthday = 0;
    /**
     * How many minutes before nextTime the advance alert rings.
     */
    public int advanceValue = 0;
    public boolean active = true;

    /**
     * Copied on every set and get, so callers can never change this calendar through a reference
     * they hold.
     */
    private Calendar nextTime = Calendar.getInstance();
    public Repeat repeat = new Repeat();

    public enum ReminderState {
        stNone,
        stAdvance,
        stSnooze,
        stNext
    }

    /**
     * The default type "repeat_one" means a single occurrence that does not repeat.
     */
    public class Repeat
            implements Serializable {
        private String type = "repeat_one";
        private int interval;
        private WeekdayMask weekdays = new WeekdayMask();

        public String getType() {
            return type;
        }

        /**
         * Any type not matched here gets an empty description.
         */
        public String getDescription(Context context) {
            if (type.equals("every_day")) {
                return context.getResources().getQuantityString(R.plurals.plural_every_day, 1);
            } else if (type.equals("every_week")) {
                return context.getString(R.string.repeat_every_week);
            } else if (type.equals("every_month")) {
                return context.getResources().getQuantityString(R.plurals.plural_every_month, 1);
            } else if (type.equals("every_quarterly")) {
                return context.getString(R.string.repeat_every_quarterly);
            } else if (type.equals("every_year")) {
                return context.getResources().getQuantityString(R.plurals.plural_every_year, 1);
            } else if (isDaysOfWeek()) {
                return weekdays.getDescription(context);
            } else if (isOther()) {
                // For "other", interval is a minute count and is formatted like an advance time.
                String value = EventViewHolder.formatAdvance(context, interval);
                return context.getString(R.string.every) + " " + value;
            } else
                return "";
        }

        public void setInterval(int interval) {
            this.interval = interval;
            // The weekday mask is derived from the current type, so setType must run before
            // setInterval. Otherwise a weekday reminder ends up with an empty mask.
            this.weekdays.setMask(isDaysOfWeek() ? interval : 0);
        }

        public void setType(String type) {
            this.type = type;
        }
        public final WeekdayMask getWeekdays() {
            return weekdays;
        }
        public int getInterval() {
            return interval;
        }
        public boolean isDaysOfWeek() {
            return this.type.equals("every_daysofweek");
        }
        public boolean isRepeatOne() {
            return this.type.equals("repeat_one");
        }
        public boolean isOther() {
            return this.type.equals("other");
        }
    }

    /**
     * Moves the given calendar in place by one repeat step. "repeat_one" and unknown types leave
     * it unchanged.
     */
    public static void advanceCalendar(Calendar calendar, Reminder reminder) {
        switch (reminder.repeat.getType()) {
            case "every_day":
                calendar.add(Calendar.DAY_OF_YEAR, 1);
                break;
            case "every_week":
                calendar.add(Calendar.WEEK_OF_YEAR, 1);
                break;
            case "every_daysofweek":
                // Stepping one day first keeps the current day from being chosen again. The
                // calendar then skips ahead by the day count that daysUntilNext returns for the
                // new date.
                calendar.add(Calendar.DAY_OF_YEAR, 1);
                calendar.add(Calendar.DAY_OF_YEAR, reminder.repeat.getWeekdays()
                        .daysUntilNext(calendar));
                break;
            case "every_month":
                calendar.add(Calendar.MONTH, 1);
                break;
            case "every_quarterly":
                calendar.add(Calendar.MONTH, 3);
                break;
            case "every_year":
                calendar.add(Calendar.YEAR, 1);
                break;
            case "other":
                calendar.add(Calendar.MINUTE, reminder.repeat.getInterval());
                break;
        }
    }

    /**
     * A one-shot reminder moves nextTime itself and clears snoozeTime. A repeating reminder keeps
     * nextTime, so its regular schedule is untouched, and sets ringTime equal to snoozeTime, so
     * getState reports stSnooze. In both cases the reminder is re-activated and saved.
     */
    private void scheduleAfter(Context context, final Calendar baseTime, int mins) {
        Calendar newTime = (Calendar) baseTime.clone();
        newTime.add(Calendar.MINUTE, mins);
        if (repeat.getType().equals("repeat_one")) {
            snoozeTime = 0;
            setNextTime(newTime);
            ringTime = newTime.getTimeInMillis();
        } else {
            ringTime = snoozeTime = newTime.getTimeInMillis();
        }
        active = true;
        ReminderDatabase.saveReminder(context, this);
    }

    public static String formatTime(Context context, Calendar calendar) {
        SimpleDateFormat formatter;
        // The 24-hour setting picks "HH:mm", and otherwise the 12-hour "h:mm a" with a marker is
        // used.
        if (TimeFormatHelper.is24Hour(context)) {
            formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
        } else {
            formatter = new SimpleDateFormat("h:mm a", Locale.getDefault());
        }
        return formatter.format(calendar.getTime());
    }

    /**
     * Snoozes count from the later of nextTime and the current time truncated to the minute. For
     * example, next 09:00 and now 09:20:37 give a base of 09:20:00, so snoozeBy 10 rings at 09:30.
     */
    private Calendar getBaseCalendar() {
        Calendar baseCalendar = getNextTime();
        Calendar calNow = Calendar.getInstance();
        calNow.set(Calendar.SECOND, 0);
        calNow.set(Calendar.MILLISECOND, 0);
        if (calNow.getTimeInMillis() > baseCalendar.getTimeInMillis()) {
            baseCalendar = calNow;
        }
        return baseCalendar;
    }

    public Calendar getRingTime() {
        Calendar calRingTime = Calendar.getInstance();
        calRingTime.setTimeInMillis(ringTime);
        return calRingTime;
    }

    public String getRingTimeText(Context context) {
        return formatDateTime(context, getRingTime());
    }

    public String formatDateTime(Context context, Calendar calendar) {
        String dateStr = "";
        // A date is shown only when the time is not today. Today yields just the time, with a
        // leading space.
        if (!DateUtils.isToday(calendar.getTimeInMillis())) {
            SimpleDateFormat formatter = (SimpleDateFormat) SimpleDateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
            String pattern = formatter.toPattern();
            // remove year
            pattern = pattern.replaceAll("([^\\p{Alpha}']|('[\\p{Alpha}]+'))*y+([^\\p{Alpha}']|('[\\p{Alpha}]+'))*", "");
            formatter.applyPattern(pattern);
            dateStr = formatter.format(calendar.getTime());
        }
        // Tomorrow's date is replaced by the localized "tomorrow" word.
        if (RelativeDateFormatter.isTomorrow(calendar)) {
            dateStr = context.getString(R.string.tomorrow);
        }
        return dateStr + " " + formatTime(context, calendar);
    }

    /**
     * Example: nextTime 10:00 with advanceValue 15 gives an advanceTime of 09:45. An advanceValue
     * of zero turns the advance alert off by storing 0.
     */
    public void updateAdvanceTime() {
        if (advanceValue == 0) {
            advanceTime = 0;
        } else {
            Calendar calAdvance = getNextTime();
            calAdvance.add(Calendar.MINUTE, -advanceValue);
            advanceTime = calAdvance.getTimeInMillis();
        }
    }

    public void setNextTime(long timeMillis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeMillis);
        nextTime = cal;
    }

    public void setNextTime(Calendar calendar) {
        nextTime = (Calendar) calendar.clone();
    }

    public Calendar getNextTime() {
        return (Calendar) nextTime.clone();
    }

    public void snoozeBy(Context context, int mins) {
        scheduleAfter(context, getBaseCalendar(), mins);
    }

    /**
     * A target before the base time shows a toast and changes nothing. Otherwise the gap is
     * truncated to whole minutes, so a gap of 90 seconds snoozes by 1 minute.
     */
    public void snoozeUntil(Context context, Calendar calSnooze) {
        Calendar baseCal = getBaseCalendar();
        long diff = calSnooze.getTimeInMillis() - baseCal.getTimeInMillis();
        if (diff < 0) {
            MessageUtil.toast(context, context.getString(R.string.m_past_time));
            return;
        }

        scheduleAfter(context, baseCal, (int) TimeUnit.MILLISECONDS.toMinutes(diff));
    }

    public long getNextTimeInMillis() {
        return nextTime.getTimeInMillis();
    }

    /**
     * Object.clone is shallow, so the copy shares the repeat object with the original. The
     * nextTime calendar is shared only until either side calls setNextTime, which replaces the
     * reference.
     */
    @Override
    public Reminder clone() {
        try {
            return (Reminder) super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    public String getContactName() {
        if (contactInfo != null) {
            // contactInfo holds fields separated by "&&&", and the second field is the phone
            // number. If it is null or has fewer fields, "" is returned.
            String[] values = contactInfo.split("&&&");
            if (values.length >= 2)
                return values[1];
        }
        return "";
    }

    /**
     * The checks run in this order, so when ringTime equals more than one of these times, stNext
     * wins over stSnooze, which wins over stAdvance.
     */
    public ReminderState getState() {
        ReminderState result = ReminderState.stNone;
        if (ringTime == getNextTimeInMillis())
            result = ReminderState.stNext;
        else if (ringTime == snoozeTime)
            result = ReminderState.stSnooze;
        else if (ringTime == advanceTime)
            result = ReminderState.stAdvance;
        return result;
    }
}
