/*
 * Picks the theme resource for the app. getThemeResId reads the name stored under
 * "pref_theme_name" in the default preferences and maps it through ThemeDialog.ThemeHelper. When
 * the lookup gives -1 it falls back to the manifest's application theme. applyTheme sets the
 * result on an activity, and getPrimaryColor resolves colorPrimary from it.
 */
package com.dorlavan.shared_lib.preference;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.preference.PreferenceManager;

import java.lang.ref.WeakReference;

import kotlin.jvm.internal.Intrinsics;

public final class ThemeManager
{
    public static final ThemeManager instance = new ThemeManager();

    private ThemeManager()
    {
    }

    public static final void applyTheme(Activity activity)
    {
        final WeakReference<Activity> actRef = new WeakReference<>(activity);
        final Activity current = actRef.get();
        if (current == null)
            Intrinsics.throwNpe();
        final int resid = instance.getThemeResId(current);
        // A value of -1 leaves the activity's current theme unchanged.
        if (resid != -1)
        {
            final Activity act = actRef.get();
            if (act == null)
                Intrinsics.throwNpe();
            act.setTheme(resid);
        }
    }

    public final int getThemeResId(Context ctx)
    {
        try
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
            // A missing key yields the empty string rather than null.
            final String themeName = preferences.getString("pref_theme_name", "");
            ThemeDialog.ThemeHelper helper = ThemeDialog.ThemeHelper;
            if (themeName == null)
                Intrinsics.throwNpe();
            final int resid = helper.findThemeByName(ctx, themeName);
            if (resid == -1)
            {
                // No stored theme: fall back to the application's manifest theme
                PackageInfo mi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
                return mi.applicationInfo.theme;
            }
            return resid;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // The lookup is of the app's own package; the checked exception is rethrown unchecked.
            throw sneakyThrow(e);
        }
    }

    public static final int getPrimaryColor(Context ctx)
    {
        // Rereads preferences on each call, so the color follows the most recently stored theme.
        return ThemeUtils.instance.resolvePrimaryColor(ctx, instance.getThemeResId(ctx));
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
