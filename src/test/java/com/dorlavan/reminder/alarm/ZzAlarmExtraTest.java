package com.dorlavan.reminder.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import java.util.Calendar;

/** The alarm jobs of issue 5, run through the real AlarmManager, NotificationManager and receivers. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ZzAlarmExtraTest {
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
        new AlarmNotifier(app).ensureChannels(); // as MainActivity does at start
    }

    @After
    public void tearDown() {
        awaitBackground();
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
        awaitAlarm(r.getState() == Reminder.ReminderState.stAdvance ? AdvanceReceiver.class : AlarmReceiver.class, r.ringTime);
        return r;
    }

    private ScheduledAlarm findAlarm(Class<?> receiver, long at) {
        for (ScheduledAlarm a : alarms.getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (i.getComponent().getClassName().equals(receiver.getName()) && (at < 0 || a.triggerAtTime == at)) return a;
        }
        return null;
    }

    private ScheduledAlarm awaitAlarm(Class<?> receiver, long at) {
        for (int i = 0; i < 100; i++) {
            ScheduledAlarm a = findAlarm(receiver, at);
            if (a != null) {
                awaitBackground();
                return a;
            }
            sleep(50);
        }
        StringBuilder all = new StringBuilder();
        for (ScheduledAlarm a : alarms.getScheduledAlarms())
            all.append(' ').append(shadowOf(a.operation).getSavedIntent().getComponent().getShortClassName()).append('@').append(a.triggerAtTime);
        throw new AssertionError("no " + receiver.getSimpleName() + " alarm at " + at + ", scheduled:" + all);
    }

    /** Joins the threads ReminderManager.cancelReminders starts, so none outlives its step or test. */
    private static void awaitBackground() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().startsWith("app.common.AlarmScheduler")) {
                    try {
                        t.join(5000);
                    } catch (InterruptedException ex) {
                        throw new RuntimeException(ex);
                    }
                    break;
                }
            }
        }
    }

    /** Waits until the alarm is due by the wall clock, then fires it. */
    private void fire(Class<?> receiver, long at) {
        sleep(at - System.currentTimeMillis() + 20);
        alarms.fireAlarm(awaitAlarm(receiver, at));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep(long ms) {
        try {
            if (ms > 0) Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private Reminder load(Reminder r) {
        ReminderList list = new ReminderList();
        list.loadWhere(app, "_id = " + r.reminderId);
        return list.get(0);
    }

    private Notification.Action action(Notification n, String title) {
        for (Notification.Action a : n.actions) if (title.contentEquals(a.title)) return a;
        throw new AssertionError("no action " + title);
    }

    private void send(android.app.PendingIntent pi) throws Exception {
        pi.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A snooze counts from the later of the next time and the current minute. */
    private static long snoozeBase(Reminder r) {
        long now = System.currentTimeMillis();
        return Math.max(r.getNextTimeInMillis(), now - now % MIN);
    }

    @Test
    public void callStopAndSoundOff() throws Exception {
        Reminder r = new Reminder();
        r.title = "Bob"; r.iconFile = "default.png"; r.contactInfo = "Bob&&&+123";
        r.setNextTime(System.currentTimeMillis() + DUE);
        ReminderEditActivity.scheduleReminder(r);
        ReminderDatabase.saveAndRefresh(app, r);
        awaitAlarm(AlarmReceiver.class, r.ringTime);
        fire(AlarmReceiver.class, r.ringTime);
        Notification n = notifications.getNotification(1);
        System.out.println("ACTIONS " + n.actions.length + " large=" + n.extras.get(Notification.EXTRA_LARGE_ICON) + " channel=" + n.getChannelId() + " text=" + n.extras.get(Notification.EXTRA_TEXT) + " ticker=" + n.tickerText);
        System.out.println("REPEAT " + findAlarm(RepeatReceiver.class, -1));
        ActivityController<AlarmActivity> c = Robolectric.buildActivity(AlarmActivity.class, shadowOf(n.fullScreenIntent).getSavedIntent()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        View root = c.get().getWindow().getDecorView();
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bmp));
        try (java.io.FileOutputStream out = new java.io.FileOutputStream("/tmp/alarm-shot.png")) { bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out); }
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
