package com.dorlavan.reminder.reminderlist;

import android.os.Bundle;

/**
 * A fragment which holds the list of reminders that have ran
 */
public class PastReminderFragment extends BaseReminderFragment {
    public static PastReminderFragment newInstance() {
        return new PastReminderFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The most recently rung reminders are listed first.
        orderBy = "ring_time DESC";
        // Inactive non-birthday reminders whose ring time has passed.
        baseWhere = "birthday = 0 AND (is_active = 0 and ring_time < :time_now)";
    }

}
