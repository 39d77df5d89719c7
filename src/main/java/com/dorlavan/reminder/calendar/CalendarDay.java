/*
 * Holds the state of one cell in a month grid: a private copy of its date, flags for whether it
 * lies in the shown month, is selectable, is today or is clicked, and the reminders that fall on
 * it. CalendarViewPager.buildMonthGrid creates the cells, and MonthView fills their reminder
 * lists, toggles the clicked flag and copies all of it onto the cell views.
 */
package com.dorlavan.reminder.calendar;

import com.dorlavan.reminder.smallclass.Reminder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CalendarDay {

        public Calendar date;
        private boolean currentMonth;
        private boolean selectable;
        private boolean today;
        private boolean clicked;
        private int dayOfMonth;
        /**
         * Reminders that fall on this day; MonthView clears and refills it on each rebuild, then
         * hands it to the cell view.
         */
        private List<Reminder> selectedDates = new ArrayList<>();

        CalendarDay(Calendar date,
                    boolean currentMonth,
                    boolean selectable,
                    boolean today,
                    boolean clicked,
                    int dayOfMonth) {
            // buildMonthGrid passes one Calendar that it moves forward a day after each cell, so
            // without this clone every cell would end up on the same date.
            this.date = (Calendar) date.clone();
            this.currentMonth = currentMonth;
            this.selectable = selectable;
            this.today = today;
            this.clicked = clicked;
            this.dayOfMonth = dayOfMonth;
        }

        public Calendar getDate(){
            return date;
        }

        void addSelectedDate(Reminder day) {
            selectedDates.add(day);
        }

        public void setClicked(boolean clicked) {
            this.clicked = clicked;
        }

        public List<Reminder> getSelectedDates(){
            return selectedDates;
        }

        public int getDayOfMonth() {
            return dayOfMonth;
        }

        public boolean isClicked() {
            return clicked;
        }

        public boolean isCurrentMonth() {
            return currentMonth;
        }

        public boolean isSelectable() {
            return selectable;
        }

        public boolean isToday() {
            return today;
        }

        /**
         * Reads the stored date's day of week, so Saturday and Sunday count as weekend whatever
         * the locale's first day of week.
         */
        public boolean isWeekend() {
            int dayOfWeek = (this.date.get(Calendar.DAY_OF_WEEK));
            return (dayOfWeek == Calendar.SUNDAY || dayOfWeek == Calendar.SATURDAY);
    }

}
