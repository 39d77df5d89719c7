package com.dorlavan.reminder.alarm.receiver;

import android.content.Context;
import android.content.Intent;

import b.k.a.a_2;

import com.crashlytics.android.Crashlytics;
import com.dorlavan.reminder.PreferencesActivity;
import com.dorlavan.reminder.alarm.AlarmNotifier;
import com.dorlavan.reminder.alarm.RepeatManager;
import com.dorlavan.reminder.alarm.ReminderManager;

public class AlarmReceiver extends a_2 {
  @Override
  public void onReceive(Context context, Intent intent) {
    Crashlytics.log("AlarmReceiver receive");
    
    // Repeat state, settings and scheduling are all refreshed before the alarm itself is shown.
    RepeatManager.start3(context);
    PreferencesActivity.refreshSettings(context);
    ReminderManager.start2(context);

    AlarmNotifier.showAlarm(context, true);
  }
}
