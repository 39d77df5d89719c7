/*
 * Shows one month page: a title, a back button, a progress bar and a grid of week rows whose cells
 * mirror a list of CalendarDay objects. setData stores the month and weeks, wires the title to a
 * month picker and the back button to the listener, then calls setSelectedDatesThread, which fills
 * each day's reminders on a worker thread and posts refreshCells back to copy day state into the
 * cell views. setClickedCell changes the clicked flags and refreshes only when one of them
 * changed. The child views are found in onFinishInflate, so the setters need an instance inflated
 * from the calendar_month layout, as create provides.
 */
package com.dorlavan.reminder.calendar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorlavan.reminder.R;
import com.dorlavan.reminder.smallclass.Reminder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class MonthView extends LinearLayout {

    public interface MonthListener{
        void onMonthStep(int delta);
        void onDayClicked(CalendarDay day);
        void onBackClicked();
    }

    private Calendar calendar;

    private ProgressBar progressBar;
    private TextView titleView;
    private ImageView backButton;
    private CalendarGridView calendarGrid;

    private MonthListener listener;

    private List<List<CalendarDay>> weeks;


    public MonthView(Context context) {
        super(context);
    }


    public MonthView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public MonthView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    /**
     * A dayBackground of 0 leaves the grid's own day background unchanged.
     */
    public static MonthView create(ViewGroup parent, LayoutInflater inflater,
                                   MonthListener listener, int dividerColor, int dayBackground,
                                   int dayTextColor, int titleTextColor, int dayOfWeekColor) {
        // The page is styled before the listener is set, and the layout is inflated without being
        // attached to parent.
        final MonthView view = (MonthView) inflater.inflate(R.layout.calendar_month, parent, false);
        view.setDividerColor(dividerColor);
        view.setDayTextColor(dayTextColor);
        view.setTitleTextColor(titleTextColor);
        view.setWeekTextColor(dayOfWeekColor);
        if (dayBackground != 0) {
            view.setDayBackground(dayBackground);
        }
        view.listener = listener;
        return view;
    }


    /**
     * Counts whole calendar months and ignores days: from November to the next February is (1)*12
     * + 1 − 10 = 3.
     */
    private static int monthsBetween(Calendar startCal, Calendar endCal) {
        return (endCal.get(Calendar.YEAR) - startCal.get(Calendar.YEAR)) * 12 + endCal.get(Calendar.MONTH) - startCal.get(Calendar.MONTH);
    }

    private void showMonthPicker() {
        // Lists 36 months starting with the current one; the checked row is this page's distance
        // in months from now.
        final ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_single_choice);

        Calendar cal = Calendar.getInstance();
        for (int i = 0; i < 36; i++) {
            adapter.add(new SimpleDateFormat("LLLL yyyy", Locale.getDefault()).format(cal.getTime()));
            cal.add(Calendar.MONTH, 1);
        }

        new AlertDialog.Builder(getContext()).setTitle(R.string.choose).setNegativeButton(android.R.string.cancel, null).setSingleChoiceItems(adapter, monthsBetween(Calendar.getInstance(), calendar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The chosen row is a number of months after now; the step sent to the listener is
                // the distance from this page to that month, so row 3 picked on next month's page
                // steps by 2.
                Calendar tempCal = Calendar.getInstance();
                tempCal.add(Calendar.MONTH, which);
                listener.onMonthStep(monthsBetween(MonthView.this.calendar, tempCal));
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Runs on a worker thread started by setSelectedDatesThread. It rebuilds every cell's reminder
     * list from scratch, holding the view's lock so that other workers and refreshCells wait.
     */
    private synchronized void setSelectedDates(List<Reminder> selectedDates){
        // Clears the lists first so that repeated rebuilds do not add the same reminder twice.
        for (int w = 0; w < weeks.size(); w++) {
            for (int d = 0; d < weeks.get(w).size(); d++) {
                weeks.get(w).get(d).getSelectedDates().clear();
            }
        }

        // For each reminder, mark the days of the grid on which it falls
        for(Reminder reminder : selectedDates){
            // A day matching the snooze time is marked even when no occurrence falls on it.
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(reminder.snoozeTime);
            Calendar nextTimeCal = reminder.getNextTime();
            // Moves the occurrence forward to the first cell's date, leaving the loop if the
            // advanced time equals getNextTimeInMillis().
            while(nextTimeCal.getTimeInMillis()<weeks.get(0).get(0).getDate().getTimeInMillis()){
                Reminder.advanceCalendar(nextTimeCal,reminder);
                if(nextTimeCal.getTimeInMillis()==reminder.getNextTimeInMillis()){
                    break;
                }
            }

            for (int w = 0; w < weeks.size(); w++) {
                for (int d = 0; d < weeks.get(w).size(); d++) {
                    CalendarDay day = weeks.get(w).get(d);
                    // A day is marked when the current occurrence falls on it, or else when the
                    // snooze time does.
                    boolean nextTimeSameDay = CalendarViewPager.isSameDay(day.getDate(),nextTimeCal);
                    if(nextTimeSameDay){
                        day.addSelectedDate(reminder);
                    }
                    if(!nextTimeSameDay && CalendarViewPager.isSameDay(day.getDate(),cal)){
                        day.addSelectedDate(reminder);
                    }

                    // Catches the occurrence up to this cell's midnight, marking the day for each
                    // step that lands on it; cells are visited in date order, so nextTimeCal only
                    // moves forward.
                    while(nextTimeCal.getTimeInMillis()<day.getDate().getTimeInMillis()){
                        Reminder.advanceCalendar(nextTimeCal,reminder);
                        if(nextTimeCal.getTimeInMillis()==reminder.getNextTimeInMillis()){
                            break;
                        }
                        if(CalendarViewPager.isSameDay(day.getDate(),nextTimeCal)){
                            day.addSelectedDate(reminder);
                        }
                    }


                }
            }
        }
    }

    /**
     * Needs to run before setClickedCell or refreshCells, which read weeks; the reminder rebuild
     * it starts completes later.
     */
    public void setData(final Calendar calendar, List<List<CalendarDay>> weeks, final List<Reminder> listdates){
        this.weeks = weeks;
        this.calendar = calendar;
        SimpleDateFormat df = new SimpleDateFormat("LLLL yyyy", Locale.getDefault());
        titleView.setText(df.format(calendar.getTime()));
        titleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showMonthPicker();
            }
        });
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v){
                listener.onBackClicked();
            }
        });
        // One grid row per week, six for grids from buildMonthGrid.
        calendarGrid.setNumRows(weeks.size());
        setSelectedDatesThread(listdates);

    }

    /**
     * Synchronized with setSelectedDates, so it waits while a worker rebuilds the reminder lists.
     */
    public synchronized void refreshCells(){
        for (int w = 0; w < weeks.size(); w++) {
            // Child 0 of the grid is the weekday header, so week w is child w + 1.
            final CalendarRowView weekRow = (CalendarRowView) calendarGrid.getChildAt(w + 1);
            weekRow.setListener(listener);
            List<CalendarDay> week = weeks.get(w);
            for (int d = 0; d < week.size(); d++) {
                CalendarDay day = week.get(d);
                final CalendarCellView dayCell = (CalendarCellView) weekRow.getChildAt(d);
                // The digits are set only when they differ from the text already shown.
                if(!dayCell.getTextView().getText().toString().equals(String.valueOf(day.getDayOfMonth()))){
                    dayCell.setText(Integer.toString(day.getDayOfMonth()));
                }
                dayCell.setSelectable(day.isSelectable());
                dayCell.setSelectedInfo(day.getSelectedDates());
                dayCell.setCurrentMonth(day.isCurrentMonth());
                dayCell.setToday(day.isToday());
                dayCell.setWeekend(day.isWeekend());
                dayCell.setClicked(day.isClicked());
                // The cell keeps its CalendarDay as its tag.
                dayCell.setTag(day);
            }
        }
    }

    public Calendar getCalendar() {
        return calendar;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        titleView = (TextView) findViewById(R.id.title);
        backButton = (ImageView) findViewById(R.id.back_btn);
        calendarGrid = (CalendarGridView) findViewById(R.id.calendar_grid);
    }


    public void setClickedCell(CalendarDay clickedDate) {
        // A non-null day shows the back button and null hides it.
        boolean myVisibility = clickedDate!=null;
        setVisibleBackBtn(myVisibility);

        boolean changedAnyView = false;
        for (int c=0; c<weeks.size(); c++){
            List<CalendarDay> week = weeks.get(c);
            for (int d = 0; d < week.size(); d++) {
                boolean oldClicked = week.get(d).isClicked();
                // Only in-month cells match, so a date shown as an overflow day on this page stays
                // unclicked.
                if(clickedDate!=null && week.get(d).isCurrentMonth() && CalendarViewPager.isSameDay(clickedDate.getDate(),week.get(d).getDate())){
                    week.get(d).setClicked(true);
                    clickedDate = week.get(d);
                }else{
                    week.get(d).setClicked(false);
                }
                // Once one cell has changed the flag stays true, and refreshCells runs only in
                // that case.
                if(!changedAnyView){
                    changedAnyView = (oldClicked != week.get(d).isClicked());
                }
            }
        }
        if(changedAnyView){
            refreshCells();
        }

    }


    public void setDayBackground(int dayBackgroundResId) {
        calendarGrid.setDayBackground(dayBackgroundResId);
    }

    public void setDayTextColor(int resId) {
        calendarGrid.setDayTextColor(resId);
    }

    public void setDividerColor(int color) {
        calendarGrid.setDividerColor(color);
    }

    public void setLocaleAndReloadWeeks(Locale locale) {
        // The first day of week comes from the given locale while names are formatted in the
        // default locale; with a Monday-first locale the header runs Mon to Sun.
        final Calendar tempCal = Calendar.getInstance(locale);
        // Child 0 of the grid is the weekday header row.
        final CalendarRowView dowView = (CalendarRowView) calendarGrid.getChildAt(0);
        SimpleDateFormat sdf = new SimpleDateFormat("EEE", Locale.getDefault());
        tempCal.set(Calendar.DAY_OF_WEEK, tempCal.getFirstDayOfWeek());

        for (int i = 0; i < 7; i++) {
            ((TextView) dowView.getChildAt(i)).setText(sdf.format(tempCal.getTime()));
            tempCal.add(Calendar.DAY_OF_WEEK, 1);
        }
    }

    /**
     * Shows the progress bar, rebuilds reminders on a new thread, then posts the refresh through a
     * Handler bound to the calling thread's Looper, so the caller needs a thread with a Looper,
     * normally the UI thread.
     */
    public void setSelectedDatesThread(final List<Reminder> selectedDates){
        progressBar.setVisibility(VISIBLE);
        final Handler handler = new Handler();
        new Thread(() -> {
            setSelectedDates(selectedDates);
            handler.post(() -> {
                refreshCells(); /* Runs on the thread that created the handler */
                progressBar.setVisibility(INVISIBLE);
            });
        }).start();
    }


    public void setTitleTextColor(int textColor) {
        titleView.setTextColor(textColor);
    }

    public void setVisibleBackBtn(boolean myVisibility){
        // INVISIBLE keeps the button's space in the layout, so the title does not shift.
        backButton.setVisibility(myVisibility ? VISIBLE : INVISIBLE);
    }

    public void setWeekTextColor(int textColor) {
        calendarGrid.setWeekTextColor(textColor);
    }

}
