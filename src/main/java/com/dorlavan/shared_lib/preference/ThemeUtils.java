/*
 * Reads theme colors and the night-mode state. resolvePrimaryColor reads colorPrimary from the
 * given theme resource, defaulting to 0 when the attribute is absent.
 */
package com.dorlavan.shared_lib.preference;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;

import com.dorlavan.reminder.R;

public final class ThemeUtils
{
    public static final ThemeUtils instance = new ThemeUtils();

    private ThemeUtils()
    {
    }

    public final int resolvePrimaryColor(Context ctx, int themeId)
    {
        TypedArray attributes;
        int color = (attributes = ctx.getTheme().obtainStyledAttributes(themeId, new int[]{R.attr.colorPrimary}))
                .getColor(0, 0);
        // The TypedArray is recycled only after its color has been read.
        attributes.recycle();

        return color;
    }

    public static final boolean isDayMode(Context ctx)
    {
        Resources resources = ctx.getResources();

        // Only an explicit "night no" counts as day, so an undefined night mode returns false.
        return (resources.getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO;
    }
}
