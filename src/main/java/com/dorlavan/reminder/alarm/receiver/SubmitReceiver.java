/*
 * Moves reminders past their current occurrence, saves them and restarts scheduling. rescheduleAll
 * loads the active reminders and hands them to submitReminders. That method runs submitReminder on
 * each one, then calls ReminderManager.startNow once.
 */
package com.dorlavan.reminder.alarm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.crashlytics.android.Crashlytics;
import com.dorlavan.reminder.PreferencesActivity;
import com.dorlavan.reminder.alarm.ReminderManager;
import com.dorlavan.reminder.edit.ReminderEditActivity;
import com.dorlavan.reminder.ReminderDatabase;
import com.dorlavan.reminder.smallclass.Reminder;
import com.dorlavan.reminder.smallclass.ReminderList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SubmitReceiver extends BroadcastReceiver {
  public static void rescheduleAll(Context context) {
    ArrayList<Reminder> reminders = ReminderList.loadActive(context);

    // With no active reminders, settings are not refreshed and startNow is not called.
    if (reminders.isEmpty()) return;
    SubmitReceiver.submitReminders(context, reminders);
    PreferencesActivity.refreshSettings(context);
  }

  public static void submitReminder(Context context, Reminder reminder) {
    // A reminder that repeats only once just has its active flag flipped and saved, with its times
    // left as they are; for example, true becomes false.
    if (reminder.repeat.isRepeatOne()) {
      reminder.active = ! reminder.active;
      ReminderDatabase.saveReminder(context, reminder);
      return;
    }

    Calendar nextTime = reminder.getNextTime();
    // Moves the next time forward one step, going by the reminder's repeat setting.
    Reminder.advanceCalendar(nextTime, reminder);
    reminder.setNextTime(nextTime);
    ReminderEditActivity.normalizeReminder(reminder);
    // If the advanced ring time is still in the past, the reminder is turned off rather than left
    // to ring at once.
    if (reminder.ringTime < System.currentTimeMillis()) reminder.active = false;
    reminder.snoozeTime = 0;

    ReminderDatabase.saveReminder(context, reminder);
  }

  public static void submitReminders(Context context, List<Reminder> reminders) {
    for (Reminder r : reminders) {
      SubmitReceiver.submitReminder(context, r);
    }

    ReminderManager.startNow(context);
  }

  /**
   * Steps the next time forward until it is no longer before now, and stores it even if no step
   * was needed.
   */
  public static void advanceToFuture(Reminder reminder) {
    Calendar nextTime = reminder.getNextTime();
    Calendar now = Calendar.getInstance();
    while (nextTime.compareTo(now) < 0) {
      Calendar copy = (Calendar) nextTime.clone();
      Reminder.advanceCalendar(nextTime, reminder);
      // If a step leaves the calendar unchanged, the loop stops, since repeating it would never
      // reach the present.
      if (copy.compareTo(nextTime) == 0) {
        break;
      }
    }
    reminder.setNextTime(nextTime);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    Crashlytics.log("SubmitReceiver receive");
    SubmitReceiver.rescheduleAll(context);
  }
}
