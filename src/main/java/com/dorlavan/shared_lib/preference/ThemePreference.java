/*
 * Shows the theme as a preference row with a 30 dp oval swatch in the current theme's primary
 * color. Clicks are handed to a ThemeClickListener bound to this preference. onThemeChanged saves
 * the chosen name as this preference's string value when persistence is enabled.
 */
package com.dorlavan.shared_lib.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import app.common.ViewUtil;

import com.dorlavan.reminder.R;

public final class ThemePreference extends Preference implements ThemeDialog.ThemeListener
{
    public ThemePreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setLayoutResource(R.layout.preference_theme);
        setOnPreferenceClickListener(new ThemeClickListener(this));
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder)
    {
        super.onBindViewHolder(holder);

        View themeImage = holder.findViewById(R.id.preference_theme_view);
        themeImage.setMinimumHeight(ViewUtil.dpToPx(30));
        themeImage.setMinimumWidth(ViewUtil.dpToPx(30));

        // The color is recomputed on every bind, so a rebind shows the latest theme.
        ViewUtil.setOvalBackground(themeImage, ThemeManager.getPrimaryColor(themeImage.getContext()));
    }

    @Override
    public void onThemeChanged(String themeName)
    {
        if (shouldPersist())
        {
            persistString(themeName);
        }
    }
}
