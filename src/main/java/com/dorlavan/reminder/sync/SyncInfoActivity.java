/*
 * Sync information screen: applies the stored theme, inflates the description layout that
 * SyncActivity names, then applies the default theme.
 */
package com.dorlavan.reminder.sync;

import app.drivesync.SyncActivity;

import com.dorlavan.reminder.old.AdBillingActivity;
import com.dorlavan.reminder.old.ThemePreferenceOld;

public class SyncInfoActivity extends SyncActivity
{
    @Override
    protected void initContent()
    {
        ThemePreferenceOld.applyTheme(this);
        setContentView(getDescriptionResId());
        AdBillingActivity.applyDefaultTheme(this);
    }
}
