package com.dorlavan.reminder.alarm.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import android.content.BroadcastReceiver;

import com.crashlytics.android.Crashlytics;
import com.dorlavan.reminder.alarm.AlarmNotifier;
import com.dorlavan.reminder.alarm.RepeatManager;
import com.dorlavan.reminder.old.TimeFormatHelper;

public class RepeatReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    Crashlytics.log("RepeatReceiver receive");
    AlarmNotifier.showAlarm(context, false);

    SharedPreferences prefs = TimeFormatHelper.getPreferences(context);
    // The count starts at 0 when the key is absent. apply() updates the in-memory value at once,
    // so startNow already sees the new count.
    int repeatTimes = prefs.getInt(RepeatManager.repeatTimesKey, 0);
    prefs.edit().putInt(RepeatManager.repeatTimesKey, repeatTimes + 1).apply();

    RepeatManager.startNow(context);
  }
}
