package com.dorlavan.reminder.eventrecyclerview;

import com.dorlavan.reminder.smallclass.Reminder;

/**
 * The row texts for places that show a reminder outside the list; EventViewHolder holds the rules.
 */
public final class EventFormatter {
    private EventFormatter() {
    }

    public static String formatTitle(Reminder reminder) {
        return EventViewHolder.formatTitle(reminder);
    }
}
