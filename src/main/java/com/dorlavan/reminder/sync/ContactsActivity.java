/*
 * Lists the device contacts' birthdays and lets the user pick some to become reminders. Once
 * READ_CONTACTS is granted, loadContacts reads the birthday events, parses each date into a
 * Reminder, sorts the list by name and refreshes the checkable list. Dates without a year are kept
 * with year 1, and the adapter then shows them without a year. The next action packs each checked
 * contact as name, separator and dd.MM.yyyy date, passes the list to BirthdaySaveActivity and
 * finishes.
 */
package com.dorlavan.reminder.sync;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.common.MessageUtil;

import com.dorlavan.reminder.R;
import com.dorlavan.reminder.old.AdBillingActivity;
import com.dorlavan.reminder.smallclass.Reminder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class ContactsActivity extends AppCompatActivity
{
    private ListView listView;
    /**
     * Toggled by select-all, and every row is set to the new state.
     */
    private boolean allSelected=false;
    /**
     * Shared by reference with the adapter, so loadContacts can rebuild it in place and then only
     * notify.
     */
    private ArrayList<Reminder> contacts=new ArrayList<>();
    private ContactAdapter adapter;
    /**
     * Shared with BirthdaySaveActivity, which parses the dates formatted here, so both sides rely
     * on this one pattern.
     */
    final static SimpleDateFormat dateFormat=new SimpleDateFormat("dd.MM.yyyy", Locale.US);

    private void saveSelectedContacts()
    {
        ArrayList<String> strings=new ArrayList<>();
        // Keys are row positions that index contacts directly; only entries whose value is true
        // count as selected.
        SparseBooleanArray SparseBooleanArray=listView.getCheckedItemPositions();
        for (int i=0; i<SparseBooleanArray.size(); i++)
        {
            int key=SparseBooleanArray.keyAt(i);
            if (SparseBooleanArray.get(key))
            {
                String date=dateFormat.format(contacts.get(key).birthday);
                // A contact born 15 Mar 1990 yields its name, the separator and 15.03.1990; a
                // year-less birthday formats with year 0001.
                strings.add(contacts.get(key).title+"*&^%$&*$*"+date);
            }
        }
        Intent intent=new Intent(this, BirthdaySaveActivity.class);
        intent.putStringArrayListExtra("contacts",strings);
        startActivity(intent);
        finish();
    }

    private void requestContactsPermission(String permission)
    {
        // With the permission already granted, contacts load at once. Otherwise the answer arrives
        // in onRequestPermissionsResult under request code 123.
        if (ContextCompat.checkSelfPermission(ContactsActivity.this, permission)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{permission},
                    123);
        }
        else
        {
            loadContacts(permission);
        }
    }
    
    private Calendar parseBirthday(String day)
    {
        // Two contact date forms are tried in order: a full date, then a month-day without year.
        // The calendar starts at -1, so a string that neither pattern parses returns -1, which
        // callers treat as invalid.
        SimpleDateFormat[] sdf = {new SimpleDateFormat("yyyy-MM-dd", Locale.US), new SimpleDateFormat("--MM-dd", Locale.US)};
        Calendar c=Calendar.getInstance();
        c.setTimeInMillis(-1);
        for(SimpleDateFormat fmt:sdf)
        {
            try
            {
                c.setTime(fmt.parse(day));
                // a birthday without a year is stored with year 1
                if(fmt.toPattern().equals("--MM-dd")) c.set(Calendar.YEAR, 1);
                // The first pattern that parses wins.
                break;
            }
            catch(ParseException e)
            {
            }
        }
        return c;
    }

    private void loadContacts(String permission)
    {
        // Only the contacts permission leads to a query; this checks the permission name passed
        // back from the result callback.
        if(!permission.equals(Manifest.permission.READ_CONTACTS)) return;
        final String[] columns = new String[] {Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Event.START_DATE};
        contacts.clear();
        // The selection keeps event rows whose data2 type is 3, the birthday type in
        // ContactsContract, together with each contact's display name.
        Cursor cursor=getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                columns,
                "data2=3 AND mimetype = 'vnd.android.cursor.item/contact_event'",
                null, null);
        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                String name = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
                String date = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
                // Rows lacking a name or date, or whose date parses in neither form, are skipped.
                if(date!=null && name!=null)
                {
                    Calendar c=parseBirthday(date);
                    if(c.getTimeInMillis()==-1) continue;
                    Reminder r=new Reminder();
                    r.title=name;
                    r.birthday=c.getTimeInMillis();
                    contacts.add(r);
                }
            }
            cursor.close();
        }
        // The list is sorted by name, ignoring case, before the adapter is notified.
        Collections.sort(contacts,new Comparator<Reminder>(){

            @Override
            public int compare(Reminder o1, Reminder o2)
            {
                return o1.title.compareToIgnoreCase(o2.title);
            }
        });
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The adapter must exist before the permission request, because an already granted
        // permission loads contacts synchronously and notifies it.
        adapter=new ContactAdapter(this,contacts);
        listView=new ListView(this);
        listView.setAdapter(adapter);
        // Multiple choice makes the list track the checked positions that saveSelectedContacts
        // reads.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setCacheColorHint(0);
        setContentView(listView);
        AdBillingActivity.applyThemeToView(this, listView);
        requestContactsPermission(Manifest.permission.READ_CONTACTS);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_contacts, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_select_all:
                allSelected=!allSelected;
                for(int i=0;i<contacts.size();i++) listView.setItemChecked(i, allSelected);
                return true;
            case R.id.menu_next:
                saveSelectedContacts();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            // 123 matches the code used in requestContactsPermission; a denial shows an error and
            // closes the screen.
            case 123:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, load the contacts.
                    loadContacts(permissions[0]);

                } else {
                    // permission denied, close the screen.
                    MessageUtil.showError(this,getString(R.string.error_you_deny_access));
                    finish();
                }
                break;
            }
            default:
                break;
        }
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
    }

    public class ContactAdapter extends BaseAdapter
    {

        Context context;            //контекст
        ArrayList<Reminder> items;
        
        ContactAdapter(Context context, ArrayList<Reminder> items)
        {
            this.context=context;
            this.items = items;
        }

        @Override
        public int getCount()
        {
            // Backed by the activity's contacts list, so the count follows its current contents.
            return items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;
            // Recycled rows are reused; only a missing view is inflated from the platform's
            // checked item layout.
            if(view == null)
            {
                LayoutInflater inflater = (LayoutInflater)context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view=inflater.inflate(android.R.layout.simple_list_item_checked, parent, false);
            }
            Reminder r=items.get(position);
            CheckedTextView text=view.findViewById(android.R.id.text1);
            text.setTextColor(Color.WHITE);
            // A medium date format in the device locale is built for each row.
            SimpleDateFormat df = (SimpleDateFormat) SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM, Locale.getDefault());
            Calendar c= Calendar.getInstance();
            // Year 1 is the marker parseBirthday gives to dates without a year.
            c.setTimeInMillis(r.birthday);
            // strip the year from the pattern when the birthday has no year
            if(c.get(Calendar.YEAR)== 1) df.applyPattern(df.toPattern().replaceAll("([^\\p{Alpha}']|('[\\p{Alpha}]+'))*y+([^\\p{Alpha}']|('[\\p{Alpha}]+'))*", ""));
            // For a pattern such as "MMM d, y" the regex removes the y field with the comma and
            // space before it, leaving "MMM d".
            text.setText(String.format("%s: %s",r.title,df.format(r.birthday)));
            return view;
        }
    }
}
