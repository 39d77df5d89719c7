package com.dorlavan.reminder.reminderlist;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.common.ViewUtil;

import com.dorlavan.reminder.R;
import com.dorlavan.reminder.calendar.CalendarDay;
import com.dorlavan.reminder.calendar.CalendarViewPager;
import com.dorlavan.reminder.edit.ReminderEditActivity;
import com.dorlavan.reminder.old.TimeFormatHelper;
import com.dorlavan.reminder.smallclass.ReminderList;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A fragment which holds the list of reminder and the calendar
 */
public class CalendarFragment extends BaseReminderFragment {

    private CalendarViewPager calendarPager;
    private TextView todayText;
    private CalendarDay selectedDay = null;

    /** Inflates the calendar and modifies the data when the calendar is clicked */
    private void setupCalendar() {
        // The view is inflated without a parent because setupList later attaches it as the list
        // header. It therefore has to exist before setupList runs.
        calendarPager = (CalendarViewPager) View.inflate(getContext(), R.layout.calendar, null);
        // setupLocale reads calendarPager, so it must come after the inflate above.
        setupLocale();
        calendarPager.scrollToToday();

        // This cast assumes the calendar layout's background is a GradientDrawable. Any other
        // drawable throws ClassCastException.
        int color = ContextCompat.getColor(getActivity(), R.color.calendar_background);
        ((GradientDrawable) calendarPager.getBackground()).setColor(color);

        calendarPager.setOnClickedListener(new CalendarViewPager.OnCalendarClickListener() {
            @Override
            public void onDayClicked(CalendarDay date) {
                // Moves the clicked date to the day's midnight. buildDateFilter uses it as the
                // start of a one-day range.
                CalendarViewPager.setMidnight(date.date);
                setSelectedDay(date);
            }

            @Override
            public void onBackClicked() {
                setSelectedDay(null);
            }
        });
    }

    public static CalendarFragment newInstance() {
        return new CalendarFragment();
    }

    /** load reminders for the current date or selected date */
    private void updateTitle() {
        String query = buildQuery();
        String filter = buildDateFilter();
        // While a day is selected, its filter replaces the base filter instead of being ANDed with
        // it, so baseWhere is not applied to that list.
        super.loadReminders(filter.isEmpty() ? query : filter);
        updateTodayText();
    }

    /** Updates the text for today if a day is selected */
    private void updateTodayText() {
        DateFormat df = DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault());
        // The date text appears only when a day is selected and the calendar is hidden. When the
        // calendar is visible, it shows the selection itself.
        if (selectedDay != null && calendarPager.getVisibility() == View.GONE) {
            todayText.setVisibility(View.VISIBLE);
            todayText.setText(df.format(selectedDay.date.getTime()));
        } else {
            todayText.setVisibility(View.GONE);
        }
    }

    /** set up the list with the calendar attached as its header */
    @Override
    protected void setupList(View view) {
        super.setupList(view);

        // The calendar becomes an adapter header, so list positions are offset. That is why
        // callers convert them with toDataPosition.
        adapter.attachHeader(calendarPager, recyclerView);
        resizeCalendar();

        // This cast assumes the header is placed in a RelativeLayout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)calendarPager.getLayoutParams();
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        params.setMargins(0, 0, 0, ViewUtil.dpToPx(10));
    }

    /** Sets a day on the calendar and refreshes the data */
    public void setSelectedDay(CalendarDay date) {
        selectedDay = date;
        updateTitle();
        // Picking a day with no reminders opens the editor with that date preset. The back action
        // passes null and never opens it.
        if (date != null && reminders.isEmpty()) {
            openEditor();
        }
    }

    @Override
    protected void notifyDataChanged() {
        super.notifyDataChanged();
        // Refreshes the calendar's marks after every data change.
        updateCalendarSelection();
    }

    /** Changes the calendar visibility, meant to be called when the menu
     *  option for a calendar is toggled on or off
     */
    public void toggleCalendar(MenuItem item) {
        // Inverts the item's current checked state. An alpha of 255 draws the icon fully opaque,
        // 100 draws it dimmed.
        final boolean show = !item.isChecked();
        item.setChecked(show);
        item.getIcon().setAlpha(show ? 255 : 100);

        // The visibility change is posted to the view's queue. updateTodayText reads the
        // visibility, so it must run after the change inside the same Runnable.
        calendarPager.post(new Runnable() {
            @Override
            public void run() {
                calendarPager.setVisibility(show ? View.VISIBLE : View.GONE);
                updateTodayText();
            }
        });

        // Saved so that onCreateOptionsMenu can show the calendar again on the next start.
        TimeFormatHelper.getPreferences(getContext()).edit()
                .putBoolean("show_calendar_at_startup", show)
                .apply();
    }

    @Override
    public void refresh() {
        updateTitle();
        updateCalendarSelection();
    }

    /** Open the editor to create a new reminder, or if a date is selected
     *  create a reminder with the preset date
     */
    public void openEditor() {
        Intent intent = new Intent(getContext(), ReminderEditActivity.class);
        if (selectedDay != null) {
            intent.putExtra("date", selectedDay.date);
        }
        startActivity(intent);
    }

    /** sets up the first day of the week for the calendar using preferences */
    public void setupLocale() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        // The preference is stored as a string. "0" selects Locale.US and any other number selects
        // Locale.UK. A non-numeric value makes parseInt throw NumberFormatException.
        String firstDayStr = preferences.getString("pref_calendar_first_day", "1");
        int firstDay = Integer.parseInt(firstDayStr);

        Locale locale = (firstDay == 0 ? Locale.US : Locale.UK);
        calendarPager.setLocale(locale);
    }

    /** Creates a query filter for the selected date */
    protected String buildDateFilter() {
        // If a date is selected, find the reminders listed for that date and
        // those with their next time on that date
        if (selectedDay == null) {
            return "";
        }

        // Builds a comma list of ids. For example, ids 4 and 9 give "4, " and "9, ", and the
        // trailing ", " is then cut off to leave "4, 9".
        StringBuilder csv = new StringBuilder();
        for (int i = 0; i < selectedDay.getSelectedDates().size(); i++) {
            csv.append(selectedDay.getSelectedDates().get(i).reminderId);
            csv.append(", ");
        }
        if (csv.length() > 0) {
            csv = new StringBuilder(csv.substring(0, csv.length() - 2));    // Remove the last ", "
        }
        String idFilter = "";
        if (csv.length() > 0) {
            // The trailing " OR " joins the id list to the date range. Example result: "(_id IN
            // (4, 9) OR (next_time > start and next_time < start+1day))".
            idFilter = String.format("_id IN (%1$s) OR ", csv.toString());
        }

        String dateFilter = "";
        Calendar calNext = (Calendar)selectedDay.date.clone();
        calNext.add(Calendar.DAY_OF_YEAR, 1);

        // Both bounds are strict, so a next_time exactly at the day's midnight does not match the
        // range.
        dateFilter = String.format("(next_time > %s and next_time < %s)",
                Long.toString(selectedDay.date.getTimeInMillis()),
                Long.toString(calNext.getTimeInMillis()));

        return "(" + idFilter + dateFilter + ")";
    }

    /** Refreshes the calendar events with the new selection */
    public void updateCalendarSelection() {
        ReminderList enabledReminders = new ReminderList();
        // Calendar marks come from every active reminder, independent of the current search or
        // base filter.
        enabledReminders.loadSorted(getContext(), "is_active != 0", "next_time");
        calendarPager.setSelectedDates(enabledReminders);
    }

    /** Expand the calendar if the screen is large enough, otherwise
     *  give a width that wraps it around its contents.
     */
    public void resizeCalendar() {
        int maxWidth = ViewUtil.dpToPx(350);
        // Example: a screen narrower than 350dp in pixels gets WRAP_CONTENT. A wider screen gets a
        // fixed 350dp width.
        int calWidth = getResources().getDisplayMetrics().widthPixels < maxWidth
                ? ViewGroup.LayoutParams.WRAP_CONTENT
                : maxWidth;

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)calendarPager.getLayoutParams();
        params.width = calWidth;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // buildQuery replaces :time_now with the current epoch milliseconds. The list shows
        // non-birthday reminders that are active or whose ring time is still ahead.
        baseWhere = "birthday = 0 AND (is_active = 1 or ring_time > :time_now)";
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_fr_main, menu);
        MenuItem cal = menu.findItem(R.id.menu_calendar);
        // The icon alpha follows the checked state, using the same values as toggleCalendar.
        cal.getIcon().setAlpha(cal.isChecked() ? 255 : 100);

        // toggleCalendar inverts the checked state, so this shows the calendar only when the item
        // starts unchecked.
        boolean showCalendar = TimeFormatHelper.getPreferences(getContext()).getBoolean("show_calendar_at_startup", false);
        if (showCalendar) {
            toggleCalendar(cal);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fr_mainlist, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int sel = item.getItemId();
        if (sel == R.id.menu_calendar) {
            toggleCalendar(item);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // super.onViewCreated is not called because the base version also calls setupList. The
        // calendar must be built before setupList attaches it as the header.
        todayText = view.findViewById(R.id.textToday);
        setupCalendar();
        setupList(view);
    }
}
