/*
 * Holds two receivers that reschedule reminders through ReminderManager.startNow and log the
 * broadcast's action. The nested WithNotification receiver also shows the alarm, passing false.
 */
package com.dorlavan.reminder.alarm.receiver;

import android.content.Context;
import android.content.Intent;

import android.content.BroadcastReceiver;

import com.crashlytics.android.Crashlytics;
import com.dorlavan.reminder.alarm.AlarmNotifier;
import com.dorlavan.reminder.alarm.ReminderManager;

public class UpdateAlarmReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    Crashlytics.log("UpdateAlarmReceiver receive = " + intent.getAction());
    ReminderManager.startNow(context);
  }
  
  public static class WithNotification extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      Crashlytics.log("UpdateAlarmReceiver-WithNotification receive = " + intent.getAction());
      ReminderManager.startNow(context);
      // Runs after rescheduling, so the alarm is shown once the schedule has been updated.
      AlarmNotifier.showAlarm(context, false);
    }
  }
}
