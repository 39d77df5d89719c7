/*
 * Schedules the repeated re-alert for reminders through AlarmScheduler's helpers. doWork replaces
 * any pending repeat alarm with one set 'pref_time_repeat_notif' minutes from now. It schedules
 * nothing when the interval is zero or when the stored count has reached
 * 'pref_repeat_notif_times'. stopRepeats clears the count and cancels the pending alarm.
 */
package com.dorlavan.reminder.alarm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.common.AlarmScheduler;

import com.crashlytics.android.Crashlytics;
import com.dorlavan.reminder.alarm.receiver.RepeatReceiver;
import com.dorlavan.reminder.old.TimeFormatHelper;

public class RepeatManager extends AlarmScheduler {
    /**
     * The count lives in TimeFormatHelper's preferences, apart from the default preferences that
     * hold the settings.
     */
    public static String repeatTimesKey = "repeat_notif_times_iterator";

    public RepeatManager(Context context) {
        super(context);
    }

    private static void clearRepeatCount(Context context) {
        TimeFormatHelper.getPreferences(context).edit().remove(repeatTimesKey).apply();
    }

    public static void startNow(Context context) {
        new RepeatManager(context).doWork();
    }

    private void cancelRepeatAlarm() {
        cancelAlarm(createRepeatIntent());
    }

    static void stopRepeats(Context context) {
        clearRepeatCount(context);
        new RepeatManager(context).cancelRepeatAlarm();
    }

    private PendingIntent createRepeatIntent() {
        return PendingIntent.getBroadcast(this, 0, new Intent(this, RepeatReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    protected void doWork() {
        cancelAlarm(createRepeatIntent());
        Crashlytics.log("RepeatManager start");
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // The default of 15 minutes gives 900,000 ms; '0' disables repeats and resets the count.
        long repeatMins = Integer.parseInt(sp.getString("pref_time_repeat_notif", "15"));
        long repeatTime = repeatMins * 60 * 1000;
        if (repeatTime == 0) {
            clearRepeatCount(this);
            return;
        }

        // -1 means no limit. With a limit of 3, a stored count of 3 clears the count and schedules
        // nothing, while a count of 2 schedules the next repeat.
        int remTimesLimit = Integer.parseInt(sp.getString("pref_repeat_notif_times", "-1"));
        if (remTimesLimit == -1) {
            scheduleAlarm(createRepeatIntent(), System.currentTimeMillis() + repeatTime);
            return;
        }

        int count = TimeFormatHelper.getPreferences(this).getInt(repeatTimesKey, 0);
        if (count >= remTimesLimit) {
            clearRepeatCount(this);
        } else {
            scheduleAlarm(createRepeatIntent(), System.currentTimeMillis() + repeatTime);
        }
    }
}
