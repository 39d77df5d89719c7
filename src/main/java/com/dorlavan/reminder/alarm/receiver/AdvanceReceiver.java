/*
 * Handles a broadcast that names one reminder by id in its "reminder_id" extra. It loads that
 * reminder and, if it is in the advance state, moves its ring time to its next occurrence, saves
 * it and reschedules. It then shows an advance notification for the reminder.
 */
package com.dorlavan.reminder.alarm.receiver;

import android.content.Context;
import android.content.Intent;

import android.content.BroadcastReceiver;

import com.crashlytics.android.Crashlytics;
import com.dorlavan.reminder.alarm.AlarmNotifier;
import com.dorlavan.reminder.alarm.ReminderManager;
import com.dorlavan.reminder.ReminderDatabase;
import com.dorlavan.reminder.smallclass.Reminder;
import com.dorlavan.reminder.smallclass.ReminderList;

public class AdvanceReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    Crashlytics.log("AdvanceReceiver receive");
    // A missing extra gives null, and Long.parseLong throws NumberFormatException for null as well
    // as for non-numeric text, so both cases return without any work.
    String reminderId = intent.getStringExtra("reminder_id");
    long id;
    try {
      id = Long.parseLong(reminderId);
    } catch (NumberFormatException e) {
      return;
    }
    ReminderList db = new ReminderList();
    // The filter is built from the parsed long, so only digits reach the query text.
    db.loadSorted(context, "_id = " + id, null);
    if (db.isEmpty()) return;
    Reminder reminder = db.get(0);

    // Only the advance state changes the stored ring time; the notification below is shown in
    // every state.
    if (reminder.getState() == Reminder.ReminderState.stAdvance) {
      reminder.ringTime = reminder.getNextTimeInMillis();
      ReminderDatabase.saveReminder(context, reminder);
      ReminderManager.startNow(context);
    }
    
    AlarmNotifier notifier = new AlarmNotifier(context);
    notifier.showNotification(3, notifier.buildAdvanceNotification(reminder));
  }
}
