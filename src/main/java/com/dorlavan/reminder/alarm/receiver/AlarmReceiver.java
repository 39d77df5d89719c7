/*
 * Handles the main alarm broadcast by restarting repeat scheduling, refreshing settings and
 * rescheduling reminders. Only after that does it show the alarm, passing true, where the repeat
 * receivers pass false.
 */
package com.dorlavan.reminder.alarm.receiver;

import android.content.Context;
import android.content.Intent;

import android.content.BroadcastReceiver;

import com.crashlytics.android.Crashlytics;
import com.dorlavan.reminder.PreferencesActivity;
import com.dorlavan.reminder.alarm.AlarmNotifier;
import com.dorlavan.reminder.alarm.RepeatManager;
import com.dorlavan.reminder.alarm.ReminderManager;

public class AlarmReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    Crashlytics.log("AlarmReceiver receive");
    
    RepeatManager.startNow(context);
    PreferencesActivity.refreshSettings(context);
    ReminderManager.startNow(context);

    AlarmNotifier.showAlarm(context, true);
  }
}
