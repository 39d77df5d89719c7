/*
 * Pointing Drive.DIR_PROPERTY at a temporary folder makes every upload a plain file the test can
 * open with SQLiteDatabase. syncFromMenu chains the menu click, the account pick, the SyncService
 * it starts and a poll for its success or error broadcast. The tests then check the Drive copy,
 * the local temporary files and the reminder titles. A second device is imitated by editing the
 * Drive copy directly between two syncs.
 */
package com.dorlavan.reminder.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;

import com.dorlavan.reminder.MainActivity;
import com.dorlavan.reminder.PreferencesActivity;
import com.dorlavan.reminder.R;
import com.dorlavan.reminder.ReminderDatabase;
import com.dorlavan.reminder.TestDb;
import com.dorlavan.reminder.smallclass.Reminder;
import com.dorlavan.reminder.smallclass.ReminderList;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.api.services.drive.Drive;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Drive sync run as a user runs it: MainActivity's menu, the sign-in, the SyncService it starts; then the sync screen. */
@RunWith(RobolectricTestRunner.class)
public class DriveSyncTest {
    /**
     * A fresh folder for each test, so every test starts with an empty Drive.
     */
    @Rule
    public TemporaryFolder drive = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Set before any sync runs, so the service started later finds the folder.
        System.setProperty(Drive.DIR_PROPERTY, drive.getRoot().getPath());
    }

    @After
    public void tearDown() {
        // Cleared so the folder of this test does not reach later tests.
        System.clearProperty(Drive.DIR_PROPERTY);
        TestDb.reset();
    }

    private void save(String title) {
        Reminder reminder = new Reminder();
        reminder.title = title;
        reminder.setNextTime(1_900_000_000_000L);
        ReminderDatabase.saveReminder(app, reminder);
    }

    private String titles() {
        ReminderList list = new ReminderList();
        // The condition "1 = 1" matches every row; titles are sorted and comma-joined, so row
        // order does not matter and an empty table gives "".
        list.loadWhere(app, "1 = 1");
        return list.stream().map(r -> r.title).sorted().collect(Collectors.joining(","));
    }

    /** Picks Drive sync in the menu and, when the sign-in is asked for, picks an account. */
    private static void syncMenu(MainActivity activity) {
        ShadowActivity shadow = shadowOf(activity);
        shadow.clickMenuItem(R.id.menu_sync);
        // When no sign-in activity was started for a result, signIn is null and the account step
        // is skipped.
        ShadowActivity.IntentForResult signIn = shadow.getNextStartedActivityForResult();
        if (signIn != null) {
            // The returned Intent carries the account name under AccountManager.KEY_ACCOUNT_NAME,
            // as an account picker's result does.
            shadow.receiveResult(signIn.intent, Activity.RESULT_OK,
                    new Intent(signIn.intent).putExtra(AccountManager.KEY_ACCOUNT_NAME, "me@example.com"));
        }
        // Runs the main-looper work posted by the click and the result, which includes starting
        // the service.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String syncFromMenu(MainActivity activity) throws Exception {
        return syncFromMenu(activity, SyncService.class);
    }

    /** Syncs from the menu, runs the service it started (as {@code run}) and returns its first result broadcast. */
    private String syncFromMenu(MainActivity activity, Class<? extends SyncService> run) throws Exception {
        syncMenu(activity);
        // The service the activity asked for; the assertion checks it targets SyncService even
        // when a subclass is run.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(SyncService.class.getName(), service.getComponent().getClassName());
        // Drops broadcasts from earlier syncs so an old success is not read as this run's result.
        shadowOf(app).clearBroadcastIntents();
        // setClass swaps the target to run, so an override such as NoBackupService is the one
        // created; startCommand is given flags 0 and start id 1.
        Robolectric.buildService(run, service.setClass(app, run)).create().startCommand(0, 1);
        // The sync finishes off the main thread, so the loop idles and polls up to 1000 times with
        // 20 ms sleeps, about 20 seconds in all.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String result = shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction)
                    .filter(a -> a.endsWith("success") || a.endsWith("error")).findFirst().orElse("");
            if (!result.isEmpty()) {
                // One more idle lets the UI handle the result broadcast, e.g. show its toast,
                // before the caller asserts.
                shadowOf(Looper.getMainLooper()).idle();
                // Keeps the part after the last dot, e.g. "intent_filter.receiver.error" gives
                // "error".
                return result.substring(result.lastIndexOf('.') + 1);
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no sync result");
    }

    /** The one reminder_server.db on Drive. */
    private File driveCopy() throws Exception {
        try (Stream<Path> files = Files.walk(drive.getRoot().toPath())) {
            // Path.endsWith compares whole name elements, so only a file named exactly
            // reminder_server.db matches, at any depth.
            List<Path> copies = files.filter(p -> p.endsWith("reminder_server.db")).collect(Collectors.toList());
            assertEquals(1, copies.size());
            return copies.get(0).toFile();
        }
    }

    private static String driveTitles(SQLiteDatabase db) {
        // Rows with a deletion time are left out and the rest are ordered by name, so deleted
        // reminders never show in the result.
        try (Cursor c = db.query("reminder", new String[]{"name"}, "date_deleted is null", null, null, null, "name")) {
            StringBuilder names = new StringBuilder();
            while (c.moveToNext()) names.append(names.length() == 0 ? "" : ",").append(c.getString(0));
            return names.toString();
        }
    }

    @Test
    public void firstSyncUploadsTheDatabaseAndRemovesTheTempFiles() throws Exception {
        save("Dentist");
        save("Gym");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("success", syncFromMenu(activity));
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(driveCopy().getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            assertEquals("Dentist,Gym", driveTitles(db));
        }
        // Both temporary copies used during the merge are gone after a successful sync.
        assertFalse(app.getDatabasePath("reminder_local.db").exists());
        assertFalse(app.getDatabasePath("reminder_server.db").exists());
        assertEquals("Dentist,Gym", titles());
    }

    @Test
    public void syncMergesTheCopyAnotherDeviceChanged() throws Exception {
        save("Dentist");
        save("Gym");
        save("Taxes");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("success", syncFromMenu(activity));

        // One minute ahead of now, so the edits on the Drive copy are newer than what this device
        // saved and win the merge.
        long later = System.currentTimeMillis() + 60_000;
        try (SQLiteDatabase other = SQLiteDatabase.openDatabase(driveCopy().getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            ContentValues edited = new ContentValues();
            edited.put("name", "Dentist at 9");
            edited.put("date_modified", later);
            other.update("reminder", edited, "name = ?", new String[]{"Dentist"});
            ContentValues deleted = new ContentValues();
            deleted.put("date_deleted", later);
            other.update("reminder", deleted, "name = ?", new String[]{"Gym"});
            ContentValues added;
            // The Taxes row is copied so the new row has every column filled.
            try (Cursor taxes = other.query("reminder", null, "name = ?", new String[]{"Taxes"}, null, null, null)) {
                taxes.moveToFirst();
                added = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(taxes, added);
            }
            // Without _id the insert gets a new key; the new uuid makes the merge treat it as a
            // reminder the device has never seen.
            added.remove("_id");
            added.put("name", "Flight");
            added.put("uuid", "other-device-1");
            added.put("date_modified", later);
            other.insert("reminder", null, added);
        }

        assertEquals("success", syncFromMenu(activity));
        // Gym is gone because of its deletion time, Dentist carries the newer name and Flight was
        // added from the Drive copy.
        assertEquals("Dentist at 9,Flight,Taxes", titles());
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(driveCopy().getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            assertEquals("Dentist at 9,Flight,Taxes", driveTitles(db));
        }
    }

    @Test
    public void driveFailureIsShownAndLeavesTheLocalData() throws Exception {
        save("Dentist");
        // A regular file in place of the folder makes every Drive step fail.
        System.setProperty(Drive.DIR_PROPERTY, drive.newFile("not-a-folder").getPath());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("error", syncFromMenu(activity));
        assertTrue(ShadowToast.getTextOfLatestToast().toString().contains("Drive folder unavailable"));
        assertEquals("Dentist", titles());
        // The temporary local copy is removed on failure as well.
        assertFalse(app.getDatabasePath("reminder_local.db").exists());
    }

    @Test
    public void backupOfANewerVersionIsAnErrorAndKeepsBothCopies() throws Exception {
        save("Dentist");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("success", syncFromMenu(activity));
        try (SQLiteDatabase other = SQLiteDatabase.openDatabase(driveCopy().getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            // Raising the Drive copy's user version past the app's makes the next sync reject it.
            other.setVersion(other.getVersion() + 1);
        }

        assertEquals("error", syncFromMenu(activity));
        assertEquals("Dentist", titles());
        // The Drive copy is left in place and the downloaded temporary copy is removed.
        assertTrue(driveCopy().exists());
        assertFalse(app.getDatabasePath("reminder_server.db").exists());
    }

    /** A sync whose backup step leaves no local backup file. */
    public static class NoBackupService extends SyncService {
        @Override
        protected void beforeBackup() {
            getDatabasePath(getBackupFileName()).delete();
        }
    }

    @Test
    public void missingLocalBackupIsAnErrorAndUploadsNothing() throws Exception {
        save("Dentist");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("error", syncFromMenu(activity, NoBackupService.class));
        // Waits and idles again so a success arriving after the error would still be caught.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.getAction().endsWith("success")));
        try (Stream<Path> files = Files.walk(drive.getRoot().toPath())) {
            assertFalse(files.anyMatch(p -> p.endsWith("reminder_server.db")));
        }
    }

    @Test
    public void serviceWithoutAccountBroadcastsAnError() throws Exception {
        // The Intent carries no account, so the service has nothing to sign in with.
        Robolectric.buildService(SyncService.class, new Intent(app, SyncService.class)).create().startCommand(0, 1);
        // Up to 500 polls of 20 ms, until at least two broadcasts are out; the error is the
        // second.
        for (int i = 0; i < 500 && shadowOf(app).getBroadcastIntents().size() < 2; i++) Thread.sleep(20);
        Intent error = shadowOf(app).getBroadcastIntents().get(1);
        assertEquals("intent_filter.receiver.error", error.getAction());
        // The error carries no message extra.
        assertNull(error.getStringExtra("intent_filter.receiver.error.extra"));
    }

    @Test
    public void syncScreenShowsTheDescriptionAndSignsOut() {
        // A menu sync first signs an account in, so the sync screen shows the sign-out button.
        syncMenu(Robolectric.buildActivity(MainActivity.class).setup().get());
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        ((PreferenceFragmentCompat) settings.getSupportFragmentManager().getFragments().get(0))
                .findPreference("pref_sync").performClick();
        Intent open = shadowOf(settings).getNextStartedActivity();
        assertEquals(SyncInfoActivity.class.getName(), open.getComponent().getClassName());
        SyncInfoActivity info = Robolectric.buildActivity(SyncInfoActivity.class, open).setup().get();

        TextView descr = info.findViewById(R.id.text_descr);
        assertTrue(descr.getText().toString().contains("Examplesoft - Reminder"));
        ViewGroup button = info.findViewById(R.id.sign_out_button);
        assertEquals("Sign out", ((TextView) button.getChildAt(0)).getText().toString());
        assertEquals(View.VISIBLE, button.getVisibility());
        // Signing out hides the button and clears the last signed-in account.
        button.performClick();
        assertEquals(View.INVISIBLE, button.getVisibility());
        assertNull(GoogleSignIn.getLastSignedInAccount(info));
    }
}
