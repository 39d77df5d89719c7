/*
 * Shows months as pages of a ViewPager: the adapter reports 1000 positions and maps position p to
 * the month p − 100 months from now, so position 100 is the current month. Each page is a
 * MonthView filled with a six-week grid from buildMonthGrid and the shared reminder list. The
 * pager keeps the clicked day, the locale and the reminder list, and pushes changes to every
 * attached page, found by the "month"+position tag. Pages report month steps, day clicks and back
 * clicks through MonthEventHandler, which moves the pager and forwards to the optional
 * OnCalendarClickListener.
 */
package com.dorlavan.reminder.calendar;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dorlavan.reminder.R;
import com.dorlavan.reminder.smallclass.Reminder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class CalendarViewPager extends ViewPager{

    private Locale locale;
    private int dayBackground;
    private int dayTextColor;
    private int dividerColor;
    private int titleTextColor;
    private int weekTextColor;
    MonthView.MonthListener monthListener = new MonthEventHandler();
    private OnCalendarClickListener clickListener;

    /**
     * The day last clicked, or null; buildMonthGrid marks the matching in-month cell as clicked
     * whenever a page is built.
     */
    private CalendarDay clickedCell = null;

    /**
     * Passed to every page as it is built; setSelectedDates replaces it.
     */
    private List<Reminder> selectedDates = new ArrayList<>();

    /**
     * Compares the year, month and day-of-month fields only, so two times on the same date match
     * whatever their hour.
     */
    public static boolean isSameDay(Calendar cal1, Calendar cal2) {
        return cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH)
                && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                && cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Truncates the time of day in place, leaving the date unchanged.
     */
    public static void setMidnight(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    public CalendarViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.Calendar);
        // Background and day text colour are kept as resource ids, while the title and week
        // colours are resolved to colour values.
        dayBackground = ta.getResourceId(R.styleable.Calendar_calDayBackground, R.drawable.state_calendar_day_bg);
        dayTextColor = ta.getResourceId(R.styleable.Calendar_calDayTextColor, R.drawable.state_calendar_day_text_color);
        titleTextColor = ta.getColor(R.styleable.Calendar_calTitleTextColor, getResources().getColor(R.color.calendar_title_text));
        weekTextColor = ta.getColor(R.styleable.Calendar_calWeekTextColor, getResources().getColor(R.color.calendar_week_text));
        ta.recycle();

        // The adapter is created after the attributes are read, because instantiateItem passes
        // these values to every new page.
        adapter = new MonthPagerAdapter(context);
        setAdapter(adapter);

        // onPageSelected looks up the page at the adapter position by its "month"+position tag,
        // and shows the back button on every month except the one that holds today. It returns
        // early when no page with that tag exists yet.
        addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                MonthView monthV = findViewWithTag("month"+position);
                if(monthV==null){
                    return;
                }
                boolean showMon = (monthV.getCalendar().get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)
                        && monthV.getCalendar().get(Calendar.MONTH) == Calendar.getInstance().get(Calendar.MONTH));
                monthV.setVisibleBackBtn(!showMon);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }


    /**
     * Builds six rows of seven CalendarDay cells covering the given month, starting on the
     * locale's first day of week on or before the 1st.
     */
    List<List<CalendarDay>> buildMonthGrid(Calendar month) {
        // Start on first day of the given month
        Calendar cal = Calendar.getInstance(locale);
        cal.setTime(month.getTime());
        setMidnight(cal);
        cal.set(Calendar.DAY_OF_MONTH, 1);

        // Offset from the 1st back to the week start: with Sunday (1) as first day and the 1st on
        // a Wednesday (4) it is 1 − 4 = −3, so the grid starts three days earlier; with Monday (2)
        // first and the 1st on a Sunday (1) it is +1, which the next step turns into −6.
        int firstDOW = cal.getFirstDayOfWeek() - cal.get(Calendar.DAY_OF_WEEK);
        if (firstDOW > 0) {
            firstDOW -= 7;
        }

        cal.add(Calendar.DAY_OF_MONTH, firstDOW);

        List<List<CalendarDay>> weeks = new ArrayList<>();
        // Forty-two cells always cover a month: at most six lead-in days plus at most 31 month
        // days make 37.
        for (int w = 0; w < 6; w++) { // Always six weeks
            List<CalendarDay> week = new ArrayList<>();
            weeks.add(week);
            for (int d = 0; d < 7; d++) {
                // Only the month field is compared; within six weeks no neighbouring month shares
                // the shown month's number, so lead-in and trailing days get false.
                boolean isInMonth = (cal.get(Calendar.MONTH) == month.get(Calendar.MONTH));
                boolean isSelectable = true;
                boolean isToday = (DateUtils.isToday(cal.getTimeInMillis()));
                // Only in-month cells can be clicked, so the same date shown as an overflow day on
                // a neighbouring page stays unclicked.
                boolean isClicked = isInMonth && clickedCell!=null && isSameDay(cal,clickedCell.getDate());

                // The constructor clones cal, so advancing it below leaves cells already made on
                // their own dates.
                CalendarDay cell = new CalendarDay(cal, isInMonth, isSelectable, isToday, isClicked, cal.get(Calendar.DAY_OF_MONTH));

                week.add(cell);

                cal.add(Calendar.DATE, 1);
            }
        }

        return weeks;
    }

    private MonthPagerAdapter adapter;

    public void scrollToToday() {
        // Position 100 is the current month because instantiateItem offsets months by position −
        // 100.
        setCurrentItem(100,true);
    }

    /**
     * Measures each attached page with unconstrained height and then fixes the pager to the
     * tallest page's height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int validHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            view.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int h = view.getMeasuredHeight();
            if (h > validHeight) {
                validHeight = h;
            }
        }
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(validHeight, MeasureSpec.EXACTLY));
    }


    /**
     * Pushes the day, or null to clear, to every attached page and stores it so pages built later
     * mark it as well.
     */
    public void setClickedCell(CalendarDay day) {
        for (int i = 0; i < getChildCount(); i++) {
            MonthView monthV = (MonthView) getChildAt(i);
            monthV.setClickedCell(day);
        }
        clickedCell = day;
    }


    /**
     * Reloads the weekday header and rebuilds the grid of each attached page with the new locale,
     * keeping the shared reminder list, then notifies the adapter.
     */
    public void setLocale(Locale locale) {
        this.locale = locale;
        for (int i = 0; i < getChildCount(); i++) {
            MonthView monthV = (MonthView) getChildAt(i);
            monthV.setLocaleAndReloadWeeks(this.locale);
            monthV.setData(monthV.getCalendar(), buildMonthGrid(monthV.getCalendar()), selectedDates);
        }
        adapter.notifyDataSetChanged();
    }

    public void setOnClickedListener(OnCalendarClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * The list is stored as passed, not copied, and each attached page starts a background
     * reminder rebuild from it.
     */
    public void setSelectedDates(List<Reminder> source) {
        selectedDates = source;
        for (int i = 0; i < getChildCount(); i++) {
            MonthView monthV = (MonthView) getChildAt(i);
            monthV.setSelectedDatesThread(selectedDates);
        }
        adapter.notifyDataSetChanged();
    }

    private class MonthPagerAdapter extends PagerAdapter {

        private final LayoutInflater inflater;

        MonthPagerAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Gives 100 months before the current month (position 0) and 899 after it (position
            // 999).
            return 1000;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(View collection, int position) {
            MonthView monthV = collection.findViewWithTag("month"+position);
            if(monthV==null){
                Calendar tempCal = Calendar.getInstance();
                tempCal.add(Calendar.MONTH, position - 100);

                // The root view only serves as the parent for inflation; create inflates without
                // attaching.
                ViewGroup viewGroup = (ViewGroup) collection.getRootView();

                monthV = MonthView.create(viewGroup, inflater, monthListener, dividerColor, dayBackground, dayTextColor, titleTextColor, weekTextColor);
                monthV.setLocaleAndReloadWeeks(locale);
                monthV.setData(tempCal, buildMonthGrid(tempCal), selectedDates);
                monthV.setTag("month"+position);
            }
            ((ViewPager) collection).addView(monthV, 0);

            return monthV;
        }

        @Override
        public void destroyItem(View collection, int position, Object view) {
            ((ViewPager) collection).removeView((View) view);
        }

        @Override
        public Parcelable saveState() {
            // The adapter saves no state of its own.
            return null;
        }
    }

    public class MonthEventHandler implements MonthView.MonthListener {

        @Override
        public void onMonthStep(int delta) {
            // One page is one month, so delta pages move delta months.
            setCurrentItem(getCurrentItem() + delta,true);
        }

        @Override
        public void onDayClicked(CalendarDay day) {
            for (int i = 0; i < getChildCount(); i++) {
                MonthView monthV = (MonthView) getChildAt(i);
                monthV.setClickedCell(day);
            }
            // The page on screen is looked up by the tag instantiateItem gave it.
            MonthView currentMonth = findViewWithTag("month"+getCurrentItem());
            if(!day.isCurrentMonth()){
                int deltaMonth = (day.getDate().get(Calendar.YEAR) - currentMonth.getCalendar().get(Calendar.YEAR)) * 12 + day.getDate().get(Calendar.MONTH) - currentMonth.getCalendar().get(Calendar.MONTH);
                setCurrentItem(getCurrentItem() + deltaMonth);
            }
            clickedCell = day;
            if(clickListener!=null){
                clickListener.onDayClicked(day);
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onBackClicked() {
            if(clickListener!=null){
                clickListener.onBackClicked();
            }
            scrollToToday();
            setClickedCell(null);
        }


    }

    public interface OnCalendarClickListener{
        void onDayClicked(CalendarDay day);
        void onBackClicked();
    }

}
