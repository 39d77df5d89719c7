/*
 * Holds the views of one reminder row and fills them from a Reminder, along with static text
 * helpers that other rows also use. bind sets the time, icon, title with an age suffix, a summary
 * of repeat, advance and snooze, and the relative date. It greys the row once both the next time
 * and any snooze time lie in the past. The helpers turn an advance in minutes, a moment or a
 * calendar day into localized text, and can drop the year from the date format on request. The
 * constructor tints the complete and check backgrounds with the theme accent once per holder.
 */
package com.dorlavan.reminder.eventrecyclerview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.common.RelativeDateFormatter;

import com.dorlavan.reminder.R;
import com.dorlavan.reminder.edit.IconsActivity;
import com.dorlavan.reminder.old.ThemePreferenceOld;
import com.dorlavan.reminder.smallclass.IntervalPickerDialog;
import com.dorlavan.reminder.smallclass.Reminder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Pattern;

public class EventViewHolder extends RecyclerView.ViewHolder {
    /**
     * Text color for the summary and date while the reminder is not yet past.
     */
    private static final int highlightColor = Color.parseColor("#f9da06");
    /**
     * Matches a run of y letters together with the punctuation, spaces and quoted words around it,
     * so removing the match drops the year and its separators from a date pattern.
     */
    private static Pattern yearPattern = Pattern.compile("([^\\p{Alpha}']|('[\\p{Alpha}]+'))*y+([^\\p{Alpha}']|('[\\p{Alpha}]+'))*");
    private TextView timeText;
    private TextView titleText;
    private TextView summaryText;
    private TextView dateText;
    private ImageView iconImage;
    private ImageView checkImage;
    private ImageButton completeButton;
    private LinearLayout timeLayout;
    private RelativeLayout contentLayout;
    private View divider;

    EventViewHolder(View view) {
        super(view);
        this.timeLayout = view.findViewById(R.id.layoutTime);
        this.contentLayout = view.findViewById(R.id.layoutContent);
        this.timeText = view.findViewById(R.id.timeText);
        this.titleText = view.findViewById(R.id.titleText);
        this.summaryText = view.findViewById(R.id.summaryText);
        this.dateText = view.findViewById(R.id.dateText);
        this.iconImage = view.findViewById(R.id.imageIcon);
        this.checkImage = view.findViewById(R.id.imageCheck);
        this.completeButton = view.findViewById(R.id.btnComplete);
        this.divider = view.findViewById(R.id.divider);

        // Both backgrounds must be GradientDrawable instances, or the casts below throw
        // ClassCastException.
        Context context = view.getContext();
        int accentColor = ThemePreferenceOld.getCurrentAccentColor(context);
        ((GradientDrawable) completeButton.getBackground()).setColor(accentColor);
        ((GradientDrawable) checkImage.getBackground()).setColor(accentColor);
    }

    /**
     * Builds the text from the day, hour and minute fields of the calendar that
     * IntervalPickerDialog builds, skipping fields that are zero; the unit words come from string
     * resources.
     */
    public static String formatAdvance(Context context, int advanceMinutes) {
        if (advanceMinutes == 0)
            return "";

        String result = "";
        Calendar calendar = IntervalPickerDialog.calendarFromMinutes(advanceMinutes);
        // The day count is DAY_OF_YEAR minus one, so a calendar on day 1 counts zero days.
        int days = calendar.get(Calendar.DAY_OF_YEAR) - 1;
        if (days > 0)
            result += " " + days + " " + context.getString(R.string.short_day_short);

        if (calendar.get(Calendar.HOUR_OF_DAY) > 0)
            result += " " + calendar.get(Calendar.HOUR_OF_DAY) + " " + context.getString(R.string.short_hour);
        if (calendar.get(Calendar.MINUTE) > 0)
            result += " " + calendar.get(Calendar.MINUTE) + " " + context.getString(R.string.short_minute);
        // Each part starts with a space, and removing the first one trims the leading space. For
        // day of year 2, hour 3 and minute 0 the result is 1, the day unit, 3, the hour unit.
        return result.replaceFirst(" ", "");
    }

    /**
     * Joins the relative day text and the time with a space.
     */
    public static String formatDateTime(Context context, long timeMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        String day = RelativeDateFormatter.formatRelative(context, calendar);
        return day + " " + Reminder.formatTime(context, calendar);
    }

    /**
     * Leaves out the day when it matches the today string, so a snooze later today shows only the
     * time inside the move_to format.
     */
    private static String formatMoveTo(Context context, Calendar calendar) {
        String dateString = RelativeDateFormatter.formatRelative(context, calendar);
        if (dateString.equals(context.getString(R.string.today)))
            dateString = "";
        if (!dateString.isEmpty())
            dateString += " ";
        return context.getString(R.string.move_to, dateString + Reminder.formatTime(context, calendar));
    }

    public static String formatDay(Context context, Calendar calendar, boolean withYear) {
        String result = context.getString(R.string.today);
        // Gives today, then tomorrow when RelativeDateFormatter.isTomorrow(calendar) is true, and
        // otherwise the weekday and date.
        if (!DateUtils.isToday(calendar.getTimeInMillis())) {
            if (RelativeDateFormatter.isTomorrow(calendar))
                result = context.getString(R.string.tomorrow);
            else
                result = formatDate(calendar, withYear);
        }
        return result;
    }

    /**
     * Gives the short weekday, a comma, then the locale's medium date, with or without the year.
     */
    private static String formatDate(Calendar calendar, boolean withYear) {
        SimpleDateFormat day = new SimpleDateFormat("EEE", Locale.getDefault());
        return day.format(calendar.getTime()) + ", "
                + getDateFormat(withYear).format(calendar.getTime());
    }

    /**
     * Adds the age in parentheses when a birthday is set; a birthday of 0 means there is none, and
     * the title is returned unchanged.
     */
    public static String formatTitle(Reminder reminder) {
        String title = reminder.title;
        if (reminder.birthday != 0) {
            Calendar oldDate = Calendar.getInstance();
            oldDate.setTimeInMillis(reminder.birthday);
            Calendar rightNow = Calendar.getInstance();
            rightNow.setTimeInMillis(reminder.ringTime);
            // A birthday in year 1 returns the title with no age.
            if (oldDate.get(Calendar.YEAR) == 1)
                return title;
            // The age starts as the year difference and gains one when the ring time falls later
            // in the year than the birthday. A birthday of 10 May 2000 gives 25 when ringing on 10
            // May 2025 and 26 when ringing on 1 June 2025. && binds tighter than ||, so a later
            // month on its own is enough.
            int suffix = rightNow.get(Calendar.YEAR) - oldDate.get(Calendar.YEAR);
            if (rightNow.get(Calendar.MONTH) > oldDate.get(Calendar.MONTH) ||
                    rightNow.get(Calendar.MONTH) == oldDate.get(Calendar.MONTH) &&
                            rightNow.get(Calendar.DAY_OF_MONTH) > oldDate.get(Calendar.DAY_OF_MONTH))
                suffix++;
            // A negative age, from a ring time before the birth year, shows as 0.
            title += " (" + (suffix >= 0 ? suffix : 0) + ")";
        }
        return title;
    }

    /**
     * Casts the locale's MEDIUM date format to SimpleDateFormat so its pattern can be edited;
     * without the year, MMM d, y becomes MMM d.
     */
    private static DateFormat getDateFormat(boolean withYear) {
        SimpleDateFormat dateFormat = (SimpleDateFormat) DateFormat.getDateInstance
                (DateFormat.MEDIUM, Locale.getDefault());
        if (!withYear)
            dateFormat.applyPattern(yearPattern.matcher(dateFormat.toPattern()).replaceAll(""));
        return dateFormat;
    }

    /**
     * Past rows use light gray throughout. Current rows use white for the time and title and the
     * highlight color for the summary and date.
     */
    private void applyTextColors(boolean isPreExpired) {
        timeText.setTextColor(isPreExpired ? Color.LTGRAY : Color.WHITE);
        titleText.setTextColor(isPreExpired ? Color.LTGRAY : Color.WHITE);
        summaryText.setTextColor(isPreExpired ? Color.LTGRAY : highlightColor);
        dateText.setTextColor(isPreExpired ? Color.LTGRAY : highlightColor);
    }

    ImageButton getCompleteButton() {
        return completeButton;
    }

    View getDivider() {
        return divider;
    }

    RelativeLayout getContentLayout() {
        return contentLayout;
    }

    LinearLayout getTimeLayout() {
        return timeLayout;
    }

    /**
     * Resets every view it touches, because holders are recycled between reminders.
     */
    void bind(Reminder alarm) {
        Context context = timeText.getContext();
        Calendar targetTime = alarm.getNextTime();
        // Hidden here so a recycled row never keeps an old divider; EventAdapter shows it again
        // where needed.
        divider.setVisibility(View.GONE);
        timeText.setText(Reminder.formatTime(context,targetTime));
        timeText.setTag(alarm);

        // A new TextView supplies the default paint flags, so strike-through is added to or
        // removed from that base rather than from the recycled view's current flags.
        TextView dummyTextView = new TextView(context);
        if (!alarm.active)
            timeText.setPaintFlags(dummyTextView.getPaintFlags()
                    | Paint.STRIKE_THRU_TEXT_FLAG);
        else
            timeText.setPaintFlags(dummyTextView.getPaintFlags()); //strips the strike through
        int visibility = (alarm.flagged)? View.VISIBLE : View.GONE;
        checkImage.setVisibility(visibility);

        long nowTime = Calendar.getInstance().getTimeInMillis();
        // A row counts as past only when both the next time and the snooze time are before now.
        // With the next time at 9:00, the snooze at 9:45 and now at 9:30, the row stays current.
        boolean isPreExpired = nowTime > targetTime.getTimeInMillis()
                && nowTime > alarm.snoozeTime;
        applyTextColors(isPreExpired);
        IconsActivity.loadIcon(iconImage, alarm.iconFile);

        titleText.setText(formatTitle(alarm));
        // The summary joins the repeat text, the lowercased advance label with its amount, and the
        // lowercased move_to text for a future snooze, with commas only between parts that are not
        // empty.
        String summary = alarm.repeat.getDescription(context);
        String strAdvance = formatAdvance(context, alarm.advanceValue);
        if (!strAdvance.isEmpty()) {
            if (!summary.isEmpty())
                summary += ", ";
            summary += context.getString(R.string.advance).toLowerCase(Locale.getDefault()) + " "
                    + strAdvance;
        }
        if (alarm.snoozeTime > nowTime) {
            if (!summary.isEmpty())
                summary += ", ";
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(alarm.snoozeTime);
            summary += formatMoveTo(context, calendar).toLowerCase(Locale.getDefault());
        }
        summaryText.setText(summary);

        dateText.setText(RelativeDateFormatter.formatRelative(context,targetTime));

        // An inactive reminder hides the complete button and frees its space. An active flagged
        // row keeps the space but hides the button. Any other active row shows it.
        visibility = alarm.active ? (alarm.flagged ? View.INVISIBLE : View.VISIBLE) : View.GONE;
        completeButton.setVisibility(visibility);
    }
}
