/*
 * Tests birthday import and single birthday creation through the app's screens. A test content
 * provider registered under the contacts authority serves four contact events. The birthday tab of
 * MainActivity starts ContactsActivity, which lists parseable birthdays and passes the checked
 * ones to BirthdaySaveActivity, and that screen writes yearly reminders. Robolectric only records
 * started intents, so each next screen is built by hand from the recorded intent. setUp installs
 * the provider before every test, tearDown shuts it down and resets the database, shownTitles
 * re-reads the main screen afterwards, and birthdays() queries the database directly.
 */
package com.dorlavan.reminder.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.aigestudio.wheelpicker.widgets.WheelTimePicker;
import com.dorlavan.reminder.MainActivity;
import com.dorlavan.reminder.R;
import com.dorlavan.reminder.TestDb;
import com.dorlavan.reminder.edit.EditTextMicLayout;
import com.dorlavan.reminder.edit.ReminderEditActivity;
import com.dorlavan.reminder.reminderlist.BirthdayFragment;
import com.dorlavan.reminder.reminderlist.CalendarFragment;
import com.dorlavan.reminder.smallclass.Reminder;
import com.dorlavan.reminder.smallclass.ReminderList;
import com.dorlavan.reminder.smallclass.SpinnerCustom;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Birthdays: imported from the contacts on the birthday tab, or made one at a time with its FAB. */
@RunWith(RobolectricTestRunner.class)
public class BirthdayImportTest {
    /**
     * Joins name and date inside each "contacts" entry; used here exactly as written.
     */
    private static final String SEPARATOR = "*&^%$&*$*";
    private final Application app = RuntimeEnvironment.getApplication();
    private TestContactsProvider contacts;
    private ActivityController<MainActivity> mainController;
    private MainActivity main;

    @Before
    public void setUp() {
        contacts = Robolectric.setupContentProvider(TestContactsProvider.class, ContactsContract.AUTHORITY);
        // Only bob, whose date has no year, and Alice are parseable birthdays. Carl's event is an
        // anniversary and Dora's date cannot be read, so the contact list shows two rows.
        contacts.addEvent("bob", "--07-20", Event.TYPE_BIRTHDAY);
        contacts.addEvent("Alice", "1990-03-05", Event.TYPE_BIRTHDAY);
        contacts.addEvent("Carl", "2000-01-01", Event.TYPE_ANNIVERSARY);
        contacts.addEvent("Dora", "next spring", Event.TYPE_BIRTHDAY);
    }

    @After
    public void tearDown() throws InterruptedException {
        contacts.shutdown();
        TestDb.reset();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A fixed measure and layout so the list's children exist; returns the view for chaining.
     */
    private static <T extends View> T layout(T view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 4000);
        return view;
    }

    /** The birthday tab of a started MainActivity. */
    private void openBirthdayTab() {
        // The controller is kept so shownTitles can pause and resume the activity.
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        idle();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        idle();
    }

    private ContactsActivity openContacts() {
        openBirthdayTab();
        // The menu click only records the start of ContactsActivity, which is then built from that
        // intent.
        shadowOf(main).clickMenuItem(R.id.menu_birthday_import);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ContactsActivity.class.getName(), intent.getComponent().getClassName());
        ContactsActivity screen = Robolectric.buildActivity(ContactsActivity.class, intent).setup().get();
        idle();
        return screen;
    }

    private static ListView contactList(ContactsActivity screen) {
        // The contact list is the first child of the content view.
        return layout((ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0));
    }

    /** Back on the main screen: the titles shown in the list of the given tab's fragment. */
    private List<String> shownTitles(Class<? extends Fragment> tab) {
        // Pausing, resuming and calling onDataChanged makes the main screen reload what the other
        // activities wrote.
        mainController.pause().resume();
        main.onDataChanged();
        idle();
        List<String> titles = new ArrayList<>();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (!tab.isInstance(f)) continue;
            RecyclerView rv = layout(layout((RecyclerView) f.getView().findViewById(R.id.recycler_view)));
            for (int i = 0; i < rv.getChildCount(); i++) {
                TextView t = rv.getChildAt(i).findViewById(R.id.titleText);
                // Children without a titleText view are skipped.
                if (t != null) titles.add(t.getText().toString());
            }
        }
        return titles;
    }

    private static ReminderList birthdays() {
        ReminderList list = new ReminderList();
        // A nonzero birthday column marks birthday reminders.
        list.loadWhere(RuntimeEnvironment.getApplication(), "birthday != 0");
        return list;
    }

    private BirthdaySaveActivity saveScreen(ArrayList<String> entries) {
        Intent intent = new Intent(app, BirthdaySaveActivity.class).putStringArrayListExtra("contacts", entries);
        BirthdaySaveActivity screen = Robolectric.buildActivity(BirthdaySaveActivity.class, intent).setup().get();
        idle();
        return screen;
    }

    /**
     * Checks month, day, hour and minute of the next ring, and that it falls within the coming 366
     * days, so it is neither past nor a year late.
     */
    private static void assertNextOn(Reminder r, int month, int day, int hour, int minute) {
        Calendar next = r.getNextTime();
        assertEquals(month, next.get(Calendar.MONTH));
        assertEquals(day, next.get(Calendar.DAY_OF_MONTH));
        assertEquals(hour, next.get(Calendar.HOUR_OF_DAY));
        assertEquals(minute, next.get(Calendar.MINUTE));
        assertTrue(next.getTimeInMillis() > System.currentTimeMillis());
        assertTrue(next.getTimeInMillis() - System.currentTimeMillis() <= 366L * 24 * 3_600_000L);
    }

    @Test
    public void importCheckedContactsAsYearlyReminders() throws Exception {
        // Granting the permission up front means the screen reads contacts without a request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ContactsActivity screen = openContacts();
        ListView list = contactList(screen);
        // Only parsable birthdays, by name: the year shows only when the contact has one.
        assertEquals(2, list.getChildCount());
        // Rows are ordered by name, and Alice's row shows her year while bob's has none.
        assertEquals("Alice: Mar 5, 1990", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("bob: Jul 20", ((TextView) list.getChildAt(1)).getText().toString());
        // Clicking checks both rows; Next finishes this screen and starts the save screen.
        list.performItemClick(list.getChildAt(0), 0, 0);
        list.performItemClick(list.getChildAt(1), 1, 1);
        shadowOf(screen).clickMenuItem(R.id.menu_next);
        assertTrue(screen.isFinishing());

        Intent next = shadowOf(screen).getNextStartedActivity();
        BirthdaySaveActivity save = Robolectric.buildActivity(BirthdaySaveActivity.class, next).setup().get();
        idle();
        WheelTimePicker time = save.findViewById(R.id.wheel_time);
        time.setHour(8, false);
        time.setMinutes(30);
        ((SpinnerCustom) save.findViewById(R.id.advanceSpinner)).setSelection(5); // 1 day
        idle();
        shadowOf(save).clickMenuItem(R.id.menu_save);
        assertTrue(save.isFinishing());

        ReminderList saved = birthdays();
        assertEquals(2, saved.size());
        long firstRing = Long.MAX_VALUE;
        for (Reminder r : saved) {
            assertEquals("every_year", r.repeat.getType());
            assertEquals("party_3.png", r.iconFile);
            assertEquals(1440, r.advanceValue);
            if (r.title.equals("Alice")) assertNextOn(r, Calendar.MARCH, 5, 8, 30);
            else assertNextOn(r, Calendar.JULY, 20, 8, 30);
            firstRing = Math.min(firstRing, r.ringTime);
        }
        // ReminderManager schedules the nearest on its own thread.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        // The nearest ring is scheduled on another thread, so this polls for up to about 5
        // seconds.
        for (int i = 0; i < 100 && alarms.peekNextScheduledAlarm() == null; i++) Thread.sleep(50);
        assertEquals(firstRing, alarms.peekNextScheduledAlarm().getTriggerAtMs());

        List<String> shown = shownTitles(BirthdayFragment.class);
        assertEquals(2, shown.size());
        // Alice, whose year is known, is shown with a bracketed suffix, while bob is shown by name
        // alone.
        assertTrue(shown.toString(), shown.contains("bob") && shown.stream().anyMatch(t -> t.startsWith("Alice (")));
    }

    @Test
    public void refusedPermissionShowsErrorClosesAndSavesNothing() {
        ContactsActivity screen = openContacts();
        // Without the permission the screen requests READ_CONTACTS; a denial shows the error
        // toast, finishes, lists nothing and saves nothing.
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().toString().contains(app.getString(R.string.error_you_deny_access)));
        assertTrue(screen.isFinishing());
        assertEquals(0, contactList(screen).getCount());
        assertTrue(birthdays().isEmpty());
    }

    @Test
    public void fabMakesOneBirthdayOutsideTheMainList() {
        openBirthdayTab();
        main.findViewById(R.id.fab).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        ReminderEditActivity editor = Robolectric.buildActivity(ReminderEditActivity.class, intent).setup().get();
        idle();
        // A birthday made from the FAB starts yearly at 09:00 with the party_3.png icon, read from
        // the button's tag under that key.
        assertEquals("every_year", ((SpinnerCustom) editor.findViewById(R.id.repeatSpinner)).getValue());
        WheelTimePicker time = editor.findViewById(R.id.wheel_time);
        assertEquals(9, time.getHoursOfDay());
        assertEquals(0, time.getMinutes());
        assertEquals("party_3.png", editor.findViewById(R.id.iconButton).getTag(1234567898));
        ((EditTextMicLayout) editor.findViewById(R.id.editName)).getEdit().setText("Mum");
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        assertTrue(editor.isFinishing());

        // The saved birthday appears on the birthday tab but not in the main reminder list.
        assertTrue(shownTitles(BirthdayFragment.class).stream().anyMatch(t -> t.startsWith("Mum")));
        assertFalse(shownTitles(CalendarFragment.class).stream().anyMatch(t -> t.startsWith("Mum")));
    }

    @Test
    public void entriesSplitOnTheSeparatorAndYearlessDatesComeNext() {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        // Builds a day.month.0001 date for yesterday; year 1 stands for an unknown year, and
        // yesterday's date forces the next ring into next year.
        String yearless = String.format("%02d.%02d.0001", yesterday.get(Calendar.DAY_OF_MONTH), yesterday.get(Calendar.MONTH) + 1);
        ArrayList<String> entries = new ArrayList<>();
        entries.add("Anna-Lena J. Smith" + SEPARATOR + yearless);
        // An entry without the separator and one with an impossible date (February 31) are both
        // skipped, so only one reminder is saved.
        entries.add("No separator 01.02.1990");
        entries.add("Bad date" + SEPARATOR + "31/02/1990");
        BirthdaySaveActivity save = saveScreen(entries);
        shadowOf(save).clickMenuItem(R.id.menu_save);

        ReminderList saved = birthdays();
        assertEquals(1, saved.size());
        Reminder r = saved.get(0);
        assertEquals("Anna-Lena J. Smith", r.title);
        // Yesterday's birthday without a year rings next year at 09:00; its year stays unknown.
        assertNextOn(r, yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH), 9, 0);
        Calendar birthday = Calendar.getInstance();
        birthday.setTimeInMillis(r.birthday);
        // The stored birthday keeps year 1 rather than a real year.
        assertEquals(1, birthday.get(Calendar.YEAR));
    }
}
