/*
 * Turns the contacts chosen on the previous screen into yearly birthday reminders. onCreate reads
 * the list passed under "contacts" and closes the screen when the extra is missing or the list is
 * empty. It also reshapes the inherited reminder editor: the repeat row and name field are hidden
 * and the time defaults to 09:00. The advance spinner and its custom interval dialog keep
 * reminderDays current. saveReminders builds one reminder per parsable entry, schedules and stores
 * each, then closes the screen.
 */
package com.dorlavan.reminder.sync;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import app.common.MessageUtil;

import com.dorlavan.reminder.R;
import com.dorlavan.reminder.edit.BaseReminderActivity;
import com.dorlavan.reminder.edit.IconsActivity;
import com.dorlavan.reminder.edit.ReminderEditActivity;
import com.dorlavan.reminder.ReminderDatabase;
import com.dorlavan.reminder.smallclass.IntervalPickerDialog;
import com.dorlavan.reminder.smallclass.Reminder;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Pattern;

public class BirthdaySaveActivity extends BaseReminderActivity
{
    /**
     * Entries as built by ContactsActivity: a name and a dd.MM.yyyy date joined by the separator
     * that saveReminders splits on. onCreate replaces this list with the intent's list.
     */
    private ArrayList<String> contactEntries=new ArrayList<>();
    /**
     * Advance value given to every saved reminder; it is set from the spinner or the interval
     * dialog, and the spinner listener keeps it at 0 or above.
     */
    private int reminderDays;

    private void showDaysDialog()
    {
        IntervalPickerDialog dlg=new IntervalPickerDialog(this);
        // The dialog opens on the current value and writes its result back to both the field and
        // the spinner.
        dlg.setMinutes(reminderDays);
        dlg.setOnIntervalSetListener(new IntervalPickerDialog.OnIntervalSetListener()
        {
            @Override
            public void onIntervalSet(int minutes)
            {
                reminderDays=minutes;
                advanceSpinner.selectInterval(minutes);
            }
        });
        dlg.show();
    }

    private AdapterView.OnItemSelectedListener itemSelectedListener=new AdapterView.OnItemSelectedListener(){
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            // The last spinner entry opens the custom dialog; the spinner's own value is still
            // read below.
            if(position==parent.getCount()-1) showDaysDialog();
            if(parent==advanceSpinner) {
                reminderDays = Integer.parseInt(advanceSpinner.getValue());
                if(reminderDays<0) reminderDays=0;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {

        }
    };

    @Override
    protected void saveReminders()
    {
        for(int i=0; i<contactEntries.size();i++)
        {
            // Pattern.quote is needed because the separator contains regex metacharacters such as
            // * and $. An entry without both parts is skipped.
            String []cols=contactEntries.get(i).split(Pattern.quote("*&^%$&*$*"));
            if(cols.length<2) continue;
            Calendar c=Calendar.getInstance();
            // -1 marks a date that did not parse; a failed parse leaves it in place, and the check
            // below skips that entry.
            c.setTimeInMillis(-1);
            try
            {
                c.setTime(ContactsActivity.dateFormat.parse(cols[1]));
            }
            catch (ParseException e)
            {
            }
            if(c.getTimeInMillis()==-1) continue;
            Reminder r=new Reminder();
            r.repeat.setType("every_year");
            r.birthday=c.getTimeInMillis();
            r.iconFile=iconButton.getTag(1234567898).toString();
            r.title=cols[0];
            // The picker supplies the time of day, only the date is replaced. For 15.03.1990 the
            // calendar becomes 15 Mar 1990 at the picked time, while a year-1 date takes the
            // current year instead.
            Calendar cc=dateTimePicker.getCurCalendar();
            int y=c.get(Calendar.YEAR);
            // year 1 means the contact's birthday has no year
            if(c.get(Calendar.YEAR)==1) y=Calendar.getInstance().get(Calendar.YEAR);
            cc.set(y,c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));
            r.setNextTime(cc);
            r.advanceValue=reminderDays;
            ReminderEditActivity.scheduleReminder(r);
            ReminderDatabase.saveAndRefresh(this,r);
        }
        MessageUtil.toast(this, getString(R.string.synced));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle b = getIntent().getExtras();
        if(b != null && b.containsKey("contacts"))
        {
            contactEntries = b.getStringArrayList("contacts");
            if(contactEntries!=null && contactEntries.isEmpty()) {
                MessageUtil.toast(this, getString(R.string.empty));
                finish();
                return;
            }
        }
        else
        {
            finish();
            return;
        }
        IconsActivity.loadIcon(iconButton, "party_3.png");
        findViewById(R.id.repeatLayout).setVisibility(View.GONE);
        editName.setVisibility(View.GONE);
        // The time defaults to 09:00 and the day fields are hidden, since each reminder's date
        // comes from its contact.
        Calendar c=Calendar.getInstance();
        c.set(Calendar.MINUTE,0);
        c.set(Calendar.HOUR_OF_DAY,9);
        dateTimePicker.setCalendar(c,false);
        dateTimePicker.setVisibleDays(false);
        advanceSpinner.setOnItemSelectedListener(itemSelectedListener);

        // The icon button is moved out of its own container into the advance spinner's container.
        final ViewGroup parent = (ViewGroup)iconButton.getParent();
        parent.removeView(iconButton);
        ViewGroup p=(ViewGroup)advanceSpinner.getParent();
        p.addView(iconButton);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The inherited menu is built first so its complete and choose-contact items exist to be
        // hidden.
        super.onCreateOptionsMenu(menu);
        MenuItem item=menu.findItem(R.id.menu_complete);
        item.setVisible(false);
        item=menu.findItem(R.id.menu_choose_contact);
        item.setVisible(false);
        return true;
    }
}
