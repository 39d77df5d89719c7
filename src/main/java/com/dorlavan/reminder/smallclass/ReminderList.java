/*
 * An ArrayList of Reminder that fills itself from the "reminder" table, rebuilding one Reminder
 * per row. loadSorted replaces the current contents. Callers pass a SQL where clause, which is
 * wrapped and limited to rows whose date_deleted is null.
 */
package com.dorlavan.reminder.smallclass;

import android.content.Context;
import android.database.Cursor;

import com.dorlavan.reminder.ReminderDatabase;

import java.util.ArrayList;
import java.util.List;

public class ReminderList
        extends ArrayList<Reminder> {
    public ReminderList() {
    }
    public ReminderList(List<Reminder> list) {
        addAll(list);
    }

    /**
     * Loads active reminders whose ring time is already before the current moment, that is, the
     * ones now due or overdue.
     */
    public static ReminderList loadActive(Context context) {
        ReminderList reminders = new ReminderList();
        reminders.loadWhere(context, "is_active = 1 and ring_time < " + System.currentTimeMillis());
        return reminders;
    }

    public static ReminderList of(Reminder reminder) {
        ReminderList reminders = new ReminderList();
        reminders.add(reminder);
        return reminders;
    }

    /**
     * The default order puts active rows first, then sorts by ascending ring time.
     */
    public void loadWhere(Context context, String where) {
        loadSorted(context, where, "is_active DESC, ring_time");
    }
    public void loadSorted(Context context, String where, String sort) {
        // Clearing first means a reload replaces the list instead of appending to it.
        clear();
        where = "(" + where + ") AND date_deleted is null";
        Cursor remindersCur = ReminderDatabase.openReadable(context).query("reminder", null, where, null, null, null, sort);
        if (remindersCur != null) {
            while (remindersCur.moveToNext()) {
                Reminder reminder = new Reminder();
                reminder.title = remindersCur.getString(remindersCur.getColumnIndex("name"));
                reminder.reminderId = remindersCur.getLong(remindersCur.getColumnIndex("_id"));
                reminder.advanceValue = remindersCur.getInt(remindersCur.getColumnIndex("advance_value"));
                reminder.advanceTime = remindersCur.getLong(remindersCur.getColumnIndex("advance_time"));
                reminder.snoozeTime = remindersCur.getLong(remindersCur.getColumnIndex("snooze_time"));
                reminder.iconFile = remindersCur.getString(remindersCur.getColumnIndex("icon_file"));
                reminder.contactInfo = remindersCur.getString(remindersCur.getColumnIndex("contact"));
                reminder.birthday = remindersCur.getLong(remindersCur.getColumnIndex("birthday"));
                reminder.ringTime = remindersCur.getLong(remindersCur.getColumnIndex("ring_time"));
                // The type is set before the interval because setInterval reads the type to build
                // the weekday mask.
                reminder.repeat.setType(remindersCur.getString(remindersCur.getColumnIndex("repeat_str")));
                reminder.repeat.setInterval(remindersCur.getInt(remindersCur.getColumnIndex("repeat_interval")));
                reminder.setNextTime(remindersCur.getLong(remindersCur.getColumnIndex("next_time")));
                int index = remindersCur.getColumnIndex("is_active");
                int active = remindersCur.getInt(index);
                // A NULL is_active counts as active. The isNull check is what allows this, since
                // getInt alone cannot tell NULL apart from a stored value.
                reminder.active = (active == 1 || remindersCur.isNull(index));
                add(reminder);
            }
            remindersCur.close();
        }
    }
}
