/*
 * Drives the alarm flow end to end under Robolectric. Reminders are saved the way the editor saves
 * them, and the test polls the shadow AlarmManager until their alarm appears. It then sleeps until
 * that alarm is due by the real clock, fires it, and idles the main looper so the receiver's work
 * completes. Notifications are checked by id (1 ringing alarm, 2 next-reminder notice, 3 advance
 * notice), and their action PendingIntents are sent like user taps. After each test, TestDb.reset
 * drains the background threads and closes the database, because scheduling runs off the main
 * thread.
 */
package com.dorlavan.reminder.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorlavan.reminder.R;
import com.dorlavan.reminder.ReminderDatabase;
import com.dorlavan.reminder.TestDb;
import com.dorlavan.reminder.alarm.receiver.AdvanceReceiver;
import com.dorlavan.reminder.alarm.receiver.AlarmReceiver;
import com.dorlavan.reminder.alarm.receiver.RepeatReceiver;
import com.dorlavan.reminder.edit.ReminderEditActivity;
import com.dorlavan.reminder.smallclass.DateTimePickerView;
import com.dorlavan.reminder.smallclass.DigitalClock;
import com.dorlavan.reminder.smallclass.Reminder;
import com.dorlavan.reminder.smallclass.ReminderList;
import com.dorlavan.reminder.smallclass.SnoozeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;

/** The alarm jobs, run through the real AlarmManager, NotificationManager and receivers. */
@RunWith(RobolectricTestRunner.class)
public class AlarmJobsTest {
    /**
     * One minute in ms, used for advance, snooze and interval arithmetic.
     */
    private static final long MIN = 60_000L;
    /** A reminder "due now" is saved this many ms ahead: saving must schedule it while still in the future. */
    private static final long DUE = 3000;
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Channels must exist before the receivers post notifications.
        new AlarmNotifier(app).ensureChannels(); // as MainActivity does at start
    }

    @After
    public void tearDown() {
        TestDb.reset();
    }

    /** Saves the way the editor does: scheduleReminder, then saveAndRefresh (reschedules in the background). */
    private Reminder save(String title, String repeat, long next, int advance) {
        Reminder r = new Reminder();
        r.title = title;
        r.iconFile = "default.png";
        r.repeat.setType(repeat);
        r.setNextTime(next);
        r.advanceValue = advance;
        ReminderEditActivity.scheduleReminder(r);
        ReminderDatabase.saveAndRefresh(app, r);
        // A reminder whose advance notice is still ahead rings first through AdvanceReceiver, and
        // any other through AlarmReceiver; waiting for that alarm also waits out the background
        // reschedule that saveAndRefresh started.
        awaitAlarm(r.getState() == Reminder.ReminderState.stAdvance ? AdvanceReceiver.class : AlarmReceiver.class, r.ringTime);
        return r;
    }

    private ScheduledAlarm findAlarm(Class<?> receiver, long at) {
        for (ScheduledAlarm a : alarms.getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            // A negative time matches any trigger time, so callers can ask whether a receiver has
            // any alarm at all; the first match is returned.
            if (i.getComponent().getClassName().equals(receiver.getName()) && (at < 0 || a.triggerAtTime == at)) return a;
        }
        return null;
    }

    private ScheduledAlarm awaitAlarm(Class<?> receiver, long at) {
        // Polls up to 100 times at 50 ms, about 5 s, because the alarm is set from a background
        // thread.
        for (int i = 0; i < 100; i++) {
            ScheduledAlarm a = findAlarm(receiver, at);
            if (a != null) {
                // Even once the alarm shows, the thread that set it may still be writing, so it is
                // joined before the test goes on.
                TestDb.awaitBackground();
                return a;
            }
            sleep(50);
        }
        // On timeout the message lists every scheduled alarm as receiver@time, to show what was
        // set instead.
        StringBuilder all = new StringBuilder();
        for (ScheduledAlarm a : alarms.getScheduledAlarms())
            all.append(' ').append(shadowOf(a.operation).getSavedIntent().getComponent().getShortClassName()).append('@').append(a.triggerAtTime);
        throw new AssertionError("no " + receiver.getSimpleName() + " alarm at " + at + ", scheduled:" + all);
    }

    /** Waits until the alarm is due by the wall clock, then fires it. */
    private void fire(Class<?> receiver, long at) {
        // Sleeps until 20 ms past the trigger time, so a receiver that compares the ring time with
        // the wall clock treats it as due; for a past time the sleep is skipped.
        sleep(at - System.currentTimeMillis() + 20);
        alarms.fireAlarm(awaitAlarm(receiver, at));
        // Runs the broadcast and everything it posts to the main thread before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep(long ms) {
        try {
            // A zero or negative wait does nothing; an interrupt is rethrown unchecked.
            if (ms > 0) Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private Reminder load(Reminder r) {
        ReminderList list = new ReminderList();
        // Rereads the row by its id to see what the receivers wrote; get(0) fails if the row is
        // gone.
        list.loadWhere(app, "_id = " + r.reminderId);
        return list.get(0);
    }

    private Notification.Action action(Notification n, String title) {
        // Action titles are CharSequences, so contentEquals compares text rather than object type.
        for (Notification.Action a : n.actions) if (title.contentEquals(a.title)) return a;
        throw new AssertionError("no action " + title);
    }

    private void send(android.app.PendingIntent pi) throws Exception {
        pi.send();
        // Idling lets the broadcast or activity start behind the PendingIntent finish before the
        // test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A snooze counts from the later of the next time and the current minute. */
    private static long snoozeBase(Reminder r) {
        long now = System.currentTimeMillis();
        // Example: at 10:07:30 the current minute starts at 10:07:00, so a reminder due 10:07:03
        // snoozes from 10:07:03, and one due 10:06:00 snoozes from 10:07:00.
        return Math.max(r.getNextTimeInMillis(), now - now % MIN);
    }

    @Test
    public void dueReminderPostsAlarmOpensAlarmActivityAndSchedulesNext() {
        long now = System.currentTimeMillis();
        // A second reminder an hour ahead checks that firing the due one leaves the later alarm
        // scheduled and out of the ringing list.
        Reminder later = save("Later", "repeat_one", now + 60 * MIN, 0);
        Reminder due = save("Dentist", "repeat_one", now + DUE, 0);

        fire(AlarmReceiver.class, due.ringTime);

        Notification n = notifications.getNotification(1);
        assertEquals("Dentist", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(2, n.actions.length); // Complete and Snooze; no contact, so no Call
        action(n, "Complete");
        action(n, "Snooze");
        assertNotNull(findAlarm(AlarmReceiver.class, later.ringTime));

        // The full-screen intent is what opens AlarmActivity, so building from it tests the screen
        // with the extras the notification really carries.
        Intent screen = shadowOf(n.fullScreenIntent).getSavedIntent();
        AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class, screen).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
        String row = text(list.findViewHolderForAdapterPosition(0).itemView, R.id.titleText);
        assertTrue(row, row.contains("Dentist"));
    }

    @Test
    public void eachRingingReminderCallsItsOwnContact() throws Exception {
        long now = System.currentTimeMillis();
        // Bob rings at 2 × DUE and Anna at DUE, so the loop fires them in ring order.
        Reminder bob = save("Call Bob", "repeat_one", now + 2 * DUE, 0);
        Reminder anna = save("Call Anna", "repeat_one", now + DUE, 0);
        // Contacts are added after scheduling; the resave only updates the stored rows, which the
        // receivers read when they fire.
        bob.contactInfo = "Bob&&&555-0202";
        ReminderDatabase.saveReminder(app, bob);
        anna.contactInfo = "Anna&&&555-0101";
        ReminderDatabase.saveReminder(app, anna);

        for (Reminder r : new Reminder[]{anna, bob}) {
            fire(AlarmReceiver.class, r.ringTime);
            // Notification 1 now shows the reminder just fired, so each Call must dial that
            // reminder's own contact.
            send(action(notifications.getNotification(1), "Call").actionIntent);
            Intent dial = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals("tel:" + r.getContactName(), dial.getDataString());
            // Calling also completes a one-off reminder, so it is left inactive.
            assertFalse(load(r).active);
        }
    }

    @Test
    public void completeTurnsOneOffOffAndMovesRepeatingOn() throws Exception {
        long now = System.currentTimeMillis();
        // Both are due at the same instant, so firing once rings both, and Complete acts on each:
        // the one-off turns off and the daily one moves a day on.
        Reminder daily = save("Daily", "every_day", now + DUE, 0);
        Reminder once = save("Once", "repeat_one", now + DUE, 0);
        fire(AlarmReceiver.class, once.ringTime);

        send(action(notifications.getNotification(1), "Complete").actionIntent);

        assertFalse(load(once).active);
        Reminder moved = load(daily);
        assertTrue(moved.active);
        // Example: due at T, the daily reminder's next time becomes T + 1,440 minutes, and a new
        // alarm is set for it.
        assertEquals(daily.getNextTimeInMillis() + 24 * 60 * MIN, moved.getNextTimeInMillis());
        assertNotNull(findAlarm(AlarmReceiver.class, moved.ringTime));
    }

    @Test
    public void snoozeFromNotificationMovesRingTimeAndSchedulesIt() throws Exception {
        Reminder due = save("Call mum", "every_week", System.currentTimeMillis() + DUE, 0);
        fire(AlarmReceiver.class, due.ringTime);

        send(action(notifications.getNotification(1), "Snooze").actionIntent);
        Intent started = shadowOf(app).getNextStartedActivity();
        SnoozeActivity snooze = Robolectric.buildActivity(SnoozeActivity.class, started).setup().get();
        RecyclerView list = (RecyclerView) ((ViewGroup) snooze.findViewById(android.R.id.content)).getChildAt(0);
        // The base is taken just before the click, so the minute used matches the one the snooze
        // code sees.
        long base = snoozeBase(due);
        list.findViewHolderForAdapterPosition(0).itemView.performClick(); // "5 min"
        long expected = base + 5 * MIN;

        Reminder snoozed = load(due);
        assertEquals(expected, snoozed.ringTime);
        assertEquals(Reminder.ReminderState.stSnooze, snoozed.getState());
        // A snooze moves only the ring time; the repeating series keeps its next time.
        assertEquals(due.getNextTimeInMillis(), snoozed.getNextTimeInMillis()); // the series stays
        awaitAlarm(AlarmReceiver.class, expected);
        assertTrue(snooze.isFinishing());
    }

    @Test
    public void snoozeOtherFromAlarmActivityMovesToPickedTime() {
        Reminder due = save("Pills", "repeat_one", System.currentTimeMillis() + DUE, 0);
        fire(AlarmReceiver.class, due.ringTime);
        ActivityController<AlarmActivity> controller = Robolectric.buildActivity(AlarmActivity.class,
                shadowOf(notifications.getNotification(1).fullScreenIntent).getSavedIntent()).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler_view);

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnSnooze).performClick();
        ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        // Item 6 of the snooze popup is the "Other..." entry, which opens the date and time
        // dialog.
        assertEquals("Other...", menu.getAdapter().getItem(6).toString());
        menu.performItemClick(null, 6, 6);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Calendar target = Calendar.getInstance();
        target.add(Calendar.HOUR_OF_DAY, 2);
        findPicker(dialog.getWindow().getDecorView()).setCalendar(target, false); // the user turns the wheels
        // The base is read right before confirming, for the same reason as in the notification
        // snooze test.
        long base = snoozeBase(due);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        target.set(Calendar.SECOND, 0);
        target.set(Calendar.MILLISECOND, 0);
        // The picker holds whole minutes, and the snooze adds whole minutes to the base. Example:
        // base 10:07:03 and target 12:07:00 are 7,197,000 ms apart, which is 119 whole minutes, so
        // the ring time is 12:06:03.
        long expected = base + (target.getTimeInMillis() - base) / MIN * MIN;
        assertEquals(expected, load(due).ringTime);
        assertTrue(controller.get().isFinishing()); // its only reminder left the list
        // The activity is torn down before the alarm check so that its lifecycle work has run.
        controller.pause().stop().destroy();
        assertNotNull(findAlarm(AlarmReceiver.class, expected));
    }

    /**
     * Depth-first search of a view tree; returns the first DateTimePickerView found, or null if
     * there is none.
     */
    private static DateTimePickerView findPicker(View v) {
        if (v instanceof DateTimePickerView) return (DateTimePickerView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                DateTimePickerView found = findPicker(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void alarmClockReattachedTicksOnceASecond() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        int[] ticks = {0};
        // Counts invalidate calls, which the clock makes once per tick.
        DigitalClock clock = new DigitalClock(screen) {
            @Override
            public void invalidate() {
                ticks[0]++;
                super.invalidate();
            }
        };
        ViewGroup root = screen.findViewById(android.R.id.content);
        root.addView(clock);
        // Detaching and reattaching is the case under test: a tick loop left running from the
        // first attach would about double the count.
        root.removeView(clock);
        root.addView(clock);
        // Ticks from the attaches themselves are dropped before the clock is measured.
        ticks[0] = 0;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Ten seconds of looper time allows one tick per second plus one at the edge, hence at
        // most 11.
        assertTrue("ticks " + ticks[0], ticks[0] <= 11);
    }

    @Test
    public void advanceNoticeRingsFirstThenItsOwnAlarmIsSet() {
        // With a 1-minute advance, the notice rings at next − MIN, which is now + DUE, still in
        // the future when saved.
        long next = System.currentTimeMillis() + MIN + DUE;
        Reminder r = save("Meeting", "repeat_one", next, 1);
        assertEquals(next - MIN, r.ringTime);
        // While the notice is pending, no main alarm is set yet.
        assertNull(findAlarm(AlarmReceiver.class, -1));

        fire(AdvanceReceiver.class, r.ringTime);

        Notification notice = notifications.getNotification(3);
        assertEquals("Meeting in 1 min", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(notifications.getNotification(1));
        // After the notice, the ring time moves to the reminder's own time, and its alarm replaces
        // the advance alarm.
        assertEquals(next, load(r).ringTime);
        assertNotNull(findAlarm(AlarmReceiver.class, next));
        assertNull(findAlarm(AdvanceReceiver.class, -1));
    }

    @Test
    public void unansweredAlarmRepostsEveryIntervalUpToTheCount() {
        // Reposts every 15 minutes, at most twice; both preferences are stored as strings.
        prefs.edit().putString("pref_time_repeat_notif", "15").putString("pref_repeat_notif_times", "2").apply();
        Reminder due = save("Water plants", "repeat_one", System.currentTimeMillis() + DUE, 0);
        fire(AlarmReceiver.class, due.ringTime);

        for (int i = 0; i < 2; i++) {
            ScheduledAlarm repeat = findAlarm(RepeatReceiver.class, -1);
            long wait = repeat.triggerAtTime - System.currentTimeMillis();
            // The repeat is set 15 minutes after the alarm fired, so by now a little less than
            // that is left.
            assertTrue("repeat in " + wait + " ms", wait > 14 * MIN && wait <= 15 * MIN);
            // Clearing notification 1 first means a notification found afterwards must have been
            // reposted by the repeat.
            app.getSystemService(NotificationManager.class).cancel(1);
            alarms.fireAlarm(repeat); // a RepeatReceiver does not look at the clock: fired without waiting 15 min
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(notifications.getNotification(1));
        }
        // After the second repost the count is used up, and no further repeat is scheduled.
        assertNull(findAlarm(RepeatReceiver.class, -1));
    }

    @Test
    public void nextReminderNotificationFollowsTheSetting() {
        save("Dinner", "repeat_one", System.currentTimeMillis() + 120 * MIN, 0);
        // Notification 2 announces the next reminder by default.
        assertEquals("Dinner", notifications.getNotification(2).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        prefs.edit().putBoolean("pref_show_notif_next_reminder", false).apply();
        // Any time-change broadcast makes the app recompute its notifications, so the new setting
        // takes effect without a save.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notifications.getNotification(2));
    }

    @Test
    public void bootReschedulesTheNextAlarm() {
        Reminder r = save("Gym", "every_day", System.currentTimeMillis() + 60 * MIN, 0);
        // Cancelling the exact PendingIntent removes the alarm, just as a reboot does.
        app.getSystemService(AlarmManager.class).cancel(findAlarm(AlarmReceiver.class, r.ringTime).operation); // a reboot drops alarms

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        // The rescheduled alarm must land on the same ring time that was stored.
        assertNotNull(findAlarm(AlarmReceiver.class, r.ringTime));
    }

    @Test
    public void timeLeftToastRoundsADayLessASecondUpToTheDay() {
        for (int days = 1; days <= 2; days++) {
            // Saved a tenth of a second into the minute it rings at, one or two days ahead.
            ReminderManager.announceTimeLeft(app, System.currentTimeMillis() + days * 24 * 60 * MIN - 100);
            shadowOf(Looper.getMainLooper()).idle();
            // A day less 100 ms must read as one whole day, not 23 hours; two days less 100 ms
            // reads "2 days".
            assertEquals("The reminder will ring in " + days + (days == 1 ? " day" : " days"), ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Reads the text of a TextView with the given id inside a row.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
