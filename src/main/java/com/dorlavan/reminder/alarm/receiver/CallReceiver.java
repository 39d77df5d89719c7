/*
 * Handles an action that dials for a reminder. It opens the dialer, then submits the reminder so
 * it moves past this occurrence, and reschedules.
 */
package com.dorlavan.reminder.alarm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dorlavan.reminder.alarm.ReminderManager;
import com.dorlavan.reminder.smallclass.Reminder;

public class CallReceiver extends BroadcastReceiver {
  public static void dialNumber(Context context, String phoneNumber) {
    Intent callIntent = new Intent(Intent.ACTION_DIAL);
    callIntent.setData(Uri.parse("tel:" + phoneNumber));
    // The context may not be an Activity, and starting an activity from such a context needs a new
    // task.
    callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(callIntent);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // The intent must carry a serialized Reminder under "reminder".
    Reminder reminder = (Reminder) intent.getExtras().getSerializable("reminder");

    // The value from getContactName is what goes after "tel:".
    CallReceiver.dialNumber(context, reminder.getContactName());
    SubmitReceiver.submitReminder(context, reminder);
    ReminderManager.startNow(context);
  }
}
