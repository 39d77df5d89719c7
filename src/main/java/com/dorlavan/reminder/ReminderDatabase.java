/*
 * Persists reminders in a SQLite table named reminder through one lazily created helper that the
 * static methods share. saveReminder inserts a new row with a fresh UUID when the reminder's id is
 * -1 and otherwise updates the row by id, stamping date_modified each time. deleteReminders marks
 * rows with date_deleted instead of removing them. saveAndRefresh and deleteReminders call
 * ReminderManager.cancelReminders after writing. onCreate builds the version 9 schema, while
 * onUpgrade moves older files forward one step at a time, each step in its own transaction.
 */
package com.dorlavan.reminder;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.crashlytics.android.Crashlytics;
import com.dorlavan.reminder.alarm.ReminderManager;
import com.dorlavan.reminder.smallclass.Reminder;
import com.dorlavan.reminder.smallclass.ReminderList;

import java.util.Calendar;
import java.util.UUID;

public class ReminderDatabase extends SQLiteOpenHelper {
	/**
	 * Shared helper used by openReadable and openWritable; closeInstance clears it so the next
	 * open creates a fresh one. All three are static synchronized, so they lock on the class and
	 * cannot interleave.
	 */
	private static ReminderDatabase instance;

	public ReminderDatabase(Context context) {
		this(context, "reminder.db");
	}
	
	public ReminderDatabase(Context context, String name) {
		// Version 9 must stay in step with onCreate's schema and with the last onUpgrade step; the
		// null cursor factory selects the default one.
		super(context, name, null, 9);
	}
	
	public static synchronized SQLiteDatabase openReadable(Context context) {
		if (instance == null) instance = new ReminderDatabase(context);
		return instance.getReadableDatabase();
	}
	
	/**
	 * Builds a WHERE clause from the list's ids: ids 3, 7 and 12 give "_id IN (3, 7, 12)". It
	 * reads element 0 unconditionally, so it expects at least one reminder.
	 */
	private static String buildIdClause(ReminderList reminderList) {
		String result = "" + reminderList.get(0).reminderId;
		for(int i = 1, len = reminderList.size(); i < len; ++i) 
			result += ", " + reminderList.get(i).reminderId;
		return "_id IN (" + result + ")";
	}
	
	synchronized static void closeInstance() {
		if (instance != null) {
			instance.close();
			instance = null;
		}
	}
	
	/**
	 * is_belled, repeat_end and date_deleted are not set here, so an insert leaves them empty and
	 * an update leaves them untouched.
	 */
	public static void saveReminder(Context ctx, Reminder reminder) {
		ContentValues values = new ContentValues();
		values.put("name", reminder.title);
		values.put("is_active", reminder.active);
		values.put("birthday", reminder.birthday);
		values.put("repeat_str", reminder.repeat.getType());
		values.put("repeat_interval", reminder.repeat.getInterval());
		values.put("advance_value", reminder.advanceValue);
		values.put("advance_time", reminder.advanceTime);
		values.put("snooze_time", reminder.snoozeTime);
		values.put("next_time", reminder.getNextTimeInMillis());
		values.put("ring_time", reminder.ringTime);
		values.put("contact", reminder.contactInfo);
		values.put("icon_file", reminder.iconFile);
		values.put("date_modified", Calendar.getInstance().getTimeInMillis());

		// An id of -1 marks an unsaved reminder. The row id returned by insert is written back, so
		// later saves take the update branch; insert returns -1 on failure, which leaves the
		// reminder marked as new.
		if (reminder.reminderId == -1) {
			values.put("uuid", UUID.randomUUID().toString());
			reminder.reminderId = openWritable(ctx).insert("reminder", null, values);
		} else {
			openWritable(ctx).update("reminder", values, "_id=" + reminder.reminderId, null);
		}
	}

	/**
	 * Soft delete: rows keep all their data and only gain a date_deleted timestamp.
	 */
	public static void deleteReminders(Context ctx, ReminderList reminderList) {
		ContentValues values = new ContentValues();
		values.put("date_deleted", Calendar.getInstance().getTimeInMillis());
		openWritable(ctx).update("reminder", values, buildIdClause(reminderList), null);
		ReminderManager.cancelReminders(ctx);
	}

	/**
	 * Writable counterpart of openReadable; the first open may run onCreate or onUpgrade.
	 */
	private static synchronized SQLiteDatabase openWritable(Context context) {
		if (instance == null) instance = new ReminderDatabase(context);
		return instance.getWritableDatabase();
	}

	public static void saveAndRefresh(Context context, Reminder reminder) {
		Crashlytics.log("update reminder and start service");
		saveReminder(context, reminder);
		ReminderManager.cancelReminders(context);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE reminder (_id integer primary key autoincrement, "
				+ "name text, "
				+ "icon_file text, "
				+ "contact text, "
				+ "next_time integer, "
				+ "ring_time integer, "
				+ "birthday integer, "
				+ "repeat_str text, "
				+ "repeat_interval integer, "
				+ "repeat_end integer, "
				+ "advance_time integer, "
				+ "advance_value integer, "
				+ "snooze_time integer, "
				+ "is_belled integer, "
				+ "is_active integer, "
				+ "date_modified integer, "
				+ "date_deleted integer, "
				+ "uuid text);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Both constructors pass version 9, so this block runs on every upgrade. The LIMIT 0 query
		// returns column names without rows, and the probe keeps is_active from being added twice.
		if (newVersion > 2) {
			db.beginTransaction();
			try {
				Cursor c = db.rawQuery("SELECT * FROM reminder LIMIT 0", null);
				if (c.getColumnIndex("is_active") == -1) {
					db.execSQL("alter table reminder add column is_active integer;");
				}
				c.close();
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		// Uses one timestamp for the whole step: first it clears snooze times already in the past,
		// then it deactivates rows whose next_time or snooze_time, whichever is later, has passed.
		if (oldVersion < 4) {
			db.beginTransaction();
			try {
				String nowStr = Long.toString(Calendar.getInstance().getTimeInMillis());
				db.execSQL("alter table reminder add column contact text;");
				db.execSQL("update reminder set snooze_time = 0 "
						+ "where snooze_time < " + nowStr + ";");
				db.execSQL("update reminder set is_active = 0 "
						+ "where (next_time > snooze_time and next_time < " + nowStr + ") or "
						+ "(next_time < snooze_time and snooze_time < " + nowStr + ");");
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		// Three ordered updates fill the new ring_time from advance_time, snooze_time or
		// next_time, each only when that value lies in the future. A later statement overwrites an
		// earlier one for rows that match both, and rows that match none keep an empty ring_time.
		if (oldVersion < 5) {
			db.beginTransaction();
			try {
				String nowStr = Long.toString(Calendar.getInstance().getTimeInMillis());
				db.execSQL("alter table reminder add column ring_time integer;");
				db.execSQL("update reminder set ring_time = advance_time "
						+ "where advance_time > " + nowStr + " "
						+ "and advance_time < next_time "
						+ "and (snooze_time = 0 or advance_time < snooze_time);");
				db.execSQL("update reminder set ring_time = snooze_time "
						+ "where snooze_time > " + nowStr + " "
						+ "and snooze_time > next_time "
						+ "and (advance_time = 0 or snooze_time < advance_time);");
				db.execSQL("update reminder set ring_time = next_time "
						+ "where next_time > " + nowStr + " "
						+ "and next_time > snooze_time "
						+ "and (advance_time = 0 or next_time < advance_time);");
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		if (oldVersion < 6) {
			db.beginTransaction();
			try {
				db.execSQL("alter table reminder add column icon_file text;");
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		// Existing rows get birthday 0, and a loop gives each row its own random UUID and a
		// date_modified, since every row needs a separate value generated in Java.
		if (oldVersion < 7) {
			db.beginTransaction();
			try {
				db.execSQL("alter table reminder add column date_deleted integer;");
				db.execSQL("alter table reminder add column uuid text;");
				db.execSQL("alter table reminder add column birthday integer;");
				db.execSQL("update reminder set birthday = 0;");

				Cursor cursor = db.query("reminder", null, null, null, null, null, null);
				while (cursor != null && cursor.moveToNext()) {
					ContentValues values = new ContentValues();
					values.put("uuid", UUID.randomUUID().toString());
					values.put("date_modified", Calendar.getInstance().getTimeInMillis());
					long id = cursor.getLong(cursor.getColumnIndex("_id"));
					db.update("reminder", values, "_id=" + id, null);
				}
				if (cursor != null) cursor.close();
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		// Creates a table without days_of_week, copies rows into it by column position so that
		// advance_interval lands in advance_value, then drops the old table and renames the new
		// one. repeat_end is absent here and is added by the next step.
		if (oldVersion < 8) {
			db.beginTransaction();
			try {
				// Rebuild the table: days_of_week goes into repeat_interval, advance_interval becomes advance_value
				db.execSQL("create table reminder_tmp (_id integer primary key autoincrement, "
						+ "name text, "
						+ "icon_file text, "
						+ "contact text, "
						+ "next_time integer, "
						+ "ring_time integer, "
						+ "birthday integer, "
						+ "repeat_str text, "
						+ "repeat_interval integer, "
						+ "advance_time integer, "
						+ "advance_value integer, "
						+ "snooze_time integer, "
						+ "is_belled integer, "
						+ "is_active integer, "
						+ "date_modified integer, "
						+ "date_deleted integer, "
						+ "uuid text);");
				// This must run before the copy, because reminder_tmp has no days_of_week column.
				db.execSQL("update reminder set repeat_interval = days_of_week where days_of_week != 0;");
				db.execSQL("insert into reminder_tmp select _id, name, icon_file, contact, next_time, ring_time, "
						+ "birthday, repeat_str, repeat_interval, advance_time, advance_interval, "
						+ "snooze_time, is_belled, is_active, date_modified, date_deleted, uuid from reminder;");
				db.execSQL("drop table reminder;");
				db.execSQL("alter table reminder_tmp RENAME TO reminder;");
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		if (oldVersion < 9) { // Добавлено repeat_end
			db.beginTransaction();
			try {
				// Existing rows get repeat_end 0; fresh installs already have the column from
				// onCreate.
				db.execSQL("alter table reminder add column repeat_end integer;");
				db.execSQL("update reminder set repeat_end = 0;");
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}
}
