package com.dorlavan.reminder.alarm.receiver;

import android.content.Context;
import android.content.Intent;

import b.k.a.a_2;

import com.crashlytics.android.Crashlytics;
import com.dorlavan.reminder.alarm.AlarmNotifier;
import com.dorlavan.reminder.alarm.ReminderManager;

/**
 * Only reschedules. The nested variant also shows the alarm.
 */
public class UpdateAlarmReceiver extends a_2 {
  @Override
  public void onReceive(Context context, Intent intent) {
    Crashlytics.log("UpdateAlarmReceiver receive = " + intent.getAction());
    ReminderManager.start2(context);
  }
  
  /**
   * Same rescheduling, followed by showing the alarm with the false flag.
   */
  public static class WithNotification extends a_2 {
    @Override
    public void onReceive(Context context, Intent intent) {
      Crashlytics.log("UpdateAlarmReceiver-WithNotification receive = " + intent.getAction());
      ReminderManager.start2(context);
      AlarmNotifier.showAlarm(context, false);
    }
  }
}
