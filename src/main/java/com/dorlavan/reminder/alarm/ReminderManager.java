/*
 * Keeps one system alarm pending for the earliest active reminder still in the future, using the
 * scheduling helpers inherited from AlarmScheduler. doWork cancels the old alarm and advance
 * intents. If that reminder is in its advance state, it schedules the advance intent for its ring
 * time; otherwise it schedules the plain alarm intent. It then refreshes the ongoing next-reminder
 * notification (id 2) and, when no reminder is active, stops repeats and clears the alarm
 * notification (id 1). Last it updates the widgets.
 */
package com.dorlavan.reminder.alarm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.common.AlarmScheduler;
import app.common.MessageUtil;
import app.common.RelativeDateFormatter;

import com.crashlytics.android.Crashlytics;
import com.dorlavan.reminder.R;
import com.dorlavan.reminder.alarm.receiver.AdvanceReceiver;
import com.dorlavan.reminder.alarm.receiver.AlarmReceiver;
import com.dorlavan.reminder.alarm.receiver.UpdateAlarmReceiver;
import com.dorlavan.reminder.smallclass.Reminder;
import com.dorlavan.reminder.smallclass.ReminderList;
import com.dorlavan.reminder.widget.WidgetProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

public class ReminderManager extends AlarmScheduler {
    ReminderManager(Context context) {
        super(context);
    }

    /**
     * Every intent here uses request code 0 but targets a different receiver, so they stay
     * distinct. Extras aren't part of PendingIntent matching, so an advance intent built for any
     * reminder, or for null, cancels the pending one. FLAG_UPDATE_CURRENT writes this reminder's
     * id into it.
     */
    private PendingIntent createAdvanceIntent(Reminder reminder) {
        Intent intent = new Intent(this, AdvanceReceiver.class);
        if (reminder != null) {
            intent.putExtra("reminder_id", String.valueOf(reminder.reminderId));
        }
        return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Returns the active reminder with the earliest ring time after now, or null if there is none.
     * The comparator compares signs rather than casting the long difference to int, which could
     * overflow. Reminders with equal ring times count as equal, so the set keeps only the first
     * one the list yields.
     */
    public static Reminder findNextReminder(Context context) {
        Set<Reminder> sortedSet = new TreeSet<>(new Comparator<Reminder>() {
            @Override
            public int compare(Reminder r1, Reminder r2) {
                long diff = r1.ringTime - r2.ringTime;
                return diff > 0 ? 1 : diff < 0 ? -1 : 0;
            }
        });
        final ReminderList list = new ReminderList();
        list.loadWhere(context, "is_active = 1 and ring_time > " + System.currentTimeMillis());
        sortedSet.addAll(list);
        if (sortedSet.iterator().hasNext())
            return  sortedSet.iterator().next();
        return null;
    }

    /**
     * Shows a toast with the time remaining until the given moment.
     */
    public static void announceTimeLeft(Context context, long time) {
        Calendar now = Calendar.getInstance();
        // Calculate date/times
        Calendar timeLeft = (Calendar) now.clone();
        long diff = time - now.getTimeInMillis();
        if (diff < 0) return;
        // GMT has no offset, so the difference read as a date yields its hours and minutes
        // directly as clock fields.
        timeLeft.setTimeZone(TimeZone.getTimeZone("GMT"));
        timeLeft.setTimeInMillis(diff);
        // round a time just short of a full minute up to that minute
        if (timeLeft.get(Calendar.SECOND) == 59) timeLeft.add(Calendar.SECOND, 1);
        // Days come from the rounded time in millis, because HOUR_OF_DAY wraps at 24.
        int days = (int) (timeLeft.getTimeInMillis() / (1000 * 60 * 60 * 24));
        // For example, 90,059,000 ms is 1 day 1 h 0 min 59 s; the rounding makes it 1 day 1 h 1
        // min, so days, hours and minutes are all 1.
        int hours = timeLeft.get(Calendar.HOUR_OF_DAY);
        int minutes = timeLeft.get(Calendar.MINUTE);
        List<String> formatList = new ArrayList<>();
        if (days > 0) formatList.add(context.getResources().getQuantityString(R.plurals.plural_day, days, days));
        if (hours > 0) formatList.add(hours + " " + context.getString(R.string.short_hour));
        if (minutes > 0) formatList.add(minutes + " " + context.getString(R.string.short_minute));
        String format = "";
        // Parts are separated by commas, except the last pair, which is joined with the 'and'
        // string: three parts give 'a, b and c', two give 'a and b'.
        for (int i = 0; i < formatList.size(); i++) {
            format += formatList.get(i);
            if (i < formatList.size() - 2) format += ", ";
            if (i == formatList.size() - 2) format += " " + context.getString(R.string.and) + " ";
        }
        // Under a minute no part is non-zero, so only the seconds show: 30,000 ms gives '30' plus
        // the short second label.
        if (formatList.isEmpty()) format = timeLeft.get(Calendar.SECOND) + " " + context.getString(R.string.short_second);
        String shortText = String.format(context.getString(R.string.m_this_rem_bell), format);
        if (shortText != null && !shortText.isEmpty()) MessageUtil.toast(context, shortText);
    }

    public static void startNow(Context context) {
        new ReminderManager(context).doWork();
    }

    private PendingIntent createUpdateIntent() {
        return PendingIntent.getBroadcast(this, 0, new Intent(this, UpdateAlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void cancelReminders(Context context) {
        new ReminderManager(context).runInBackground();
    }

    private PendingIntent createAlarmIntent() {
        return PendingIntent.getBroadcast(this, 0, new Intent(this, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    protected void doWork() {
        Crashlytics.log("ReminderManager start");
        Reminder reminder = findNextReminder(this);
        // Both old alarms are cancelled first, so none stays pending when no reminder is left.
        cancelAlarm(createAlarmIntent());
        cancelAlarm(createAdvanceIntent(reminder));

        if (reminder != null) {
            PendingIntent intent = createAlarmIntent();
            if (reminder.getState() == Reminder.ReminderState.stAdvance) {
                intent = createAdvanceIntent(reminder);
            }
            scheduleAlarm(intent, reminder.ringTime);
        }

        // A null reminder cancels the next-reminder notification, unless that channel is silenced.
        scheduleNextNotification(this, reminder);

        ReminderList list = ReminderList.loadActive(this);
        if (list.isEmpty()) {
            RepeatManager.stopRepeats(this);
            new AlarmNotifier(this).cancelNotification(1);
        }
        WidgetProvider.updateAll(this);
    }

    public void scheduleNextNotification(Context context, Reminder reminder) {
        if (AlarmNotifier.isChannelSilenced(context, "channel_next_id")) return;
        // cancel the old intent
        cancelAlarm(createUpdateIntent());
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (reminder != null && prefs.getBoolean("pref_show_notif_next_reminder", true)) {
            AlarmNotifier notifier = new AlarmNotifier(context);
            notifier.showNotification(2, notifier.buildNextReminderNotification(reminder));
            // When RelativeDateFormatter.isTomorrow holds for the ring time the notification shows,
            // an update is set for the coming local midnight.
            if (RelativeDateFormatter.isTomorrow(reminder.getRingTime())) {
                // Today at 00:00 plus one day is the coming local midnight; at 22:15 it yields
                // 00:00 of the next day.
                final Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                calendar.add(Calendar.DATE, 1);
                scheduleAlarm(createUpdateIntent(), calendar.getTimeInMillis());
            }
        } else {
            new AlarmNotifier(context).cancelNotification(2);
        }
    }


}
