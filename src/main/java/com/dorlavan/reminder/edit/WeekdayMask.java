package com.dorlavan.reminder.edit;

import android.content.Context;

import java.io.Serializable;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

/**
 * A set of weekdays kept as a bit mask: slot 0 is Monday, slot 6 is Sunday. Serializable, since it
 * travels inside a Reminder's Repeat in Intents.
 */
public class WeekdayMask implements Serializable {
	private int mask = 0;

	public void setMask(int mask) {
		this.mask = mask & 0x7f;
	}

	public int getMask() {
		return mask;
	}

	public void setDay(int slot, boolean set) {
		if (set) mask |= 1 << slot;
		else mask &= ~(1 << slot);
	}

	public boolean isDaySet(int slot) {
		return (mask & (1 << slot)) != 0;
	}

	/** Slot of the calendar's weekday: Monday 0 ... Sunday 6. */
	static int slotOf(Calendar calendar) {
		return (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
	}

	/**
	 * Days from the calendar's day to the next set weekday, 0 when that day itself is set, and 0
	 * when no day is set.
	 */
	public int daysUntilNext(Calendar calendar) {
		int slot = slotOf(calendar);
		for (int i = 0; i < 7; i++) {
			if (isDaySet((slot + i) % 7)) return i;
		}
		return 0;
	}

	/** The short names of the set days, Monday first, joined with ", ". */
	public String getDescription(Context context) {
		String[] names = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
		StringBuilder result = new StringBuilder();
		for (int slot = 0; slot < 7; slot++) {
			if (!isDaySet(slot)) continue;
			if (result.length() > 0) result.append(", ");
			// Calendar numbers Sunday 1 ... Saturday 7, so slot 0 (Monday) is 2 and slot 6 is 1.
			result.append(names[(slot + 1) % 7 + 1]);
		}
		return result.toString();
	}
}
