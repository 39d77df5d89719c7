package com.dorlavan.reminder;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.dorlavan.reminder.alarm.AlarmNotifier;
import com.dorlavan.reminder.alarm.ReminderManager;
import com.dorlavan.shared_lib.preference.BackupHelper;
import com.dorlavan.shared_lib.preference.BaseSettingsActivity;

import java.util.Calendar;

/**
 * The settings screen: theme, first day of the week, notification and repeat settings, and
 * backup and restore of the reminder database.
 */
public class PreferencesActivity extends BaseSettingsActivity {
    static final String KEY_SOUND = "pref_notification_sound";
    static final int REQUEST_SOUND = 12;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(frameLayout.getId(), new SettingsFragment())
                    .commit();
        }
    }

    /** An unset sound is the system's default notification sound; an empty one is silence. */
    public static Uri getNotificationSound(SharedPreferences prefs) {
        String sound = prefs.getString(KEY_SOUND, null);
        if (sound == null) return Settings.System.DEFAULT_NOTIFICATION_URI;
        return sound.isEmpty() ? null : Uri.parse(sound);
    }

    public static void setNotificationSound(Context context, Uri sound) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(KEY_SOUND, sound == null ? "" : sound.toString()).apply();
    }

    /** "0" starts the week on Sunday, as Locale.US does; any other value on Monday. */
    public static int getFirstDayOfWeek(Context context) {
        String firstDay = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_calendar_first_day", "1");
        return Integer.parseInt(firstDay) == 0 ? Calendar.SUNDAY : Calendar.MONDAY;
    }

    /** Fills in the defaults of unset settings and makes sure the alarm channel exists. */
    public static void refreshSettings(Context context) {
        PreferenceManager.setDefaultValues(context, R.xml.preferences, false);
        new AlarmNotifier(context).ensureChannels();
    }

    public static class SettingsFragment extends BaseSettingsActivity.BackupPreferenceFragment {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences, rootKey);
            findPreference("pref_backup").setOnPreferenceClickListener(preference -> {
                BackupHelper.createDocument(this, getBackupFileName(), "application/octet-stream");
                return true;
            });
            findPreference("pref_restore").setOnPreferenceClickListener(preference -> {
                BackupHelper.openDocumentPicker(this, "*/*");
                return true;
            });
            findPreference(KEY_SOUND).setOnPreferenceClickListener(this::pickSound);
        }

        private boolean pickSound(Preference preference) {
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, getNotificationSound(getPrefs()));
            startActivityForResult(intent, REQUEST_SOUND);
            return true;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == REQUEST_SOUND && resultCode == RESULT_OK && data != null) {
                setNotificationSound(getActivity(), data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI));
                // A channel's sound is fixed once it is made, so a new sound needs a new channel.
                new AlarmNotifier(getActivity()).resetAlarmChannel();
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        }

        @Override
        protected String getBackupFileName() {
            return "reminder_backup.db";
        }

        @Override
        protected String getDatabaseName() {
            return "reminder.db";
        }

        @Override
        protected void onDataRestored() {
            // The next open reads the restored file; its reminders are scheduled again.
            ReminderDatabase.closeInstance();
            ReminderManager.startNow(getActivity());
        }
    }
}
