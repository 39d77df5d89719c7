package com.dorlavan.reminder.old;

import android.app.Activity;
import android.content.Context;

import com.dorlavan.shared_lib.preference.ThemeManager;
import com.dorlavan.shared_lib.preference.ThemeUtils;

/**
 * The older theme calls, answered from ThemeManager and ThemeUtils, which hold the theme now.
 */
public final class ThemePreferenceOld {
    private ThemePreferenceOld() {
    }

    public static void applyTheme(Activity activity) {
        ThemeManager.applyTheme(activity);
    }

    /** The accent of the theme the user chose (stored preference). */
    public static int getAccentColor(Context context) {
        return ThemeManager.getPrimaryColor(context);
    }

    /** The accent of the theme this context runs with now (style 0 reads the context's theme). */
    public static int getCurrentAccentColor(Context context) {
        return ThemeUtils.instance.resolvePrimaryColor(context, 0);
    }

    public static boolean isLightTheme(Context context) {
        return ThemeUtils.isDayMode(context);
    }
}
