/*
 * Binds reminders into EventViewHolder rows below the optional header that SlidingHeaderAdapter
 * manages, and reports taps on four row regions to optional listeners. The base class shifts
 * adapter positions past the header before it calls bindItem. The click handlers, however, report
 * raw adapter positions, and toDataPosition converts these back to list indexes. The same
 * ReminderList is handed to the base class and kept here, so both read one list.
 */
package com.dorlavan.reminder.eventrecyclerview;

import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dorlavan.reminder.smallclass.Reminder;
import com.dorlavan.reminder.smallclass.ReminderList;

public class EventAdapter extends SlidingHeaderAdapter {

    private ReminderList alarms;
    private int layoutResId;
    private OnTimeClickListener timeClickListener = null;
    private OnContentClickListener contentClickListener = null;
    private OnContentLongClickListener contentLongClickListener = null;
    private OnCompleteClickListener completeClickListener = null;

    public interface OnTimeClickListener {
        void onClick(int position);
    }
    public interface OnCompleteClickListener {
        void onClick(int position);
    }
    public interface OnContentClickListener {
        void onClick(int position);
    }
    public interface OnContentLongClickListener {
        void onLongClick(int position);
    }

    /**
     * layoutResId is inflated for every item row, whatever its view type.
     */
    public EventAdapter(int layoutResId, ReminderList alarms) {
        super(alarms);
        this.layoutResId = layoutResId;
        this.alarms = alarms;
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, SlidingHeaderAdapter slidingHeaderAdapter, int position) {
        final EventViewHolder eventHolder = (EventViewHolder) holder;
        Reminder alarm = alarms.get(position);
        eventHolder.bind(alarm);

        // Shows the divider under the last row that rings today when the next row is active and
        // does not ring today, marking where today's reminders end. The size check stops the last
        // row from reading past the list. bind has already hidden the divider, so rows that fail
        // the test keep it hidden.
        if (DateUtils.isToday(alarm.ringTime) && position + 1 < alarms.size()) {
            Reminder nextAlarm = alarms.get(position + 1);
            if (!DateUtils.isToday(nextAlarm.ringTime) && nextAlarm.active)
                eventHolder.getDivider().setVisibility(View.VISIBLE);
        }

        // Each handler reads the holder's adapter position at tap time. That position counts the
        // header row. Taps are ignored while the row has no position.
        eventHolder.getTimeLayout().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int pos = eventHolder.getAdapterPosition();
                if (timeClickListener != null && pos != RecyclerView.NO_POSITION)
                    timeClickListener.onClick(pos);
            }
        });

        eventHolder.getContentLayout().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int pos = eventHolder.getAdapterPosition();
                if (contentClickListener != null && pos != RecyclerView.NO_POSITION)
                    contentClickListener.onClick(pos);
            }
        });

        // Returns true only when a listener took the long click; returning false leaves the long
        // press unconsumed.
        eventHolder.getContentLayout().setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                int pos = eventHolder.getAdapterPosition();
                if (contentLongClickListener != null && pos != RecyclerView.NO_POSITION) {
                    contentLongClickListener.onLongClick(pos);
                    return true;
                }
                return false;
            }
        });

        eventHolder.getCompleteButton().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int pos = eventHolder.getAdapterPosition();
                if (completeClickListener != null && pos != RecyclerView.NO_POSITION)
                    completeClickListener.onClick(pos);
            }
        });
    }

    public void setContentClickListener(OnContentClickListener listener) {
        this.contentClickListener = listener;
    }

    public void setContentLongClickListener(OnContentLongClickListener listener) {
        this.contentLongClickListener = listener;
    }

    public void setCompleteClickListener(OnCompleteClickListener listener) {
        this.completeClickListener = listener;
    }

    public void setTimeClickListener(OnTimeClickListener listener) {
        this.timeClickListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        return new EventViewHolder(rowView);
    }

    /**
     * Undoes the header shift: with a header, adapter position 3 is list index 2, and without one
     * positions pass through unchanged. With a header, position 0 gives -1.
     */
    public int toDataPosition(int position) {
        int headerCorrection = (this.hasHeader())? 1 : 0;
        return position - headerCorrection;
    }
}
