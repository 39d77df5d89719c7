package com.dorlavan.reminder.old;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;

import com.dorlavan.shared_lib.preference.BaseSettingsActivity;

/**
 * The app's own preferences file and the 24-hour clock setting.
 */
public final class TimeFormatHelper {
    private TimeFormatHelper() {
    }

    /** The separate "main_preference" file, the same one BaseSettingsActivity.getSharedPrefs gives. */
    public static SharedPreferences getPreferences(Context context) {
        return BaseSettingsActivity.getSharedPrefs(context);
    }

    public static boolean is24Hour(Context context) {
        return DateFormat.is24HourFormat(context);
    }

    /** True for the 24-hour format, as the clocks and pickers take it. */
    public static boolean getTimeFormat(Context context) {
        return is24Hour(context);
    }
}
