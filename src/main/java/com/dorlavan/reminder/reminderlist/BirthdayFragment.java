/*
 * Lists only reminders whose birthday column is nonzero, reusing the base fragment's list, search
 * and selection handling. onCreate sets the filter that the base refresh uses on every resume. The
 * menu adds a contacts import entry to the base search item. createBirthdayReminder opens the
 * editor with a yearly reminder set for 9:00.
 */
package com.dorlavan.reminder.reminderlist;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.DividerItemDecoration;

import com.dorlavan.reminder.R;
import com.dorlavan.reminder.edit.ReminderEditActivity;
import com.dorlavan.reminder.smallclass.Reminder;
import com.dorlavan.reminder.sync.ContactsActivity;

import java.util.Calendar;

/**
 * A fragment which holds the list of birthday reminders, which can be imported
 * from contacts via the menu option
 */
public class BirthdayFragment extends BaseReminderFragment {
    public static BirthdayFragment newInstance() {
        return new BirthdayFragment();
    }

    /** Launches the activity for creating a new birthday, setup with defaults */
    public void createBirthdayReminder() {
        // Starts from now with hour and minute replaced; seconds and milliseconds are left as they
        // are.
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, 9);
        time.set(Calendar.MINUTE, 0);
        Reminder rem = new Reminder();
        rem.iconFile = "party_3.png";
        rem.repeat.setType("every_year");
        rem.setNextTime(time);
        // Copying the next time into birthday gives the draft a nonzero birthday, so once saved it
        // matches this fragment's filter.
        rem.birthday = rem.getNextTimeInMillis();
        Intent intent = new Intent(getContext(), ReminderEditActivity.class);
        intent.putExtra("reminder", rem);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This filter has no :time_now placeholder, so buildQuery returns it unchanged and any
        // search text is appended after it with AND.
        baseWhere = "birthday != 0";
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The base call has already inflated the search item, so these entries are added to the
        // same menu.
        inflater.inflate(R.menu.menu_fr_birthday, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menu_birthday_import) {
            startActivity(new Intent(getContext(), ContactsActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // super.onViewCreated runs setupList, which assigns recyclerView, so the divider must be
        // added after it.
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(),
                DividerItemDecoration.VERTICAL));
    }

}
