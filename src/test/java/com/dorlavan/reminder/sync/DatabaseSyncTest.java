/*
 * Exercises DatabaseSync.sync on two small reminder databases, local.db and server.db, created
 * through ReminderDatabase. Each test writes rows with put, calls merge once, then reads single
 * rows back with row from server.db or from reminder.db, where the merged local copy ends up. A
 * row is compared by modification and deletion times, so each test varies those two columns per
 * uuid. tearDown calls TestDb.reset after every test.
 */
package com.dorlavan.reminder.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorlavan.reminder.ReminderDatabase;
import com.dorlavan.reminder.TestDb;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class DatabaseSyncTest {
    /**
     * The Robolectric application; every database name below is resolved through it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        TestDb.reset();
    }

    private static void put(SQLiteDatabase db, String uuid, String name, long modified, Long deleted) {
        ContentValues values = new ContentValues();
        values.put("uuid", uuid);
        values.put("name", name);
        values.put("date_modified", modified);
        // A null deleted is stored as SQL NULL, which row later prints as "null".
        values.put("date_deleted", deleted);
        db.insert("reminder", null, values);
    }

    /** Fills local.db and server.db, then merges them; the merged local copy becomes reminder.db. */
    private void merge(Consumer<SQLiteDatabase> local, Consumer<SQLiteDatabase> server) {
        for (String name : new String[]{"local.db", "server.db"}) {
            // Each helper is closed after filling, so no connection from this step is still open
            // when the merge starts.
            ReminderDatabase helper = new ReminderDatabase(context, name);
            (name.equals("local.db") ? local : server).accept(helper.getWritableDatabase());
            helper.close();
        }
        new DatabaseSync().sync(context, "local.db", "server.db");
    }

    /** "name|date_deleted" of the row with this uuid in the named database, or null when absent. */
    private String row(String dbName, String uuid) {
        ReminderDatabase helper = new ReminderDatabase(context, dbName);
        try (Cursor c = helper.getReadableDatabase().query("reminder", new String[]{"name", "date_deleted"},
                "uuid=?", new String[]{uuid}, null, null, null)) {
            // A NULL date_deleted comes back from getString as null and concatenates to "null",
            // e.g. "a-local|null".
            return c.moveToFirst() ? c.getString(0) + "|" + c.getString(1) : null;
        } finally {
            helper.close();
        }
    }

    @Test
    public void newerModificationWinsOnBothSides() {
        // For "a" the local time 200 beats the server's 100, so the server takes "a-local"; for
        // "b" the server's 200 wins and the local copy takes "b-server".
        merge(db -> {
            put(db, "a", "a-local", 200, null);
            put(db, "b", "b-local", 100, null);
        }, db -> {
            put(db, "a", "a-server", 100, null);
            put(db, "b", "b-server", 200, null);
        });
        assertEquals("a-local|null", row("server.db", "a"));
        assertEquals("b-server|null", row("reminder.db", "b"));
    }

    @Test
    public void deletionsAreCarriedBothWaysUnlessChangedLater() {
        // "c" was deleted locally at 300, after the server edit at 200, so the deletion reaches
        // the server; "d" was deleted on the server at 300, after its last change at 100, so it
        // leaves the local copy; "e" was deleted locally at 100 but edited on the server at 200,
        // so the edit survives.
        merge(db -> {
            put(db, "c", "c", 100, 300L);
            put(db, "d", "d", 100, null);
            put(db, "e", "e", 50, 100L);
        }, db -> {
            put(db, "c", "c", 200, null);
            put(db, "d", "d", 100, 300L);
            put(db, "e", "e-server", 200, null);
        });
        assertEquals("c|300", row("server.db", "c"));
        assertNull(row("reminder.db", "c"));
        assertNull(row("reminder.db", "d"));
        assertEquals("e-server|null", row("reminder.db", "e"));
    }

    @Test
    public void newRowsAreAddedBothWaysButDeletedOnesStayAway() {
        // "f" and "g" exist on one side only and are copied across; "h" and "i" exist on one side
        // only but are already deleted, so they never appear on the other side and "i" is gone
        // locally too.
        merge(db -> {
            put(db, "f", "f", 100, null);
            put(db, "i", "i", 100, 200L);
        }, db -> {
            put(db, "g", "g", 100, null);
            put(db, "h", "h", 100, 200L);
        });
        assertEquals("f|null", row("server.db", "f"));
        assertEquals("g|null", row("reminder.db", "g"));
        assertNull(row("reminder.db", "h"));
        assertNull(row("server.db", "i"));
        assertNull(row("reminder.db", "i"));
    }
}
