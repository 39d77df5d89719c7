/*
 * Supplies the rows of the widget's list. The host binds to this service through the intent built
 * in WidgetProvider.updateWidget, and each factory reads the widget id and the nearest-only flag
 * from that intent. onCreate makes an empty list, onDataSetChanged refills it through
 * ReminderList.loadWhere with at most 15 active reminders whose ring time is still ahead, and
 * getViewAt builds one row per reminder. Each row shows time, title and icon, and carries a
 * fill-in intent that takes the reminder to WidgetProvider's click handler.
 */
package com.dorlavan.reminder.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import androidx.core.content.ContextCompat;

import com.dorlavan.reminder.R;
import com.dorlavan.reminder.edit.IconsActivity;
import com.dorlavan.reminder.eventrecyclerview.EventFormatter;
import com.dorlavan.reminder.smallclass.Reminder;
import com.dorlavan.reminder.smallclass.ReminderList;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

public class WidgetListService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetItemFactory(intent);
    }

    private class WidgetItemFactory implements RemoteViewsService.RemoteViewsFactory {
        private ReminderList reminders;
        private int appWidgetId;
        private boolean nearestOnly;

        private WidgetItemFactory(Intent intent) {
            appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            // The key includes the widget id, matching the extra updateWidget puts; when the extra
            // is absent the flag is false and the full list is shown.
            nearestOnly = intent.getBooleanExtra(appWidgetId+ WidgetProvider.NEAREST_KEY, false);
        }

        @Override
        public int getCount() {
            return this.reminders.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public RemoteViews getLoadingView() {
            return null;
        }

        @Override
        public RemoteViews getViewAt(int position) {
            RemoteViews remoteView = new RemoteViews(getPackageName(), R.layout.widget_listitem);
            // An out-of-range position gets the bare row layout instead of an exception, covering
            // a list that shrank after getCount.
            if (position >= reminders.size())
                return remoteView;
            Reminder reminder=reminders.get(position);
            // The time is shown in white, then the title in the color ContextCompat.getColor gives for
            // R.color.orange.
            remoteView.setTextViewText(R.id.timeText, Html.fromHtml(String.format("<font color=#ffffff>%s</font> <font color=%s>%s</font>",
                    reminder.formatTime(getApplicationContext(), reminder.getRingTime()),
                    ContextCompat.getColor(getApplicationContext(), R.color.orange),
                    EventFormatter.formatTitle(reminder))));
            // The icon is decoded from the app's assets; if the file can't be opened, the row
            // keeps the layout's default image.
            try (InputStream in = getApplicationContext()
                    .getAssets().open(IconsActivity.assetPath(reminder.iconFile))) {
                remoteView.setImageViewBitmap(R.id.imageIcon, BitmapFactory.decodeStream(in));
            }
            catch(IOException ignored){ }
            // Only the reminder travels in the row's intent; the host merges it into the broadcast
            // template set by updateWidget, and onReceive there opens the editor with it.
            Intent fillInIntent = new Intent();
            fillInIntent.putExtra("reminder",reminder);
            remoteView.setOnClickFillInIntent(R.id.layoutItemWidget, fillInIntent);
            return remoteView;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public void onCreate() {
            reminders = new ReminderList();
        }

        @Override
        public void onDataSetChanged() {
            // Runs after each notifyAppWidgetViewDataChanged from updateWidget; the list is
            // rebuilt from scratch, not patched.
            long nowTimeInMillis = Calendar.getInstance().getTimeInMillis();
            // Nearest-only adds an upper bound two days ahead: 86400000 ms is one day, so at now =
            // 1,000,000 the bound is 1,000,000 + 172,800,000 = 173,800,000.
            String conditionNearest = nearestOnly ? " and ring_time < " + (nowTimeInMillis + (86400000L * 2)) : "";
            reminders.clear();
            reminders.loadWhere(getApplicationContext(), "is_active = 1 and " +
                    "ring_time > " + nowTimeInMillis + conditionNearest);
            // Caps the rows at 15 and keeps them in the order loadWhere returned; for example, 20
            // matches leave positions 0 to 14.
            if (reminders.size() > 15)
                reminders = new ReminderList(reminders.subList(0,15));
        }

        @Override
        public void onDestroy() { }
    }
}
