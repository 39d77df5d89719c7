/*
 * Drives MainActivity under Robolectric against reminders written straight to the database, then
 * checks the list, search, selection actions, completion, the calendar and the tabs. Each test
 * saves rows with save() and calls start() to build and idle the activity. It then takes a tab's
 * fragment with fragment() and uses row() or pager(), which force a layout pass so view holders
 * exist before their views are clicked. column() reads one stored value back to see what a UI
 * action wrote. tearDown resets the shared test database so rows never carry over between tests,
 * and several checks idle or poll because work is posted or runs on other threads.
 */
package com.dorlavan.reminder.reminderlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dorlavan.reminder.MainActivity;
import com.dorlavan.reminder.R;
import com.dorlavan.reminder.ReminderDatabase;
import com.dorlavan.reminder.TestDb;
import com.dorlavan.reminder.alarm.AlarmNotifier;
import com.dorlavan.reminder.calendar.CalendarCellView;
import com.dorlavan.reminder.calendar.CalendarDay;
import com.dorlavan.reminder.calendar.CalendarViewPager;
import com.dorlavan.reminder.edit.ReminderEditActivity;
import com.dorlavan.reminder.smallclass.Reminder;
import com.dorlavan.reminder.smallclass.ReminderList;
import com.dorlavan.reminder.smallclass.SnoozeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The main screen's jobs, run through MainActivity on saved reminders. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * One hour in milliseconds; tests place reminders this many hours before or after the moment
     * they read as now.
     */
    private static final long HOUR = 3_600_000L;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by start(); a test that calls start() twice holds only the second activity here.
     */
    private MainActivity activity;

    @After
    public void tearDown() {
        TestDb.reset();
    }

    /**
     * Next time and ring time are both set to next, so a past value gives a reminder that has
     * already rung. Callers keep the returned object to pass its reminderId to column().
     */
    private Reminder save(String title, long next, boolean active, long birthday, String repeat) {
        Reminder r = new Reminder();
        r.title = title;
        r.active = active;
        r.birthday = birthday;
        r.repeat.setType(repeat);
        r.setNextTime(next);
        r.ringTime = next;
        ReminderDatabase.saveReminder(context, r);
        return r;
    }

    /**
     * The common case: an active one-time reminder with no birthday.
     */
    private Reminder save(String title, long next) {
        return save(title, next, true, 0, "repeat_one");
    }

    /**
     * Runs everything queued on the paused main looper, so posted UI work has finished before the
     * next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void start() {
        // setup() takes the activity through create, start and resume; idling afterwards lets the
        // posted list load finish.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    /**
     * Returns the first attached fragment of that type, or fails with the type's simple name when
     * that tab's fragment is not attached yet.
     */
    private <T extends BaseReminderFragment> T fragment(Class<T> type) {
        for (Object f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError(type.getSimpleName());
    }

    /**
     * Reads the fragment's reminders field, the data behind the list, not the text drawn on
     * screen.
     */
    private static List<String> titles(BaseReminderFragment f) {
        List<String> result = new ArrayList<>();
        for (Reminder r : f.reminders) result.add(r.title);
        return result;
    }

    private static RecyclerView layout(BaseReminderFragment f) {
        RecyclerView rv = f.recyclerView;
        // Lays the list out twice at 480 by 4000 pixels; the tall height keeps every test row
        // inside the viewport so its holder can be found by position.
        for (int i = 0; i < 2; i++) {
            rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            rv.layout(0, 0, 480, 4000);
        }
        return rv;
    }

    /** The row view of the reminder with this title, after a layout pass. */
    private static View row(BaseReminderFragment f, String title) {
        // The adapter position is the list index plus one when a header is present, e.g. "A" at
        // index 0 sits at position 1 under the calendar header.
        int i = titles(f).indexOf(title);
        return layout(f).findViewHolderForAdapterPosition(i + (f.adapter.hasHeader() ? 1 : 0)).itemView;
    }

    /** The calendar: the list header's only child. */
    private static CalendarViewPager pager(CalendarFragment f) {
        // Position 0 is the header row.
        android.view.ViewGroup header = (android.view.ViewGroup) layout(f).findViewHolderForAdapterPosition(0).itemView;
        return (CalendarViewPager) header.getChildAt(0);
    }

    /**
     * Returns the column as a long, or -1 when it is NULL, so -1 from date_deleted means the row
     * was never deleted. The id must exist, since moveToFirst is not checked.
     */
    private long column(long id, String column) {
        try (Cursor c = ReminderDatabase.openReadable(context).query("reminder", new String[]{column},
                "_id = ?", new String[]{String.valueOf(id)}, null, null, null)) {
            c.moveToFirst();
            return c.isNull(0) ? -1 : c.getLong(0);
        }
    }

    private Toolbar toolbar() {
        return activity.findViewById(R.id.toolbar);
    }

    @Test
    public void reminderListShowsActiveOrLaterAndSearchFiltersAsYouType() throws InterruptedException {
        long now = System.currentTimeMillis();
        save("Tea 5%off", now + HOUR);
        save("Tea 5% cups of", now + 2 * HOUR);
        save("Tea 5 cups", now + 3 * HOUR);
        save("Tom's call", now - HOUR);                       // active, rung: listed
        save("Old", now - HOUR, false, 0, "repeat_one");      // inactive, rung: past list
        save("Mum", now + HOUR, true, now, "every_year");     // birthday list
        start();
        CalendarFragment list = fragment(CalendarFragment.class);
        assertEquals(List.of("Tom's call", "Tea 5%off", "Tea 5% cups of", "Tea 5 cups"), titles(list));
        // At start the alarm channel exists and the next reminder is scheduled (in the background).
        assertFalse(AlarmNotifier.getAlarmChannelId(activity).isEmpty());
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        // Scheduling runs on a background thread, so the alarm is polled up to 100 times at 50 ms,
        // about 5 seconds in all.
        for (int i = 0; i < 100 && alarms.peekNextScheduledAlarm() == null; i++) Thread.sleep(50);
        // The nearest future ring is now + HOUR; the past "Tom's call" is not the one scheduled.
        assertEquals(now + HOUR, alarms.peekNextScheduledAlarm().getTriggerAtMs());

        SearchView search = (SearchView) toolbar().getMenu().findItem(R.id.menu_search).getActionView();
        // The queries carry %, ' and _. "5%o" matches only "Tea 5%off", so % is matched as a plain
        // character; "m's" finds "Tom's call"; "a_5" matches nothing, although "Tea 5" would match
        // if _ stood for any one character.
        search.setQuery("5%o", false);
        assertEquals(List.of("Tea 5%off"), titles(list));
        search.setQuery("m's", false);
        assertEquals(List.of("Tom's call"), titles(list));
        search.setQuery("a_5", false);
        assertTrue(titles(list).isEmpty());
    }

    @Test
    public void selectionDeletesSnoozesCallsAndCopies() {
        long now = System.currentTimeMillis();
        Reminder a = save("A", now + HOUR);
        Reminder b = save("B", now + 2 * HOUR);
        start();
        CalendarFragment list = fragment(CalendarFragment.class);

        // A long click starts selection and flags A, the first list item.
        row(list, "A").findViewById(R.id.layoutContent).performLongClick();
        assertTrue(list.reminders.get(0).flagged);
        // Select all and then snooze sends both reminders to SnoozeActivity as one ReminderList
        // extra.
        list.onSelectionAction(new RoboMenuItem(R.id.sel_menu_select_all));
        list.onSelectionAction(new RoboMenuItem(R.id.sel_menu_snooze));
        Intent snooze = shadowOf(activity).getNextStartedActivity();
        assertEquals(SnoozeActivity.class.getName(), snooze.getComponent().getClassName());
        assertEquals(2, ((ReminderList) snooze.getSerializableExtra("reminder")).size());

        // Selects A again, so that copy acts on A alone.
        row(list, "A").findViewById(R.id.layoutContent).performLongClick();
        list.onSelectionAction(new RoboMenuItem(R.id.sel_menu_copy));
        ReminderList copies = new ReminderList();
        // Copy adds a second row named A; loadWhere takes an SQL condition on the stored columns.
        copies.loadWhere(context, "name = 'A'");
        assertEquals(2, copies.size());

        row(list, "B").findViewById(R.id.layoutContent).performLongClick();
        // Delete first asks for confirmation; only the positive button removes anything.
        list.onSelectionAction(new RoboMenuItem(R.id.sel_menu_delete));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Deletion sets B's date_deleted and drops B from the list, while both A rows stay and A's
        // date_deleted stays NULL.
        assertTrue(column(b.reminderId, "date_deleted") > 0);
        assertEquals(List.of("A", "A"), titles(list));
        assertEquals(-1, column(a.reminderId, "date_deleted"));
    }

    @Test
    public void callDialsTheContactOfTheOneSelectedReminder() {
        Reminder r = new Reminder();
        r.title = "Call Ann";
        // contactInfo holds a name and a number joined by "&&&"; the number after the join is what
        // gets dialled.
        r.contactInfo = "Ann&&&555-1234";
        r.setNextTime(System.currentTimeMillis() + HOUR);
        r.ringTime = r.getNextTimeInMillis();
        ReminderDatabase.saveReminder(context, r);
        start();
        CalendarFragment list = fragment(CalendarFragment.class);
        row(list, "Call Ann").findViewById(R.id.layoutContent).performLongClick();
        // With exactly one reminder selected and a contact on it, the call action starts
        // ACTION_DIAL with a tel: URI, recorded on the application.
        list.onSelectionAction(new RoboMenuItem(R.id.sel_menu_call));
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555-1234", dial.getDataString());
    }

    @Test
    public void callItemFollowsTheReminderLeftSelected() {
        long now = System.currentTimeMillis();
        save("Plain", now + HOUR);
        Reminder ann = save("Ann", now + 2 * HOUR);
        ann.contactInfo = "Ann&&&555-1234";
        ReminderDatabase.saveReminder(context, ann);
        start();
        CalendarFragment list = fragment(CalendarFragment.class);
        // Plain is selected first. Tapping Ann twice selects and then clears it, leaving only
        // Plain, so call stays hidden. Tapping Ann and then Plain leaves only Ann selected, so
        // call shows.
        row(list, "Plain").findViewById(R.id.layoutContent).performLongClick();
        for (String tap : List.of("Ann", "Ann")) row(list, tap).findViewById(R.id.layoutContent).performClick();
        // selectionMenu is a private field, read through reflection.
        Menu menu = ReflectionHelpers.getField(list, "selectionMenu");
        assertFalse(menu.findItem(R.id.sel_menu_call).isVisible());
        for (String tap : List.of("Ann", "Plain")) row(list, tap).findViewById(R.id.layoutContent).performClick();
        assertTrue(menu.findItem(R.id.sel_menu_call).isVisible());
    }

    @Test
    public void calendarDotsAreBlueForBirthdaysAndAccentForOthers() {
        Reminder mum = new Reminder();
        // Any nonzero birthday counts as a birthday for the dot colour.
        mum.birthday = 1;
        CalendarCellView birthdayCell = new CalendarCellView(context);
        CalendarCellView otherCell = new CalendarCellView(context);
        birthdayCell.setSelectedInfo(List.of(mum));
        otherCell.setSelectedInfo(List.of(new Reminder()));
        assertEquals(Color.BLUE, dotColor(birthdayCell));
        assertEquals(AlarmNotifier.accentColor, dotColor(otherCell));
    }

    private static int dotColor(CalendarCellView cell) {
        // The dot is the first child of the cell's second child; this follows the cell's view
        // layout.
        View dot = ((ViewGroup) cell.getChildAt(1)).getChildAt(0);
        return ((GradientDrawable) dot.getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void timeTapTogglesAndCompleteAsksThenTurnsOffOrMovesOn() {
        long now = System.currentTimeMillis();
        Reminder once = save("Once", now + HOUR);
        Reminder daily = save("Daily", now + 2 * HOUR, true, 0, "every_day");
        start();
        CalendarFragment list = fragment(CalendarFragment.class);

        // Tapping the time area toggles is_active from 1 to 0 and back to 1.
        row(list, "Once").findViewById(R.id.layoutTime).performClick();
        assertEquals(0, column(once.reminderId, "is_active"));
        row(list, "Once").findViewById(R.id.layoutTime).performClick();
        assertEquals(1, column(once.reminderId, "is_active"));

        // Complete shows a snackbar whose action confirms; the five-second idle lets the
        // snackbar's timed work run. The one-time reminder ends up off, while the daily one stays
        // on and moves from its saved next time to 24 hours later.
        for (String title : List.of("Once", "Daily")) {
            row(list, title).findViewById(R.id.btnComplete).performClick();
            idle();
            activity.findViewById(R.id.snackbar_action).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        }
        assertEquals(0, column(once.reminderId, "is_active"));
        assertEquals(1, column(daily.reminderId, "is_active"));
        assertEquals(daily.getNextTimeInMillis() + 24 * HOUR, column(daily.reminderId, "next_time"));
    }

    /** Finds the current month's cell for the day of month, after the marks are worked out. */
    private static CalendarCellView cell(CalendarFragment f, int dayOfMonth) throws InterruptedException {
        // Polls up to 200 times, sleeping 10 ms and idling the looper each time, because the month
        // page and its marks may not be ready yet.
        for (int tries = 0; tries < 200; tries++) {
            CalendarViewPager pager = pager(f);
            // The visible month page is tagged "month" plus the pager's current item.
            View month = pager.findViewWithTag("month" + pager.getCurrentItem());
            if (month != null) {
                ViewGroupWalk walk = new ViewGroupWalk();
                walk.find(month, dayOfMonth);
                if (walk.found != null) return walk.found;
            }
            Thread.sleep(10);
            idle();
        }
        throw new AssertionError("no cell " + dayOfMonth);
    }

    /**
     * Depth-first walk; a cell matches only when its CalendarDay is in the current month, so
     * same-numbered days of the neighbouring months are skipped, and a later match overwrites an
     * earlier one.
     */
    private static final class ViewGroupWalk {
        CalendarCellView found;

        void find(View v, int day) {
            if (v instanceof CalendarCellView && v.getTag() instanceof CalendarDay) {
                CalendarDay d = (CalendarDay) v.getTag();
                if (d.isCurrentMonth() && d.getDayOfMonth() == day) found = (CalendarCellView) v;
            } else if (v instanceof android.view.ViewGroup) {
                android.view.ViewGroup g = (android.view.ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) find(g.getChildAt(i), day);
            }
        }
    }

    @Test
    public void calendarDayTapListsThatDayEmptyDayOpensEditorBackClearsAndShownIsRemembered()
            throws InterruptedException {
        Calendar today = Calendar.getInstance();
        // Picks a day three away that stays in this month, e.g. today 20 gives 17 and today 2
        // gives 5, which also leaves day + 1 inside the month.
        int day = today.get(Calendar.DAY_OF_MONTH) > 15 ? today.get(Calendar.DAY_OF_MONTH) - 3
                : today.get(Calendar.DAY_OF_MONTH) + 3;
        Calendar target = (Calendar) today.clone();
        target.set(Calendar.DAY_OF_MONTH, day);
        // Noon keeps the time clear of the day boundary.
        target.set(Calendar.HOUR_OF_DAY, 12);
        save("On the day", target.getTimeInMillis());
        // The weekly reminder begins a week before and so falls on the target day too; "Later" is
        // 40 days off, outside this month, so the cell counts two dates.
        save("Weekly since", target.getTimeInMillis() - 7 * 24 * HOUR, true, 0, "every_week");
        save("Later", target.getTimeInMillis() + 40 * 24 * HOUR);
        start();
        CalendarFragment list = fragment(CalendarFragment.class);

        // The toolbar calendar item shows the calendar header.
        toolbar().getMenu().performIdentifierAction(R.id.menu_calendar, 0);
        idle();
        CalendarViewPager pager = pager(list);
        assertEquals(View.VISIBLE, pager.getVisibility());

        CalendarCellView cell = cell(list, day);
        assertEquals(2, ((CalendarDay) cell.getTag()).getSelectedDates().size());
        cell.performClick();
        // Tapping a day narrows the list to that day's reminders, in this order.
        assertEquals(List.of("Weekly since", "On the day"), titles(list));

        // The back button on the page tagged "month100" restores all three reminders.
        pager.findViewWithTag("month100").findViewById(R.id.back_btn).performClick();
        assertEquals(3, list.reminders.size());

        int emptyDay = day + 1;
        // Tapping a day with no reminders opens the editor, with that day passed in the "date"
        // extra.
        cell(list, emptyDay).performClick();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReminderEditActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(emptyDay, ((Calendar) editor.getSerializableExtra("date")).get(Calendar.DAY_OF_MONTH));

        // A fresh activity still shows the calendar, so the shown state outlives the first
        // activity.
        start();
        assertEquals(View.VISIBLE, pager(fragment(CalendarFragment.class)).getVisibility());
    }

    @Test
    public void pastListNewestFirstBirthdayListAndFabByTab() {
        long now = System.currentTimeMillis();
        save("Rung earlier", now - 2 * HOUR, false, 0, "repeat_one");
        save("Rung later", now - HOUR, false, 0, "repeat_one");
        save("Coming", now + HOUR);
        save("Mum", now + HOUR, true, now, "every_year");
        start();
        ViewPager pager = activity.findViewById(R.id.pager);

        activity.findViewById(R.id.fab).performClick();
        assertEquals(ReminderEditActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        pager.setCurrentItem(1);
        idle();
        assertEquals(List.of("Mum"), titles(fragment(BirthdayFragment.class)));
        activity.findViewById(R.id.fab).performClick();
        Reminder birthday = (Reminder) shadowOf(activity).getNextStartedActivity().getSerializableExtra("reminder");
        assertTrue(birthday.birthday != 0);
        assertEquals("every_year", birthday.repeat.getType());

        pager.setCurrentItem(2);
        idle();
        assertEquals(List.of("Rung later", "Rung earlier"), titles(fragment(PastReminderFragment.class)));
    }
}
