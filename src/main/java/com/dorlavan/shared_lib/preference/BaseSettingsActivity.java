/*
 * Provides the base for settings screens. The activity creates an empty FrameLayout with a
 * generated id, puts it under the app bar, applies the chosen theme and enables up navigation.
 * Subclasses place their fragment in frameLayout. BasePreferenceFragment loads the default shared
 * preferences on attach and clears a subclass cache when its view is destroyed.
 * BackupPreferenceFragment handles the picker results started by BackupHelper, copying the
 * database file to or from the chosen URI, and listens for preference changes only while resumed.
 */
package com.dorlavan.shared_lib.preference;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import app.common.ActivityBars;
import app.common.Analytics;
import app.common.MessageUtil;

import com.dorlavan.reminder.R;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

public abstract class BaseSettingsActivity extends AppCompatActivity
{
    protected FrameLayout frameLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setTitle(R.string.menu_settings);
        this.frameLayout = new FrameLayout(this);
        // The container has no XML layout, so it needs a generated unique id to host fragments.
        this.frameLayout.setId(ViewCompat.generateViewId());
        // Runs before attachToBar, so the views created there use the chosen theme.
        ThemeManager.applyTheme(this);

        ActivityBars.attachToBar(this, this.frameLayout);

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            // Closes this screen directly instead of navigating to a declared parent.
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public abstract static class BasePreferenceFragment extends PreferenceFragmentCompat
    {
        /**
         * Set in onAttach, so it is null before the fragment is attached.
         */
        protected SharedPreferences mPrefs;

        public abstract void clearCache();

        protected final SharedPreferences getPrefs()
        {
            return this.mPrefs;
        }

        @Override
        public void onAttach(Context context)
        {
            super.onAttach(context);
            // Default shared preferences are a different file from the "main_preference" file
            // PrefsProvider returns.
            this.mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        }

        @Override
        public void onDestroyView()
        {
            super.onDestroyView();
            this.clearCache();
        }
    }

    public abstract static class BackupPreferenceFragment extends BasePreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
    {
        private HashMap cache;

        protected abstract String getBackupFileName();

        protected abstract String getDatabaseName();

        protected abstract void onDataRestored();

        @Override
        public void clearCache()
        {
            HashMap map;
            if ((map = this.cache) != null)
                map.clear();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data)
        {
            super.onActivityResult(requestCode, resultCode, data);
            // A cancelled picker returns any other result and is ignored.
            if (resultCode != Activity.RESULT_OK)
                return;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                if (requestCode != 10 && requestCode != 11)
                    return;

                if (data == null)
                    Intrinsics.throwNpe();

                Uri uriGet = data.getData();
                Activity hostActivity = this.getActivity();
                if (hostActivity == null)
                    Intrinsics.throwNpe();

                String databaseName = this.getDatabaseName();
                // Wraps the database file path in a file URI so copyFile can open both sides
                // through the content resolver.
                Uri uriDb = Uri.fromFile(hostActivity.getDatabasePath(databaseName));

                FragmentActivity activity;
                if (requestCode == 10)
                {
                    activity = this.getActivity();
                    if (activity == null)
                        Intrinsics.throwNpe();

                    if (uriGet == null)
                        Intrinsics.throwNpe();

                    // On success shows a toast and logs an analytics event. On failure nothing is
                    // shown here, because copyFile has already logged the error.
                    if (BackupHelper.copyFile(activity, uriDb, uriGet))
                    {
                        String message = this.getString(R.string.data_save_success);
                        MessageUtil.toast(this.getActivity(), message);
                        Analytics.logSelectContent(this.getActivity(), "Настройки", "Создание резервной копии");
                    }
                }

                if (requestCode == 11)
                {
                    BackupHelper backupHelper = BackupHelper.instance;
                    activity = this.getActivity();
                    if (activity == null)
                        Intrinsics.throwNpe();
                    String fileName;

                    if (uriGet == null)
                        Intrinsics.throwNpe();

                    if ((fileName = backupHelper.getFileName(activity, uriGet)) == null)
                        Intrinsics.throwNpe();

                    // Only files named like the app's backup may be restored
                    if (!fileName.contains(this.getBackupFileName()))
                    {
                        FragmentActivity errorActivity = this.getActivity();
                        String format = this.getString(R.string.data_restore_not_success);
                        // Example: a backup name "backup" is quoted as "'backup'" and inserted
                        // into the error format.
                        String quotedName = String.format("'%s'", this.getBackupFileName());
                        String message = String.format(format, quotedName);
                        MessageUtil.showError(errorActivity, message);
                        return;
                    }

                    activity = this.getActivity();
                    if (activity == null)
                        Intrinsics.throwNpe();

                    // Restoring overwrites the database file. onDataRestored runs before the toast
                    // so the subclass can reload its data.
                    if (BackupHelper.copyFile(activity, uriGet, uriDb))
                    {
                        this.onDataRestored();
                        activity = this.getActivity();
                        String message = this.getString(R.string.data_restore_success);
                        MessageUtil.toast(activity, message);
                        Analytics.logSelectContent(this.getActivity(), "Настройки", "Восстановление резервной копии");
                    }
                }
            }
        }

        @Override
        public void onDestroyView()
        {
            super.onDestroyView();
            this.clearCache();
        }

        @Override
        public void onPause()
        {
            super.onPause();
            // Paired with registration in onResume, so changes made while paused are not delivered
            // to this fragment.
            this.getPrefs().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onResume()
        {
            super.onResume();
            this.getPrefs().registerOnSharedPreferenceChangeListener(this);
        }
    }

    public static final class PrefsProvider
    {
        private PrefsProvider()
        {
        }

        public final SharedPreferences getPreferences(Context ctx)
        {
            // A separate named file opened in MODE_PRIVATE, so only this app can read it.
            return ctx.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
        }
    }

    public static final BaseSettingsActivity.PrefsProvider prefsProvider = new BaseSettingsActivity.PrefsProvider();

    public static final SharedPreferences getSharedPrefs(Context context)
    {
        return prefsProvider.getPreferences(context);
    }
}
