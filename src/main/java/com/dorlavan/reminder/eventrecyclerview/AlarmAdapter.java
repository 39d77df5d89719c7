/*
 * Shows a list of reminders as alarm rows and forwards taps on two buttons in each row to optional
 * listeners. onCreateViewHolder inflates each row into an AlarmViewHolder. onBindViewHolder fills
 * the row through bind and attaches new click handlers. The handlers read the two listener fields
 * only when a tap happens. The adapter keeps the ReminderList it was given and reads it for every
 * count and bind, so the list's current contents decide both the row count and what each row
 * shows.
 */
package com.dorlavan.reminder.eventrecyclerview;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dorlavan.reminder.R;
import com.dorlavan.reminder.edit.IconsActivity;
import com.dorlavan.reminder.smallclass.Reminder;
import com.dorlavan.reminder.smallclass.ReminderList;

public class AlarmAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives the tapped view as well as the adapter position, so one handler can tell which
     * button and which row fired.
     */
    public interface ItemActionListener {
        void onItemAction(View v, int pos);
    }

    public interface ItemClickListener {
        void onItemClick(int pos);
    }

    /**
     * Held by reference as passed in; getItemCount and bind both read it, so its size also decides
     * whether ring times are shown.
     */
    private ReminderList alarms;
    private ItemClickListener clickListener = null;
    private ItemActionListener actionListener = null;


    public AlarmAdapter(ReminderList alarms) {
        this.alarms = alarms;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.alarm_row, parent, false);

        return new AlarmViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final AlarmViewHolder alarmHolder = (AlarmViewHolder) holder;
        alarmHolder.bind(alarms.get(position));
        // Handlers are set on every bind and replace the ones a recycled holder had. The position
        // is read at tap time instead of being captured from position, so a row that moved since
        // binding reports where it is now. A tap while the row has no position (NO_POSITION) is
        // dropped.
        alarmHolder.getCallButton().setOnClickListener(v -> {
            int pos = alarmHolder.getAdapterPosition();
            if (clickListener != null && pos != RecyclerView.NO_POSITION)
                clickListener.onItemClick(pos);
        });
        // Same pattern as the call button, but the button view is passed on to the action
        // listener.
        alarmHolder.getSnoozeButton().setOnClickListener(v -> {
            int pos = alarmHolder.getAdapterPosition();
            if (actionListener != null && pos != RecyclerView.NO_POSITION)
                actionListener.onItemAction(v, pos);
        });
    }

    @Override
    public int getItemCount() {
        return alarms.size();
    }

    /**
     * Can be called before or after rows are bound, because the handlers look up the field only
     * when tapped; null silences taps.
     */
    public void setOnItemClickListener(ItemClickListener listener) {
        this.clickListener = listener;
    }

    public void setOnItemActionListener(ItemActionListener listener) {
        this.actionListener = listener;
    }

    public class AlarmViewHolder extends RecyclerView.ViewHolder {
        private TextView titleText;
        private ImageView iconImage;
        private ImageButton callButton;
        private ImageButton snoozeButton;

        AlarmViewHolder(View view) {
            super(view);

            this.titleText = view.findViewById(R.id.titleText);
            this.iconImage = view.findViewById(R.id.imageIcon);
            this.callButton = view.findViewById(R.id.btnCall);
            this.snoozeButton = view.findViewById(R.id.btnSnooze);
        }

        ImageButton getCallButton() {
            return callButton;
        }

        ImageButton getSnoozeButton() {
            return snoozeButton;
        }

        /**
         * Builds one styled line made of an optional ring time plus the title, and shows the call
         * button only for reminders with a contact name.
         */
        void bind(Reminder alarm) {
            Context context = titleText.getContext();
            String displayTime = "";
            IconsActivity.loadIcon(iconImage, alarm.iconFile);

            // The ring time is shown only when the list holds more than one alarm; with a single
            // alarm displayTime stays empty.
            if (AlarmAdapter.this.getItemCount() > 1) {
                displayTime = alarm.getRingTimeText(context);
            }
            // formatTitle may append an age in parentheses. When there is no time, the text starts
            // with a single space.
            String displayText = displayTime + " " + EventViewHolder.formatTitle(alarm);

            SpannableString spanString = new SpannableString(displayText);
            // Orange runs from the end of the time to the end of the text, including the
            // separating space; when the time is empty it covers the whole text from 0.
            spanString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.orange)),
                    displayTime.length(), spanString.length(), 0);
            // The white span for the time is skipped when the time is empty, since a zero-length
            // span would add nothing.
            if (!displayTime.isEmpty())
                spanString.setSpan(new ForegroundColorSpan(android.graphics.Color.WHITE),
                        0, displayTime.length(), 0);
            titleText.setText(spanString);

            // getContactName is used without a null check, so it must return a non-null string.
            int visibility = (!alarm.getContactName().isEmpty())? View.VISIBLE : View.GONE;
            callButton.setVisibility(visibility);
        }

    }
}
