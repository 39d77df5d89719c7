/*
 * Runs the editor as a user reaches it: from MainActivity's FAB or a list row, turning the wheels
 * and spinners, and saving through the menu. Each test then reloads the row by name, checks the
 * alarm manager for its ring time, and finds its row in the CalendarFragment list. The field main
 * is set by newReminder or by the edit test before listRow reads it. iconCell and tapIcon are
 * shared with EditorRulesTest. TestDb.reset after each test drains background scheduling and
 * closes the database.
 */
package com.dorlavan.reminder.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.aigestudio.wheelpicker.WheelPicker;
import com.aigestudio.wheelpicker.widgets.WheelTimePicker;
import com.dorlavan.reminder.MainActivity;
import com.dorlavan.reminder.R;
import com.dorlavan.reminder.ReminderDatabase;
import com.dorlavan.reminder.TestDb;
import com.dorlavan.reminder.reminderlist.CalendarFragment;
import com.dorlavan.reminder.smallclass.Reminder;
import com.dorlavan.reminder.smallclass.ReminderList;
import com.dorlavan.reminder.smallclass.SpinnerCustom;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** The editor's jobs, run from the main screen's list and FAB. */
@RunWith(RobolectricTestRunner.class)
public class ReminderEditActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by newReminder or editFromListChangesTimeAndRepeat; listRow needs it, so it is only
     * called after one of them.
     */
    private ActivityController<MainActivity> main;

    @After
    public void tearDown() {
        TestDb.reset();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Whole minutes only, matching what the wheels can produce.
     */
    static Calendar tomorrowAt(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, 1);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /**
     * Asserts the started intent targets the editor before building the editor from it, so a wrong
     * target fails here.
     */
    private ReminderEditActivity editor(Intent intent) {
        assertEquals(ReminderEditActivity.class.getName(), intent.getComponent().getClassName());
        ReminderEditActivity editor = Robolectric.buildActivity(ReminderEditActivity.class, intent).setup().get();
        idle();
        return editor;
    }

    /** From the FAB: the named reminder tomorrow at the given time, as the wheels are turned. */
    private ReminderEditActivity newReminder(String name, int hour, int minute) throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // Startup rescheduling runs in the background and is drained before the FAB is tapped.
        TestDb.awaitBackground();
        main.get().findViewById(R.id.fab).performClick();
        ReminderEditActivity editor = editor(shadowOf(main.get()).getNextStartedActivity());
        ((EditTextMicLayout) editor.findViewById(R.id.editName)).getEdit().setText(name);
        WheelPicker days = editor.findViewById(R.id.wheel_days);
        // One step past the wheel's current item is tomorrow; the expected times in these tests
        // rest on that.
        days.setSelectedItemPosition(days.getCurrentItemPosition() + 1, false);
        WheelTimePicker time = editor.findViewById(R.id.wheel_time);
        time.setHour(hour, false);
        time.setMinutes(minute);
        return editor;
    }

    private static void select(ReminderEditActivity editor, int spinnerId, int position) {
        ((SpinnerCustom) editor.findViewById(spinnerId)).setSelection(position);
        // Idling lets the spinner's selection listener run, which may open a dialog or show a
        // layout.
        idle();
    }

    private static Reminder save(ReminderEditActivity editor, String name) {
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        // The editor finishing shows that the save went through.
        assertTrue(editor.isFinishing());
        ReminderList list = new ReminderList();
        list.loadWhere(editor, "name = '" + name + "'");
        // Exactly one row by that name, so a save that inserted twice fails here.
        assertEquals(1, list.size());
        return list.get(0);
    }


    private boolean alarmSetAt(long time) throws InterruptedException {
        // Alarms are set from background threads, so they are drained before the scheduled alarms
        // are read; any receiver at that time counts.
        TestDb.awaitBackground();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.getTriggerAtMs() == time) return true;
        }
        return false;
    }

    /** The list's row, once the main screen is back in front. */
    private View listRow(String title) {
        // Pausing and resuming puts the main screen back in front, so its list reloads after the
        // editor closed.
        main.pause().resume();
        idle();
        for (Fragment f : main.get().getSupportFragmentManager().getFragments()) {
            if (!(f instanceof CalendarFragment)) continue;
            // A manual layout pass makes the RecyclerView create its row views, so they can be
            // read as children.
            RecyclerView rv = layout(f.getView().findViewById(R.id.recycler_view));
            for (int i = 0; i < rv.getChildCount(); i++) {
                TextView t = rv.getChildAt(i).findViewById(R.id.titleText);
                // Titles must match exactly; rows without a titleText view are skipped.
                if (t != null && t.getText().toString().equals(title)) return rv.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    private String rowTime(String title) {
        return ((TextView) listRow(title).findViewById(R.id.timeText)).getText().toString();
    }

    @Test
    public void newReminderFromFabIsListedWithTimeAndIconAndScheduled() throws Exception {
        Reminder saved = save(newReminder("Dentist", 10, 30), "Dentist");
        assertEquals(tomorrowAt(10, 30).getTimeInMillis(), saved.getNextTimeInMillis());
        assertTrue(alarmSetAt(saved.ringTime));
        assertTrue(rowTime("Dentist").contains(Reminder.formatTime(context, tomorrowAt(10, 30))));
        // The icon view's tag under this key holds the icon file name.
        assertEquals("default.png", listRow("Dentist").findViewById(R.id.imageIcon).getTag(1234567898));

        // An empty name is saved as it is: the code has no check for it.
        saved = save(newReminder("", 11, 0), "");
        assertEquals(tomorrowAt(11, 0).getTimeInMillis(), saved.getNextTimeInMillis());
    }

    @Test
    public void editFromListChangesTimeAndRepeat() throws Exception {
        Reminder r = new Reminder();
        r.title = "Gym";
        r.setNextTime(tomorrowAt(9, 0));
        ReminderEditActivity.scheduleReminder(r);
        // Scheduled and stored before MainActivity starts, so the list shows it on its first load.
        ReminderDatabase.saveReminder(context, r);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        TestDb.awaitBackground();
        listRow("Gym").findViewById(R.id.layoutContent).performClick();
        ReminderEditActivity editor = editor(shadowOf(main.get()).getNextStartedActivity());

        ((WheelTimePicker) editor.findViewById(R.id.wheel_time)).setHour(18, false);
        select(editor, R.id.repeatSpinner, 1); // every_day
        Reminder saved = save(editor, "Gym");
        // The same id shows that the edit updated the row rather than inserting a new one.
        assertEquals(r.reminderId, saved.reminderId);
        assertEquals(tomorrowAt(18, 0).getTimeInMillis(), saved.getNextTimeInMillis());
        assertEquals("every_day", saved.repeat.getType());
        assertTrue(alarmSetAt(saved.ringTime));
        assertTrue(rowTime("Gym").contains(Reminder.formatTime(context, tomorrowAt(18, 0))));
    }

    @Test
    public void daysOfWeekAndOtherRepeatsGiveTheirNextTimes() throws Exception {
        ReminderEditActivity editor = newReminder("Weekly", 8, 0);
        select(editor, R.id.repeatSpinner, 3); // every_daysofweek
        DaysOfWeekLayout days = editor.findViewById(R.id.daysOfWeek);
        assertEquals(View.VISIBLE, days.getVisibility());
        Calendar expected = tomorrowAt(8, 0);
        expected.add(Calendar.DAY_OF_YEAR, 1);
        // Only the weekday after tomorrow's: the first ring is then, the next a week later.
        ViewGroup toggles = (ViewGroup) days.getChildAt(0);
        // Checks toggles one at a time, unchecking the previous one, until the mask holds the
        // weekday of the day after tomorrow; exactly one day is then set.
        for (int i = 0; !days.getDays().isDaySet(WeekdayMask.slotOf(expected)); i++) {
            if (i > 0) ((ToggleButton) toggles.getChildAt(i - 1)).setChecked(false);
            ((ToggleButton) toggles.getChildAt(i)).setChecked(true);
        }
        Reminder weekly = save(editor, "Weekly");
        assertEquals(expected.getTimeInMillis(), weekly.getNextTimeInMillis());
        Calendar next = weekly.getNextTime();
        Reminder.advanceCalendar(next, weekly);
        // The following ring is the same weekday a week on.
        expected.add(Calendar.DAY_OF_YEAR, 7);
        assertEquals(expected.getTimeInMillis(), next.getTimeInMillis());

        editor = newReminder("Pills", 8, 0);
        select(editor, R.id.repeatSpinner, 7); // other: the interval dialog
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((WheelPicker) dialog.findViewById(R.id.wheel_hours)).setSelectedItemPosition(6, false);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Reminder pills = save(editor, "Pills");
        assertEquals("other", pills.repeat.getType());
        next = pills.getNextTime();
        Reminder.advanceCalendar(next, pills);
        assertEquals(tomorrowAt(14, 0).getTimeInMillis(), next.getTimeInMillis());
    }

    @Test
    public void advanceNoticeRingsThatManyMinutesBefore() throws Exception {
        ReminderEditActivity editor = newReminder("Call", 12, 0);
        select(editor, R.id.advanceSpinner, 2); // 15 min
        Reminder saved = save(editor, "Call");
        // 15 minutes before 12:00 tomorrow is 11:45, which is both the notice time and the ring
        // time.
        long expected = tomorrowAt(11, 45).getTimeInMillis();
        assertEquals(15, saved.advanceValue);
        assertEquals(expected, saved.advanceTime);
        assertEquals(expected, saved.ringTime);
        assertTrue(alarmSetAt(expected));
    }

    @Test
    public void intervalMatchingNoPresetSelectsTheOtherEntry() {
        ReminderEditActivity editor = Robolectric.buildActivity(ReminderEditActivity.class).setup().get();
        select(editor, R.id.advanceSpinner, 2); // 15 min
        SpinnerCustom advance = editor.findViewById(R.id.advanceSpinner);
        // 37 matches no preset, so the last entry is selected and shows the value.
        advance.selectInterval(37);
        assertEquals(advance.getCount() - 1, advance.getSelectedItemPosition());
        assertTrue(advance.getSelectedItem().toString().contains("37"));
    }

    @Test
    public void freeIconIsChosenAndShownWhilePaidOnesStayLocked() throws Exception {
        ReminderEditActivity editor = newReminder("Run", 7, 0);
        editor.findViewById(R.id.iconButton).performClick();
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        IconsActivity icons = Robolectric.buildActivity(IconsActivity.class, pick).setup().get();
        idle();

        tapIcon(icons, "#gift.png");
        // A locked icon gives no result, so the editor keeps its icon.
        assertNull(shadowOf(icons).getResultIntent());
        tapIcon(icons, "sport.png");
        assertEquals(Activity.RESULT_OK, shadowOf(icons).getResultCode());
        // The result is handed back by hand, since Robolectric does not deliver it between the two
        // activities.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, shadowOf(icons).getResultIntent());
        assertEquals("sport.png", save(editor, "Run").iconFile);
        assertEquals("sport.png", listRow("Run").findViewById(R.id.imageIcon).getTag(1234567898));
    }

    private static <T extends View> T layout(T v) {
        // A fixed 480 × 4000 pass makes list views create their children; the height is meant to
        // fit every item without scrolling.
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 4000);
        return v;
    }

    /** The grid cell of the named icon, after a layout pass. */
    static ViewGroup iconCell(IconsActivity icons, String name) {
        GridView grid = layout((GridView) ((ViewGroup) icons.findViewById(android.R.id.content)).getChildAt(0));
        for (int i = 0; i < grid.getCount(); i++) {
            // Child index equals item position only while no item is scrolled off, which the tall
            // layout is there to ensure.
            if (grid.getItemAtPosition(i).equals(name)) return (ViewGroup) grid.getChildAt(i);
        }
        throw new AssertionError("no icon " + name);
    }

    static void tapIcon(IconsActivity icons, String name) {
        ViewGroup cell = iconCell(icons, name);
        GridView grid = (GridView) cell.getParent();
        // Sends a real item click on the cell, giving its child index as the position.
        grid.performItemClick(cell, grid.indexOfChild(cell), 0);
    }
}
