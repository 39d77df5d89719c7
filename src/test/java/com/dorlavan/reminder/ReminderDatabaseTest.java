/*
 * Round-trips one repeating reminder through ReminderDatabase: it is saved, read back with
 * ReminderList.loadWhere using a SQL filter on the name column, and checked field by field. Then
 * it is deleted, and a filter matching every row must return nothing. tearDown runs TestDb.reset
 * so the shared database instance does not carry over into the next test.
 */
package com.dorlavan.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorlavan.reminder.smallclass.Reminder;
import com.dorlavan.reminder.smallclass.ReminderList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReminderDatabaseTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        TestDb.reset();
    }

    @Test
    public void savedReminderLoadsBackAndSoftDeleteHidesIt() {
        Reminder reminder = new Reminder();
        reminder.title = "Dentist";
        // The "other" type and its 90 interval are both checked after reloading, so both must
        // survive the save.
        reminder.repeat.setType("other");
        reminder.repeat.setInterval(90);
        reminder.setNextTime(1_900_000_000_000L);
        reminder.ringTime = reminder.getNextTimeInMillis();
        ReminderDatabase.saveReminder(context, reminder);

        ReminderList loaded = new ReminderList();
        loaded.loadWhere(context, "name = 'Dentist'");
        assertEquals(1, loaded.size());
        Reminder back = loaded.get(0);
        assertEquals("Dentist", back.title);
        assertEquals(1_900_000_000_000L, back.getNextTimeInMillis());
        assertEquals("other", back.repeat.getType());
        assertEquals(90, back.repeat.getInterval());

        ReminderDatabase.deleteReminders(context, loaded);
        // "1 = 1" matches every row, so an empty list shows the deleted reminder no longer loads
        // under any filter.
        loaded.loadWhere(context, "1 = 1");
        assertTrue(loaded.isEmpty());
    }
}
