/*
 * Robolectric tests that open PreferencesActivity through MainActivity's settings menu item, work
 * its preferences (list dialogs, the theme grid, the sound picker, the backup and restore document
 * pickers) and then check the effect elsewhere: stored preference strings, the repeat alarm, the
 * editor's weekday row, the theme of a newly built activity, the notification channels and the
 * reminder database. openSettings sets the shared fields settings and settingsController, which
 * answer and pickSound then use, so those helpers must only run after it. tearDown calls
 * TestDb.reset after each test.
 */
package com.dorlavan.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.util.TypedValue;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.dorlavan.reminder.alarm.AlarmNotifier;
import com.dorlavan.reminder.alarm.RepeatManager;
import com.dorlavan.reminder.edit.DaysOfWeekLayout;
import com.dorlavan.reminder.smallclass.Reminder;
import com.dorlavan.reminder.smallclass.ReminderList;
import com.dorlavan.shared_lib.preference.AboutActivity;
import com.dorlavan.shared_lib.preference.ThemeDialog;
import com.dorlavan.shared_lib.preference.ThemeManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;

/** The settings jobs, run from MainActivity's menu. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * These are the default shared preferences of the application context; the settings screen's
     * writes are read back from them.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    /**
     * Null until openSettings runs; answer and pickSound read these fields.
     */
    private PreferencesActivity settings;
    private ActivityController<PreferencesActivity> settingsController;

    @After
    public void tearDown() {
        // JUnit runs @After after every test, including failed ones.
        TestDb.reset();
    }

    private static void idle() {
        // Runs the tasks posted to the main looper so far, so clicks, dialogs and fragment commits
        // take effect before the next step reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the settings as a user does: MainActivity's menu item. */
    private PreferenceFragmentCompat openSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The menu click only records the Intent it starts; the settings activity is then built
        // from that same Intent, which checks that the menu really targets PreferencesActivity.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), started.getComponent().getClassName());
        settingsController = Robolectric.buildActivity(PreferencesActivity.class, started).setup();
        settings = settingsController.get();
        idle();
        // Fragment 0 is taken as the preference screen; in pickedThemeIsTakenOnTheNextStart the
        // ThemeDialog added later is fragment 1.
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().getFragments().get(0);
    }

    private static void chooseListItem(PreferenceFragmentCompat fragment, String key, int index) {
        fragment.findPreference(key).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks the dialog row at the given position; the id argument is simply set equal to the
        // position.
        dialog.getListView().performItemClick(null, index, index);
        idle();
    }

    /** Answers the document or sound picker that the last click started. */
    private void answer(String action, Intent result) {
        // getNextStartedActivityForResult takes the request off the queue, so each call pairs with
        // the most recent click that started a picker.
        Intent request = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(action, request.getAction());
        shadowOf(settings).receiveResult(request, Activity.RESULT_OK, result);
        idle();
    }

    private void saveReminder(String title) {
        Reminder r = new Reminder();
        r.title = title;
        r.active = true;
        // One hour ahead, so the reminder is active and due in the future; the next time and
        // ringTime are set to the same instant.
        long next = System.currentTimeMillis() + 3_600_000L;
        r.setNextTime(next);
        r.ringTime = next;
        ReminderDatabase.saveReminder(context, r);
    }

    private ReminderList all() {
        ReminderList list = new ReminderList();
        // The where clause "1" is true for every row, so this loads all saved reminders.
        list.loadWhere(context, "1");
        return list;
    }

    @Test
    public void changedSettingsAreReadByTheRepeatAndTheWeek() {
        PreferenceFragmentCompat fragment = openSettings();
        // Row 2 of the repeat list is expected to store "5" (checked just below); row 0 of the
        // first-day list is expected to make the week start on Sunday, which the weekday row check
        // confirms.
        chooseListItem(fragment, "pref_time_repeat_notif", 2);
        chooseListItem(fragment, "pref_calendar_first_day", 0);
        assertEquals("5", prefs.getString("pref_time_repeat_notif", null));

        long before = System.currentTimeMillis();
        RepeatManager.startNow(context);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long at = shadowOf(am).getNextScheduledAlarm().triggerAtTime;
        // With "5" stored the alarm must fall 5 to 6 minutes after before: for before = 0,
        // triggerAtTime must lie in [300000, 360000).
        assertTrue(at - before >= 5 * 60_000L && at - before < 6 * 60_000L);
        // The editor's weekday row now starts on Sunday.
        LinearLayout days = (LinearLayout) new DaysOfWeekLayout(settings, null).getChildAt(0);
        // Child 0 of DaysOfWeekLayout is the row of toggles; its first toggle reads "Sun" only
        // once the first-day setting is Sunday.
        assertEquals("Sun", ((ToggleButton) days.getChildAt(0)).getTextOn().toString());
    }

    @Test
    public void firstDayOfWeekIsMondayUnlessZero() {
        // With nothing stored the week starts on Monday; the test covers the unset case, "0" and
        // "1".
        assertEquals(Calendar.MONDAY, PreferencesActivity.getFirstDayOfWeek(context));
        prefs.edit().putString("pref_calendar_first_day", "0").commit();
        assertEquals(Calendar.SUNDAY, PreferencesActivity.getFirstDayOfWeek(context));
        prefs.edit().putString("pref_calendar_first_day", "1").commit();
        assertEquals(Calendar.MONDAY, PreferencesActivity.getFirstDayOfWeek(context));
    }

    @Test
    public void pickedThemeIsTakenOnTheNextStart() {
        PreferenceFragmentCompat fragment = openSettings();
        fragment.findPreference("pref_theme_name").performClick();
        idle();
        // The ThemeDialog is the second fragment, added on top of the preference fragment by the
        // click.
        ThemeDialog dialog = (ThemeDialog) settings.getSupportFragmentManager().getFragments().get(1);
        // The Cyan cell is found by its style tag, and its parent is the grid that holds all the
        // theme cells.
        GridView grid = (GridView) dialog.getView().findViewWithTag(R.style.AppTheme_NoActionBar_Cyan).getParent();
        grid.measure(0, 0);
        // Measuring and laying out the grid makes it create its child views, which getChildAt(1)
        // below needs.
        grid.layout(0, 0, 1000, 1000);
        // The cell at position 1 is expected to be the blue theme, as the stored name shows.
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        idle();
        assertEquals("AppTheme_NoActionBar_Blue", prefs.getString("pref_theme_name", null));

        // An activity created after the choice must read the stored name, so its colorPrimary has
        // to resolve to theme_blue.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        TypedValue color = new TypedValue();
        about.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, color, true);
        assertEquals(context.getColor(R.color.theme_blue), color.data);
    }

    @Test
    public void themeIsFoundByEntryNameAndFallsBackToTheManifestTheme() {
        assertEquals(R.style.AppTheme_NoActionBar_Red, ThemeDialog.ThemeHelper.findThemeByName(context, "AppTheme_NoActionBar_Red"));
        // A name that is not one of the listed theme entries gives -1.
        assertEquals(-1, ThemeDialog.ThemeHelper.findThemeByName(context, "AppTheme"));
        prefs.edit().putString("pref_theme_name", "gone").commit();
        // A stored name that matches no theme falls back to R.style.AppTheme.
        assertEquals(R.style.AppTheme, ThemeManager.instance.getThemeResId(context));
    }

    @Test
    public void pickedSoundIsStoredAndTheAlarmChannelRebuiltWithIt() {
        PreferenceFragmentCompat fragment = openSettings();
        Uri sound = Uri.parse("content://media/internal/audio/media/7");
        pickSound(fragment, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
        // The second pick clears the sound: the stored value must become null and a new channel
        // must still be built.
        pickSound(fragment, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, (Uri) null));
    }

    /** Picks a sound as Android delivers it: the settings paused under the picker, the result before they resume. */
    private void pickSound(PreferenceFragmentCompat fragment, Intent result) {
        // Android does not let a channel's sound change after the channel is created, so a new
        // sound needs a new channel id; the old id is kept for comparison.
        String oldChannel = AlarmNotifier.getAlarmChannelId(context);
        fragment.findPreference("pref_notification_sound").performClick();
        Intent request = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, request.getAction());
        settingsController.pause();
        // Pause, result, resume is the order Android delivers it in, so this exercises any
        // handling the activity leaves for onResume.
        shadowOf(settings).receiveResult(request, Activity.RESULT_OK, result);
        settingsController.resume();
        idle();

        // This is null for the cleared pick, so both assertions below then expect null.
        Uri sound = result.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        assertEquals(sound, PreferencesActivity.getNotificationSound(prefs));
        String newChannel = AlarmNotifier.getAlarmChannelId(context);
        assertNotEquals(oldChannel, newChannel);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(sound, nm.getNotificationChannel(newChannel).getSound());
        // The replaced channel must be deleted, not just left behind.
        assertEquals(null, nm.getNotificationChannel(oldChannel));
    }

    @Test
    public void backupThenRestoreBringsTheRemindersBackAndOtherNamesAreRefused() throws Exception {
        saveReminder("Dentist");
        saveReminder("Call mum");
        PreferenceFragmentCompat fragment = openSettings();
        File backup = new File(context.getCacheDir(), "reminder_backup.db");
        fragment.findPreference("pref_backup").performClick();
        answer(Intent.ACTION_CREATE_DOCUMENT, new Intent().setData(Uri.fromFile(backup)));
        assertTrue(backup.length() > 0);

        // Emptying the table means only a successful restore can bring rows back.
        ReminderDatabase.deleteReminders(context, all());
        assertEquals(0, all().size());

        File other = new File(context.getCacheDir(), "notes.db");
        // An empty file with a different name: restore must refuse it, name the expected
        // 'reminder_backup.db' in its toast and leave the table empty.
        other.createNewFile();
        fragment.findPreference("pref_restore").performClick();
        answer(Intent.ACTION_OPEN_DOCUMENT, new Intent().setData(Uri.fromFile(other)));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("'reminder_backup.db'"));
        assertEquals(0, all().size());

        fragment.findPreference("pref_restore").performClick();
        answer(Intent.ACTION_OPEN_DOCUMENT, new Intent().setData(Uri.fromFile(backup)));
        assertEquals(context.getString(R.string.data_restore_success), ShadowToast.getTextOfLatestToast());
        ReminderList restored = all();
        assertEquals(2, restored.size());
        // Dentist was saved first and is expected to come back first.
        assertEquals("Dentist", restored.get(0).title);
    }
}
