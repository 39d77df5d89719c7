/*
 * A dialog-styled activity that lists snooze choices and applies the chosen one to a set of
 * reminders. The reminders come from the "reminder" intent extra or, when that is absent or empty,
 * from the due active reminders; with none, the activity finishes at once. The choices map
 * minute-count keys to labels, with key "0" removed. A tap snoozes every reminder either by the
 * matching minutes, or until a moment picked in a date-time dialog for the "other" label, and then
 * cancels alarms through ReminderManager and finishes.
 */
package com.dorlavan.reminder.smallclass;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.dorlavan.reminder.R;
import com.dorlavan.reminder.alarm.AlarmActivity;
import com.dorlavan.reminder.alarm.ReminderManager;
import com.dorlavan.reminder.old.ThemePreferenceOld;
import com.dorlavan.reminder.old.TimeFormatHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

public class SnoozeActivity
        extends AppCompatActivity {
    private ReminderList reminders = null;
    private LinkedHashMap<String, String> choices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate for it to apply to this activity.
        if (ThemePreferenceOld.isLightTheme(this)) {
            setTheme(R.style.Theme_AppCompat_Light_Dialog);
        }
        super.onCreate(savedInstanceState);
        Crashlytics.log("SnoozeActivity onCreate");

        setTitle(R.string.remind_after);

        Bundle extra = getIntent().getExtras();
        if (extra != null && extra.containsKey("reminder")) {
            // The extra must hold a serialized ArrayList of Reminder, or this cast fails.
            ArrayList<Reminder> snoozeReminders = (ArrayList<Reminder>) extra.getSerializable("reminder");
            reminders = new ReminderList();
            reminders.addAll(snoozeReminders);
        }

        if (reminders == null || reminders.isEmpty()) reminders = ReminderList.loadActive(this);
        if (reminders.isEmpty()) {
            finish();
            return;
        }
        choices = AlarmActivity.buildSnoozeOptions(this);
        // Removing key "0" drops the zero-minute choice from the list.
        choices.remove("0");

        RecyclerView v = new RecyclerView(this);
        v.setHasFixedSize(true);
        v.setLayoutManager(new LinearLayoutManager(this));
        // Labels are shown in the map's insertion order, and onClick maps a tapped label back to
        // its key.
        String[] items = new String[choices.values().size()];
        items = choices.values().toArray(items);
        v.setAdapter(new SnoozeAdapter(items));
        setContentView(v);
        // The window fills the width and only as much height as the list needs.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private class ItemHolder
            extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        ItemHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(final View v) {
            String val = String.valueOf(((TextView)v).getText());
            // Any label that contains the localized "other" word opens the picker instead of
            // snoozing by a fixed amount.
            if (val.contains(getString(R.string.other))) {
                Context context = v.getContext();
                final DateTimePickerView picker = new DateTimePickerView(v.getContext());
                // The picker starts at the earliest nextTime among the reminders, moved up to now
                // if that time has already passed.
                Calendar minCal = reminders.get(0).getNextTime();
                for (Reminder reminder : reminders) {
                    if (minCal.getTimeInMillis() > reminder.getNextTimeInMillis())
                        minCal = reminder.getNextTime();
                }
                Calendar curCal = Calendar.getInstance();
                if (minCal.compareTo(curCal) < 0) minCal = curCal;
                picker.setCalendar(minCal, TimeFormatHelper.is24Hour(v.getContext()));
                DateTimePickerView.showInDialog(context, picker, val, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Calendar cal = picker.getCurCalendar();
                        for (Reminder reminder : reminders) {
                            // Each reminder measures the picked time from its own base. A reminder
                            // whose base is later than the picked time shows a toast and keeps its
                            // schedule.
                            reminder.snoozeUntil(v.getContext(), cal);
                        }
                        ReminderManager.cancelReminders(v.getContext());
                        finish();
                    }
                });
            } else {
                // The label is matched back to its minute key. If no label matches, mins stays 0,
                // and if labels repeat, the last match wins.
                int mins = 0;
                for (Map.Entry<String, String> choice : choices.entrySet()) {
                    if (val.equals(choice.getValue()))
                        mins = Integer.parseInt(choice.getKey());
                }
                for (Reminder reminder : reminders) {
                    reminder.snoozeBy(v.getContext(), mins);
                }
                ReminderManager.cancelReminders(v.getContext());
                finish();
            }
            // On the "other" path this is logged once the picker is shown, before the user
            // confirms a time.
            Crashlytics.log("SnoozeActivity finish");
        }
    }

    /**
     * Holds the label array, one row per label, in the order shown.
     */
    public class SnoozeAdapter
            extends RecyclerView.Adapter<ItemHolder> {
        String[] items;

        SnoozeAdapter(String[] list) {
            items = list;
        }

        @Override
        public int getItemCount() {
            return items.length;
        }

        @Override
        public void onBindViewHolder(ItemHolder viewHolder, int position) {
            ((TextView)viewHolder.itemView).setText(items[position]);
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater li = LayoutInflater.from(parent.getContext());
            // The root of simple_list_item_1 is a TextView, which the casts in onBindViewHolder
            // and onClick rely on.
            View v = li.inflate(android.R.layout.simple_list_item_1, parent, false);
            return new ItemHolder(v);
        }
    }
}
