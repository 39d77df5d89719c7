package com.dorlavan.reminder.smallclass;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SwitchCompat;

import static app.common.ViewUtil.dpToPx;

import com.aigestudio.wheelpicker.IWheelPicker;
import com.aigestudio.wheelpicker.WheelPicker;
import com.aigestudio.wheelpicker.widgets.WheelTimePicker;
import com.aigestudio.wheelpicker.widgets.WheelYearPicker;
import com.dorlavan.reminder.R;
import com.dorlavan.reminder.eventrecyclerview.EventViewHolder;
import com.dorlavan.reminder.old.ThemePreferenceOld;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Combines a year wheel, a day wheel and a time wheel. Style setters fan out to all three wheels.
 * Data-related IWheelPicker methods throw, because the days are generated here from the calendar.
 */
public class DateTimePickerView extends LinearLayout implements IWheelPicker {

    private WheelYearPicker yearPicker;
    private WheelPicker dayPicker;
    private WheelTimePicker timePicker;
    private SwitchCompat yearToggle, multiplicityToggle;

    private Calendar selectedCalendar = null;

    public DateTimePickerView(Context context) {
        super(context);
        init(context);
    }

    public DateTimePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DateTimePickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Applies the accent colour to the selected item and black or white to the others, by theme.
     * Cancel only dismisses, and res runs on OK.
     */
    public static void showInDialog(Context context, DateTimePickerView view, String title, DialogInterface.OnClickListener res) {
        view.setSelectedItemTextColor(ThemePreferenceOld.getAccentColor(context));
        view.setItemTextColor(ThemePreferenceOld.isLightTheme(context) ? Color.BLACK : Color.WHITE);
        view.setPadding(0, dpToPx(10), 0, 0);
        view.setGravity(Gravity.CENTER);

        AlertDialog.Builder dlg = new AlertDialog.Builder(context);
        dlg.setView(view);
        dlg.setTitle(title);
        dlg.setPositiveButton(android.R.string.ok, res);
        dlg.setNegativeButton(android.R.string.cancel, null);
        dlg.show();
    }

    private void populateDays(boolean visibleYear) {
        // Does nothing until setCalendar or setCalendarDetailed has stored a calendar.
        if (selectedCalendar == null) return;

        yearPicker.setVisibility(visibleYear ? VISIBLE : GONE);

        Calendar today = (Calendar) selectedCalendar.clone();
        // Year 1 marks a date with no year, and the current year is used for the list instead.
        if (today.get(Calendar.YEAR) == 1) {
            today.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR));
        }
        // The list starts 30 days before the selected date, so index 30 is the selected date and
        // getCurCalendar measures offsets from 30. For example, index 32 is two days after it.
        today.add(Calendar.DAY_OF_YEAR, -30); //30 days ago

        List<String> datas = new ArrayList<>();
        // 365 entries covers 30 days back and 334 days ahead of the selected date.
        for (int i = 0; i < 365; ++i) {
            String date = EventViewHolder.formatDay(getContext(), today, false);
            // Capitalises the first letter in the default locale. Assumes formatDay returns at
            // least one character.
            datas.add(date.substring(0, 1).toUpperCase(Locale.getDefault()) + date.substring(1, date.length()));
            today.add(Calendar.DAY_OF_YEAR, 1);
        }
        dayPicker.setData(datas);
        dayPicker.setSelectedItemPosition(30, false);
    }

    public void init(Context context) {
        // The layout is inflated into this view, so the wheels and toggles below are its children.
        LayoutInflater.from(context).inflate(R.layout.reminder_date_picker, this);

        yearToggle = findViewById(R.id.switch_year);
        multiplicityToggle = findViewById(R.id.switch_multiplicity);
        yearPicker = findViewById(R.id.wheel_year);
        dayPicker = findViewById(R.id.wheel_days);
        timePicker = findViewById(R.id.wheel_time);

        //Do not need atmospheric effect for time picker
        timePicker.setAtmospheric(false);
        timePicker.setMaximumVelocity(1000);
        // Starting colour for unselected items. showInDialog replaces it.
        setItemTextColor(getDimmedItemTextColor(context));
    }

    public void setCalendar(final Calendar calendar, boolean shouldSmoothScroll) {
        setCalendarDetailed(calendar, shouldSmoothScroll, false, false);
    }

    /**
     * Both the stored and the working calendar are clones, so the caller's calendar is never
     * changed. checkYearToggle only takes effect when the date carries a real year, that is, not
     * year 1.
     */
    public void setCalendarDetailed(final Calendar calendar, boolean shouldSmoothScroll, boolean visibleYear, boolean checkYearToggle) {
        selectedCalendar = (Calendar) calendar.clone();
        Calendar calendarReplica = (Calendar) calendar.clone();

        if (visibleYear) {
            boolean isDefaultYear = calendarReplica.get(Calendar.YEAR) == 1;
            int currentYear = isDefaultYear ? Calendar.getInstance().get(Calendar.YEAR) : calendarReplica.get(Calendar.YEAR);
            // The listener is detached while the toggle is set in code, so no extra rebuild runs.
            // The populateDays call at the end builds the day list once.
            yearToggle.setOnCheckedChangeListener(null);
            yearToggle.setChecked(!isDefaultYear && checkYearToggle);
            yearToggle.setOnCheckedChangeListener((buttonView, isChecked) -> populateDays(isChecked));
            // For current year Y the wheel spans Y-140 to Y+10, 151 years, and Y is selected. Y is
            // the calendar's year, or this year when it is 1.
            yearPicker.setYearStart(currentYear - 140);
            yearPicker.setYearEnd(currentYear + 10);
            yearPicker.setSelectedYear(currentYear);
        } else yearToggle.setVisibility(GONE);

        // Must follow the year toggle's visibility change above, because setTypeface skips the
        // year wheel when the toggle is hidden.
        setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        // Only updated when setVisibleMultiplicity(true) was called earlier. Checked for minutes
        // divisible by 5, so :35 checks it and :37 does not.
        if (multiplicityToggle.getVisibility() == VISIBLE)
            multiplicityToggle.setChecked(calendarReplica.get(Calendar.MINUTE) % 5 == 0);

        timePicker.setHour(calendarReplica.get(Calendar.HOUR_OF_DAY), shouldSmoothScroll);
        timePicker.setMinutes(calendarReplica.get(Calendar.MINUTE));

        // The year wheel is shown only while the year toggle is checked.
        populateDays(yearToggle.isChecked());
    }

    public boolean isYearShown() {
        return yearPicker.getVisibility() == VISIBLE;
    }

    /**
     * Get cur calendar calendar.
     *
     * @return current calendar
     */
    public Calendar getCurCalendar() {
        // With the day wheel visible, the date is the stored calendar moved by the wheel's offset
        // from index 30 (on a copy, so a second call gives the same date). This needs a prior
        // setCalendar call. With it hidden, the date starts from now.
        Calendar selectedCalendar;
        if (dayPicker.getVisibility() == VISIBLE) {
            selectedCalendar = (Calendar) this.selectedCalendar.clone();
            selectedCalendar.add(Calendar.DAY_OF_YEAR, dayPicker.getCurrentItemPosition() - 30);
        } else {
            selectedCalendar = Calendar.getInstance();
        }

        if (isYearShown()) {
            selectedCalendar.set(Calendar.YEAR, yearPicker.getCurrentYear());
        }

        selectedCalendar.set(Calendar.HOUR_OF_DAY, timePicker.getHoursOfDay());
        selectedCalendar.set(Calendar.MINUTE, timePicker.getMinutes());
        // Seconds and milliseconds are always zeroed, so results compare at minute precision.
        selectedCalendar.set(Calendar.SECOND, 0);
        selectedCalendar.set(Calendar.MILLISECOND, 0);

        return selectedCalendar;
    }

    /**
     * Get cur item position int.
     *
     * @return current item position are not able to be gotten from WheelDatePicker, please use{@link DateTimePickerView#getCurCalendar()}to get current selected date
     */
    @Deprecated
    public int getCurrentItemPosition() {
        throw new UnsupportedOperationException("You can not get position of current item fromWheelDatePicker");
    }

    /**
     * Get curtain color int.
     *
     * @return color of curtain
     */
    public int getCurtainColor() {
        // Combined getters return a value only when all three wheels agree, the hidden ones
        // included. Otherwise they throw.
        if (yearPicker.getCurtainColor() != dayPicker.getCurtainColor() || dayPicker.getCurtainColor() != timePicker.getCurtainColor()) {
            throw new RuntimeException("Can not get curtain color correctly from WheelDatePicker!");
        }
        return yearPicker.getCurtainColor();
    }

    /**
     * Get data list.
     *
     * @return data list are not able to be gotten from WheelDatePicker, please use {@link DateTimePickerView#getCurCalendar()} to get current selected date
     */
    @Deprecated
    public List getData() {
        throw new UnsupportedOperationException("You can not get data source from WheelDatePicker");
    }

    /**
     * Get indicator color int.
     *
     * @return the indicator color
     */
    public int getIndicatorColor() {
        if (yearPicker.getIndicatorColor() != dayPicker.getIndicatorColor() || dayPicker.getIndicatorColor() != timePicker.getIndicatorColor()) {
            throw new RuntimeException("Can not get indicator color correctly from WheelDatePicker!");
        }
        return yearPicker.getIndicatorColor();
    }

    /**
     * Get indicator size int.
     *
     * @return the indicator size
     */
    public int getIndicatorSize() {
        if (yearPicker.getIndicatorSize() != dayPicker.getIndicatorSize() || dayPicker.getIndicatorSize() != timePicker.getIndicatorSize()) {
            throw new RuntimeException("Can not get indicator size correctly from WheelDatePicker!");
        }
        return yearPicker.getIndicatorSize();
    }

    /**
     * Get item align int.
     *
     * @return the item align
     */
    @Deprecated
    public int getItemAlign() {
        throw new UnsupportedOperationException("You can not get item align from WheelDatePicker");
    }

    /**
     * Get item space int.
     *
     * @return the item space
     */
    public int getItemSpace() {
        if (yearPicker.getItemSpace() != dayPicker.getItemSpace() || dayPicker.getItemSpace() != timePicker.getItemSpace()) {
            throw new RuntimeException("Can not get item space correctly from WheelDatePicker!");
        }
        return yearPicker.getItemSpace();
    }

    /**
     * Get color of item text int.
     *
     * @return the item color
     */
    public int getItemTextColor() {
        if (yearPicker.getItemTextColor() != dayPicker.getItemTextColor() || dayPicker.getItemTextColor() != timePicker.getItemTextColor()) {
            throw new RuntimeException("Can not get color of item text correctly fromWheelDatePicker!");
        }
        return yearPicker.getItemTextColor();
    }

    /**
     * Get size of item text int.
     *
     * @return the size of item text
     */
    public int getItemTextSize() {
        if (yearPicker.getItemTextSize() != dayPicker.getItemTextSize() || dayPicker.getItemTextSize() != timePicker.getItemTextSize()) {
            throw new RuntimeException("Can not get size of item text correctly fromWheelDatePicker!");
        }
        return yearPicker.getItemTextSize();
    }

    /**
     * Get maximum width text string.
     *
     * @return maximum width text are notable to be gotten from WheelDatePicker, please use {@link DateTimePickerView#getItemTextSize()} to estimate text size
     */
    @Deprecated
    public String getMaximumWidthText() {
        throw new UnsupportedOperationException("You can not get maximum width text fromWheelDatePicker");
    }

    /**
     * Get maximum width text position int.
     *
     * @return maximum width text position are not able to be gotten fromWheelDatePicker
     */
    @Deprecated
    public int getMaximumWidthTextPosition() {
        throw new UnsupportedOperationException("You can not get maximum width text positionfrom WheelDatePicker");
    }

    /**
     * Get position of selected item int.
     *
     * @return position of selected item are not able to be gotten from WheelDatePicker, you can call {@link DateTimePickerView#getCurCalendar()}to get current selected date
     */
    @Deprecated
    public int getSelectedItemPosition() {
        throw new UnsupportedOperationException("You can not get position of selected item fromWheelDatePicker");
    }

    /**
     * Get color of selected item text int.
     *
     * @return the selected item color
     */
    public int getSelectedItemTextColor() {
        if (yearPicker.getSelectedItemTextColor() != dayPicker.getSelectedItemTextColor() || dayPicker.getSelectedItemTextColor() != timePicker.getSelectedItemTextColor()) {
            throw new RuntimeException("Can not get color of selected item text correctly fromWheelDatePicker!");
        }
        return yearPicker.getSelectedItemTextColor();
    }

    /**
     * Get typeface of item text typeface.
     *
     * @return the typeface
     */
    public Typeface getTypeface() {
        if (!yearPicker.getTypeface().equals(dayPicker.getTypeface()) || !dayPicker.getTypeface().equals(timePicker.getTypeface())) {
            throw new RuntimeException("Can not get typeface correctly from WheelDatePicker!");
        }
        return yearPicker.getTypeface();
    }

    /**
     * Get count of visible item int.
     *
     * @return count of visible item
     */
    public int getVisibleItemCount() {
        if (yearPicker.getVisibleItemCount() != dayPicker.getVisibleItemCount() || dayPicker.getVisibleItemCount() != timePicker.getVisibleItemCount()) {
            // Throws ArithmeticException here rather than a plain RuntimeException.
            throw new ArithmeticException("Can not get visible item count correctly fromWheelDatePicker!");
        }
        return yearPicker.getVisibleItemCount();
    }

    /**
     * Sets atmospheric, set true if you need atmospheric effect.
     *
     * @param isAtmospheric the enable
     */
    public void setAtmospheric(boolean isAtmospheric) {
        yearPicker.setAtmospheric(isAtmospheric);
        dayPicker.setAtmospheric(isAtmospheric);
        timePicker.setAtmospheric(isAtmospheric);
    }

    /**
     * Sets curtain, set true if you need curtain effect.
     *
     * @param hasCurtain the curtain enable
     */
    public void setCurtain(boolean hasCurtain) {
        yearPicker.setCurtain(hasCurtain);
        dayPicker.setCurtain(hasCurtain);
        timePicker.setCurtain(hasCurtain);
    }

    /**
     * Sets curtain color.
     *
     * @param curtainColor the curtain color
     */
    public void setCurtainColor(int curtainColor) {
        yearPicker.setCurtainColor(curtainColor);
        dayPicker.setCurtainColor(curtainColor);
        timePicker.setCurtainColor(curtainColor);
    }

    /**
     * Sets curved, set true if you need curved effect.
     *
     * @param isCurved the enable
     */
    public void setCurved(boolean isCurved) {
        yearPicker.setCurved(isCurved);
        dayPicker.setCurved(isCurved);
        timePicker.setCurved(isCurved);
    }

    /**
     * Sets cyclic.
     *
     * @param isCyclic the cyclic enable
     */
    public void setCyclic(boolean isCyclic) {
        yearPicker.setCyclic(isCyclic);
        dayPicker.setCyclic(isCyclic);
        timePicker.setCyclic(isCyclic);
    }

    /**
     * Sets data list.
     *
     * @param data data list
     */
    @Deprecated
    public void setData(List data) {
        throw new UnsupportedOperationException("You don't need to set data source forWheelDatePicker");
    }

    /**
     * Sets indicator.
     *
     * @param hasIndicator the indicator enable
     */
    public void setIndicator(boolean hasIndicator) {
        yearPicker.setIndicator(hasIndicator);
        dayPicker.setIndicator(hasIndicator);
        timePicker.setIndicator(hasIndicator);
    }

    /**
     * Sets indicator color.
     *
     * @param indicatorColor the indicator color
     */
    public void setIndicatorColor(int indicatorColor) {
        yearPicker.setIndicatorColor(indicatorColor);
        dayPicker.setIndicatorColor(indicatorColor);
        timePicker.setIndicatorColor(indicatorColor);
    }

    /**
     * Sets indicator size.
     *
     * @param indicatorSize the indicator size
     */
    public void setIndicatorSize(int indicatorSize) {
        yearPicker.setIndicatorSize(indicatorSize);
        dayPicker.setIndicatorSize(indicatorSize);
        timePicker.setIndicatorSize(indicatorSize);
    }

    /**
     * Sets item align, not supported here.
     *
     * @param align the wanted align
     * @throws UnsupportedOperationException always
     */
    @Deprecated
    public void setItemAlign(int align) {
        throw new UnsupportedOperationException("You don't need to set item align forWheelDatePicker");
    }

    /**
     * Sets space between items, in pixel.
     *
     * @param space the space (in pixel)
     */
    public void setItemSpace(int space) {
        yearPicker.setItemSpace(space);
        dayPicker.setItemSpace(space);
        timePicker.setItemSpace(space);
    }

    /**
     * Sets color of item text.
     *
     * @param itemTextColor the color of item text
     */
    public void setItemTextColor(int itemTextColor) {
        yearPicker.setItemTextColor(itemTextColor);
        dayPicker.setItemTextColor(itemTextColor);
        timePicker.setItemTextColor(itemTextColor);
    }

    /**
     * Sets size of item text.
     *
     * @param textSize size of item text
     */
    public void setItemTextSize(int textSize) {
        yearPicker.setItemTextSize(textSize);
        dayPicker.setItemTextSize(textSize);
        timePicker.setItemTextSize(textSize);
    }

    /**
     * Sets maximum width text.
     *
     * @param text maximum width text .
     * @throws UnsupportedOperationException although you don't need to set maximum width textfor WheelDatePicker, you can use {@link DateTimePickerView#setItemTextSize(int)}to have a proper maximum width & height.
     */
    @Deprecated
    public void setMaximumWidthText(String text) {
        throw new UnsupportedOperationException("You don't need to set maximum width text forWheelDatePicker");
    }

    /**
     * Sets maximum width text position.
     *
     * @param position position of maximum width text
     * @throws UnsupportedOperationException you don't need to set maximum width text positionfor WheelDatePicker, you can use {@link DateTimePickerView#setItemTextSize(int)}to have a proper maximum width & height.
     */
    @Deprecated
    public void setMaximumWidthTextPosition(int position) {
        throw new UnsupportedOperationException("You don't need to set maximum width textposition for WheelDatePicker");
    }

    /**
     * Sets on item selected listener.
     *
     * @param listener the listener
     */
    @Deprecated
    public void setOnItemSelectedListener(WheelPicker.OnItemSelectedListener listener) {
        throw new UnsupportedOperationException("You can not set OnItemSelectedListener forWheelDatePicker");
    }

    /**
     * Sets wheel change listener.
     *
     * @param listener the listener
     */
    @Deprecated
    public void setOnWheelChangeListener(WheelPicker.OnWheelChangeListener listener) {
        throw new UnsupportedOperationException("WheelDatePicker unsupport setOnWheelChangeListener");
    }

    /**
     * Forces all items to have the same width.
     *
     * @param isSameWidth whether all items have the same width
     */
    @Deprecated
    public void setSameWidth(boolean isSameWidth) {
        throw new UnsupportedOperationException("You don't need to set same width forWheelDatePicker");
    }

    /**
     * Sets selected item position.
     *
     * @param position position of selected item
     */
    @Deprecated
    public void setSelectedItemPosition(int position) {
        throw new UnsupportedOperationException("You can not set position of selected item forWheelDatePicker");
    }

    /**
     * Sets color of selected item text.
     *
     * @param selectedItemTextColor the color of selected item text
     */
    public void setSelectedItemTextColor(int selectedItemTextColor) {
        yearPicker.setSelectedItemTextColor(selectedItemTextColor);
        dayPicker.setSelectedItemTextColor(selectedItemTextColor);
        timePicker.setSelectedItemTextColor(selectedItemTextColor);
    }

    /**
     * Sets typeface.
     *
     * @param tf font of item text
     */
    public void setTypeface(Typeface tf) {
        // The year wheel keeps its old typeface while the year toggle is hidden.
        if (yearToggle.getVisibility() == VISIBLE) {
            yearPicker.setTypeface(tf);
        }
        dayPicker.setTypeface(tf);
        timePicker.setTypeface(tf);
    }

    /**
     * Sets visible part of days
     */
    public void setVisibleDays(boolean visible) {
        // When hidden, getCurCalendar builds the result from the current moment instead of the day
        // list.
        dayPicker.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Sets count of visible item.
     *
     * @param count count of visible item
     */
    public void setVisibleItemCount(int count) {
        yearPicker.setVisibleItemCount(count);
        dayPicker.setVisibleItemCount(count);
        timePicker.setVisibleItemCount(count);
    }

    public void setVisibleMultiplicity(boolean b) {
        // The listener is attached only when shown. Checking it switches the time wheel's
        // multiplicity on, and unchecking switches it off.
        multiplicityToggle.setVisibility(b ? VISIBLE : GONE);
        if (b) {
            String str = "5 " + getContext().getString(R.string.short_minute);
            multiplicityToggle.setText(str);
            multiplicityToggle.setOnCheckedChangeListener((buttonView, isChecked) -> timePicker.setMultiplicity(isChecked));
        }
    }

    public static int getDimmedItemTextColor(Context context) {
        int textColor = ThemePreferenceOld.getCurrentAccentColor(context);
        float[] hsv = new float[3];
        Color.colorToHSV(textColor, hsv);
        // Lowers HSV value by 0.2. For example, an accent with value 0.9 becomes 0.7 with the same
        // hue and saturation.
        hsv[2] -= 0.2; //Dimmed color
        return Color.HSVToColor(hsv);
    }
}
