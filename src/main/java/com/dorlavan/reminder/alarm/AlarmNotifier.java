/*
 * Builds and posts the app's reminder notifications: the alarm notification for all active
 * reminders (id 1, via showAlarm), a heads-up for a reminder in advance, and an ongoing
 * low-priority next-reminder notification. Every builder shares the accent color, small icon and
 * an optional large icon from assets. Before Android O, applyNotificationDefaults adds vibration,
 * sound and lights to the builder; from O on, those come from the alarm channel instead. The alarm
 * channel's id is random and kept in the 'channel_alarm' preference, so ensureChannels is expected
 * to have run before anything is posted.
 */
package com.dorlavan.reminder.alarm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.dorlavan.reminder.MainActivity;
import com.dorlavan.reminder.PreferencesActivity;
import com.dorlavan.reminder.R;
import com.dorlavan.reminder.alarm.receiver.CallReceiver;
import com.dorlavan.reminder.alarm.receiver.SubmitReceiver;
import com.dorlavan.reminder.edit.IconsActivity;
import com.dorlavan.reminder.eventrecyclerview.EventViewHolder;
import com.dorlavan.reminder.smallclass.SnoozeActivity;
import com.dorlavan.reminder.smallclass.Reminder;
import com.dorlavan.reminder.smallclass.ReminderList;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class AlarmNotifier extends ContextWrapper {
    /**
     * Shared by all three builders in this class.
     */
    public static final int accentColor = Color.parseColor("#15bb15");

    /**
     * Filled lazily by getNotificationManager; null until first requested.
     */
    private NotificationManager nm;

    public AlarmNotifier(Context base) {
        super(base);

    }

    /**
     * Expects a non-empty list, since the single-reminder branch reads get(0); showAlarm returns
     * early on an empty list to keep this true. With several reminders the title is the generic
     * 'reminders' string and each reminder becomes one inbox line of ring time plus formatted
     * title. With one reminder, its formatted title is both the content title and the ticker, and
     * no lines are added.
     */
    private NotificationCompat.Builder buildAlarmNotification(ReminderList reminders, boolean showIntent) {
        List<String> lines = new ArrayList<>();
        String title = null, contentText;
        if (reminders.size() > 1) {
            contentText = getString(R.string.reminders);
            for(int i = 0; i < reminders.size(); i++) {
                Reminder r = reminders.get(i);
                lines.add(String.format("%s %s", r.getRingTimeText(this), EventViewHolder.formatTitle(r)));
            }
        } else {
            contentText = EventViewHolder.formatTitle(reminders.get(0));
            title = contentText;
        }
        // Tapping the notification and the full-screen action both open AlarmActivity. NEW_TASK is
        // needed because startActivity may be called below from a non-activity context.
        Intent fullScreenIntent = new Intent(this, AlarmActivity.class);
        fullScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(this, 0, fullScreenIntent, 0);

        PendingIntent submitIntent = PendingIntent.getBroadcast(this, 2,
                new Intent(this, SubmitReceiver.class), 0);

        PendingIntent snoozeIntent = PendingIntent.getActivity(this, 3,
                new Intent(this, SnoozeActivity.class), 0);

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        for (int i = 0; i < lines.size(); i++) {
            inboxStyle.addLine(lines.get(i));
        }

        NotificationCompat.Builder nb = new NotificationCompat.Builder(this, getAlarmChannelId(this));
        nb.setTicker(title);
        nb.setContentIntent(fullScreenPendingIntent);
        nb.setWhen(System.currentTimeMillis());
        nb.setColor(accentColor);
        nb.setAutoCancel(false);
        nb.setOngoing(false);
        nb.setContentTitle(contentText);
        // With several reminders the collapsed text is the list's toString form, so lines 'A' and
        // 'B' give '[A, B]'. With one reminder it stays empty and only the title shows.
        nb.setContentText(lines.isEmpty() ? "" : lines.toString());
        nb.setStyle(inboxStyle);
        nb.setPriority(NotificationCompat.PRIORITY_MAX);
        nb.setSmallIcon(R.drawable.ic_notification);
        nb.addAction(android.R.drawable.ic_lock_power_off, getString(R.string.complete), submitIntent);
        nb.addAction(android.R.drawable.ic_menu_rotate, getString(R.string.snooze), snoozeIntent);

        // The full-screen alarm needs both the caller's request and the
        // 'pref_show_screen_reminder' preference, which counts as true when unset.
        if (showIntent && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_show_screen_reminder", true)) {
            // From Android Q the screen is launched through the notification's full-screen intent.
            // On older versions the activity is started directly, while the notification is still
            // being built.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                nb.setFullScreenIntent(fullScreenPendingIntent, true);
            } else {
                startActivity(fullScreenIntent);
            }
        }
        // Several reminders share 'default.png'. A missing or unreadable asset just leaves the
        // notification without a large icon.
        String iconName = reminders.size() > 1 ? "default.png" : reminders.get(0).iconFile;
        AssetManager am = getAssets();
        try (InputStream in = am.open(IconsActivity.assetPath(iconName))) {
            nb.setLargeIcon(BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            // the large icon is optional
        }
        // The call action is added only for a single reminder with a contact name.
        // FLAG_UPDATE_CURRENT puts this reminder into the extras of any earlier call intent.
        if (reminders.size() == 1 && !reminders.get(0).getContactName().isEmpty()) {
            Intent callIntent = new Intent(this, CallReceiver.class);
            callIntent.putExtra("reminder", reminders.get(0));
            PendingIntent callPendingIntent = PendingIntent.getBroadcast(this, 1, callIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            nb.addAction(android.R.drawable.ic_menu_call, getString(R.string.call), callPendingIntent);
        }
        applyNotificationDefaults(nb);
        return nb;
    }


    /**
     * Returns the id stored by createAlarmChannel, or an empty string if none was stored yet.
     */
    public static String getAlarmChannelId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("channel_alarm", "");
    }

    /**
     * Posting under id 1 replaces any earlier alarm notification; nothing is posted when no
     * reminder is active.
     */
    public static void showAlarm(Context context, boolean showIntent) {
        ReminderList reminders = ReminderList.loadActive(context);
        if(reminders.isEmpty()) return;

        AlarmNotifier notifier = new AlarmNotifier(context);
        notifier.showNotification(1, notifier.buildAlarmNotification(reminders, showIntent));
    }

    /**
     * The category is set on every version. The rest applies only below Android O, where there is
     * no channel to carry sound, vibration and lights.
     */
    private void applyNotificationDefaults(NotificationCompat.Builder notification) {
        notification.setCategory("reminder");
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return;
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean vibrate = pref.getBoolean("pref_notification_vibrate", true);
        // The first value is a delay and the rest alternate on and off: wait 1 s, vibrate 1 s,
        // pause 200 ms, vibrate 1 s. The lights below blink 200 ms on and 2000 ms off.
        if (vibrate) notification.setVibrate(new long[]{1000L, 1000L, 200L, 1000L});
        Uri ringTone = PreferencesActivity.getNotificationSound(pref);
        notification.setSound(ringTone);

        int lightColor = getLightColor(this);
        notification.setLights(lightColor, 200, 2000);
    }

    /**
     * True only on Android O or later, when the channel exists and the user set its importance to
     * none. A missing channel counts as not silenced.
     */
    static boolean isChannelSilenced(Context context, String channelId) {
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel alarm = nm.getNotificationChannel(channelId);
        return alarm != null && alarm.getImportance() == NotificationManager.IMPORTANCE_NONE;
    }

    /**
     * Maps the 'pref_notification_lights' string to a color: '1' (also the default when unset)
     * gives blue, '2' red, '3' green, '4' yellow, '5' magenta, and any other number white. A
     * non-numeric value makes parseInt throw NumberFormatException.
     */
    private static int getLightColor(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        int lightIntVal = Integer.parseInt(sp.getString("pref_notification_lights", "1"));
        int lightColor;
        switch (lightIntVal) {
            case 1:
                lightColor = Color.BLUE;
                break;
            case 2:
                lightColor = Color.RED;
                break;
            case 3:
                lightColor = Color.GREEN;
                break;
            case 4:
                lightColor = Color.YELLOW;
                break;
            case 5:
                lightColor = Color.MAGENTA;
                break;
            default:
                lightColor = Color.WHITE;
                break;
        }
        return lightColor;
    }

    /**
     * Stores a new random id before creating the channel, so getAlarmChannelId reports it at once.
     * A fresh id is used because an app can't change a channel's sound after creation; the new
     * channel takes the current sound preference.
     */
    private void createAlarmChannel() {
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        String id = "channel_alarm_id_" + UUID.randomUUID();
        SharedPreferences defPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        defPrefs.edit().putString("channel_alarm", id).apply();

        NotificationChannel notificationChannel = new NotificationChannel(id,
                getString(R.string.reminders), NotificationManager.IMPORTANCE_HIGH);

        notificationChannel.enableVibration(true);
        notificationChannel.setVibrationPattern(new long[]{1000, 1000, 200, 1000});
        notificationChannel.enableLights(true);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationChannel.setSound(PreferencesActivity.getNotificationSound(defPrefs), Notification.AUDIO_ATTRIBUTES_DEFAULT);
        getNotificationManager().createNotificationChannel(notificationChannel);
    }


    /**
     * Opens MainActivity, reusing an instance already on top instead of stacking a new one.
     */
    private PendingIntent createOpenAppIntent() {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClass(this, MainActivity.class);
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private NotificationManager getNotificationManager() {
        if (nm == null) {
            nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return nm;
    }


    /**
     * Its text joins the formatted title, the 'after' string and the formatted advance value. It
     * dismisses itself when tapped and opens the main screen.
     */
    public NotificationCompat.Builder buildAdvanceNotification(Reminder r) {
        String text = getString(R.string.remind_advance);

        NotificationCompat.Builder nb = new NotificationCompat.Builder(this, getAlarmChannelId(this));
        nb.setTicker(text);
        nb.setContentIntent(createOpenAppIntent());
        nb.setWhen(System.currentTimeMillis());
        nb.setAutoCancel(true);
        nb.setOngoing(false);
        nb.setContentTitle(text);
        String content = String.format("%s %s %s", EventViewHolder.formatTitle(r), getString(R.string.after), EventViewHolder.formatAdvance(this, r.advanceValue));
        nb.setContentText(content);
        nb.setPriority(NotificationCompat.PRIORITY_MAX);
        nb.setColor(accentColor);
        nb.setSmallIcon(R.drawable.ic_notification);
        AssetManager am = getAssets();
        try (InputStream in = am.open(IconsActivity.assetPath(r.iconFile))) {
            nb.setLargeIcon(BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            // the large icon is optional
        }
        applyNotificationDefaults(nb);
        return nb;
    }

    /**
     * Does nothing before Android O. Two legacy channels are deleted. The sound of
     * 'channel_alarm_ic' is handed to PreferencesActivity.setNotificationSound before
     * createAlarmChannel can run, so a newly created alarm channel picks it up. The alarm channel
     * is created only when the stored id names no existing channel. 'channel_next_id' is created
     * once, at minimum importance.
     */
    public void ensureChannels() {
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel oldChannel = getNotificationManager().getNotificationChannel("channel_alarm_ic");
        NotificationChannel olderChannel = getNotificationManager().getNotificationChannel("channel_alarm_id");
        if (olderChannel != null) getNotificationManager().deleteNotificationChannel(olderChannel.getId());
        if (oldChannel != null) {
            getNotificationManager().deleteNotificationChannel(oldChannel.getId());
            PreferencesActivity.setNotificationSound(this, oldChannel.getSound());
        }
        NotificationChannel ch = getNotificationManager().getNotificationChannel(getAlarmChannelId(this));
        if (ch == null) createAlarmChannel();

        NotificationChannel nextChannel = getNotificationManager().getNotificationChannel("channel_next_id");
        if (nextChannel == null) {
            nextChannel = new NotificationChannel("channel_next_id",
                    getString(R.string.pref_widget_next_reminder), NotificationManager.IMPORTANCE_MIN);
            getNotificationManager().createNotificationChannel(nextChannel);
        }
    }

    public void cancelNotification(int notificationId) {
        getNotificationManager().cancel(notificationId);
    }

    /**
     * Before Android O, a SecurityException drops the notification silently. From O on, it sets
     * the 'show_massage_error_ringtone' flag and removes the custom sound. It then rebuilds the
     * alarm channel and points the builder at the new id before retrying once. An exception on the
     * retry propagates.
     */
    public void showNotification(int notificationId, NotificationCompat.Builder builder) {
        try {
            getNotificationManager().notify(notificationId, builder.build());
        } catch (SecurityException se) {
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            pref.edit().putBoolean("show_massage_error_ringtone", true).apply();
            pref.edit().remove("pref_notification_sound").apply();
            resetAlarmChannel();
            builder.setChannelId(AlarmNotifier.getAlarmChannelId(this));
            getNotificationManager().notify(notificationId, builder.build());
        }
    }

    /**
     * Uses the fixed 'channel_next_id' channel. Being ongoing, it can't be swiped away. A reminder
     * in the advance state gets the lower-cased label appended: title 'Dentist' with label
     * 'Remind' becomes 'Dentist (remind)'.
     */
    public NotificationCompat.Builder buildNextReminderNotification(Reminder reminder) {
        String title = reminder.title;
        if (reminder.getState() == Reminder.ReminderState.stAdvance) {
            String label = getString(R.string.remind_advance);
            title += String.format(" (%s)", label.toLowerCase(Locale.getDefault()));
        }
        NotificationCompat.Builder nb = new NotificationCompat.Builder(getApplicationContext(), "channel_next_id");
        nb.setContentIntent(createOpenAppIntent());
        nb.setColor(accentColor);
        nb.setWhen(System.currentTimeMillis());
        nb.setPriority(NotificationCompat.PRIORITY_MIN);
        nb.setAutoCancel(false);
        nb.setOngoing(true);
        nb.setContentTitle(title);
        nb.setContentText(EventViewHolder.formatDateTime(this, reminder.ringTime));
        nb.setSmallIcon(R.drawable.ic_notification);
        AssetManager am = getAssets();
        try (InputStream in = am.open(IconsActivity.assetPath(reminder.iconFile))) {
            nb.setLargeIcon(BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            // the large icon is optional
        }
        return nb;
    }

    /**
     * The replacement channel has a new id, so code holding the old id must re-read
     * getAlarmChannelId, as showNotification does.
     */
    public void resetAlarmChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel ch = getNotificationManager().getNotificationChannel(getAlarmChannelId(this));
        getNotificationManager().deleteNotificationChannel(ch.getId());
        createAlarmChannel();
    }
}
