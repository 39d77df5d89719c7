/*
 * Draws and maintains the reminders home-screen widget. updateWidget builds the whole RemoteViews
 * for one id: the add button, the app-name link, the list bound to WidgetListService, the row
 * click template and the background tint read from per-widget preferences. It is called from
 * onUpdate, updateAll and the configuration activity. Row taps come back as ACTION_LIST_ITEM_CLICK
 * broadcasts handled in onReceive, and onDeleted removes the settings of removed widgets.
 */
package com.dorlavan.reminder.widget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.dorlavan.reminder.MainActivity;
import com.dorlavan.reminder.R;
import com.dorlavan.reminder.edit.ReminderEditActivity;
import com.dorlavan.reminder.smallclass.Reminder;

public class WidgetProvider extends AppWidgetProvider {
    /**
     * Preference file and key suffixes shared with WidgetConfigActivity and WidgetListService;
     * each key is the widget id followed by a suffix.
     */
    static final String PREFERENCES_ID = "widget_preferences";
    static final String BACKGROUND_KEY = "_background_color";
    static final String NEAREST_KEY = "_nearest_reminders";
    /**
     * Action of the list click template; onReceive matches it ignoring case.
     */
    private static final String ACTION_LIST_ITEM_CLICK = "widgetitemonclick";

    /**
     * Looks up every id bound to this provider and redraws each; with no widget placed, the loop
     * does nothing.
     */
    public static void updateAll(Context context) {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
        for (int id : appWidgetIds)
            updateWidget(context, widgetManager, id);
    }

    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_ID, Context.MODE_PRIVATE);
        RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_1x2);
        Intent reminderEditIntent = new Intent(context, ReminderEditActivity.class);
        // Using the widget id as request code keeps each widget's PendingIntent distinct, since
        // the intents themselves are identical.
        PendingIntent addReminderPendingIntent = PendingIntent.getActivity(context, appWidgetId, reminderEditIntent, 0);
        widgetView.setOnClickPendingIntent(R.id.btnAdd, addReminderPendingIntent);
        WidgetProvider.setImageCompat(context, widgetView, R.id.btnAdd, R.drawable.ic_menu_add);
        Intent openAppIntent = new Intent(context, MainActivity.class);
        PendingIntent openAppPendingIntent = PendingIntent.getActivity(context, appWidgetId, openAppIntent, 0);
        widgetView.setOnClickPendingIntent(R.id.txtAppName, openAppPendingIntent);
        String txtAppName = context.getString(R.string.reminders);
        widgetView.setTextViewText(R.id.txtAppName, txtAppName);
        boolean nearest = preferences.getBoolean(appWidgetId + WidgetProvider.NEAREST_KEY, false);
        Intent intentService = new Intent(context, WidgetListService.class);
        intentService.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The nearest flag travels under the same id-based key that WidgetListService reads.
        intentService.putExtra(appWidgetId + NEAREST_KEY, nearest);
        // Extras are ignored when the system compares intents, so the intent's URI form is copied
        // into its data. This makes the intent differ by widget id and settings, so each widget
        // gets its own list factory.
        intentService.setData(Uri.parse(intentService.toUri(Intent.URI_INTENT_SCHEME)));
        widgetView.setRemoteAdapter(R.id.listView, intentService);
        // Makes the bound factory run onDataSetChanged again, so the list reflects current
        // reminders.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.listView);

        Intent clickIntent = new Intent(context, WidgetProvider.class);
        clickIntent.setAction(ACTION_LIST_ITEM_CLICK);
        clickIntent.setData(Uri.parse(clickIntent.toUri(Intent.URI_INTENT_SCHEME)));
        // Rows in a collection supply fill-in intents instead of their own PendingIntents; the
        // host merges those into this broadcast template.
        widgetView.setPendingIntentTemplate(R.id.listView,
                PendingIntent.getBroadcast(context, 0, clickIntent, 0));

        // The default 0xff000000 is opaque black. The stored color tints the rounded background,
        // and its alpha byte is applied separately as image alpha, e.g. 0x80ff0000 gives alpha
        // 128, about half transparent.
        int bgColor = preferences.getInt(appWidgetId + BACKGROUND_KEY, 0xff000000);
        widgetView.setImageViewResource(R.id.imageBackground, R.drawable.rounded_corners);
        widgetView.setInt(R.id.imageBackground, "setColorFilter", bgColor);
        widgetView.setInt(R.id.imageBackground, "setAlpha", Color.alpha(bgColor));
        // Replaces the widget's whole view with the one just built.
        appWidgetManager.updateAppWidget(appWidgetId, widgetView);
    }

    // Below Lollipop the drawable is drawn into a bitmap before it is set on the view.
    @SuppressLint("RestrictedApi")
    private static void setImageCompat(Context context, RemoteViews views, int imgId, int drawableId){
        if(Build.VERSION.SDK_INT  >= Build.VERSION_CODES.LOLLIPOP) {
            views.setImageViewResource(imgId, drawableId);
        }else{
            Drawable d = ContextCompat.getDrawable(context, drawableId);
            Bitmap bitmap =
                    Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The bitmap has the drawable's intrinsic size and the bounds cover all of it, so the
            // icon is drawn at full scale.
            d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            d.draw(canvas);
            views.setImageViewBitmap(imgId, bitmap);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_ID, Context.MODE_PRIVATE).edit();
        // Both settings of each removed id are dropped; removing a key that was never stored does
        // nothing.
        for(int id: appWidgetIds) {
            editor.remove(id + NEAREST_KEY);
            editor.remove(id + BACKGROUND_KEY);
        }
        editor.apply();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass turns the standard widget broadcasts into onUpdate, onDeleted and the
        // other callbacks before the custom action is checked.
        super.onReceive(context, intent);
        // Only the click template, filled with a row's extras, opens the editor; other broadcasts
        // pass through.
        if (intent.getAction() != null && intent.getExtras() != null &&
                intent.getAction().equalsIgnoreCase(ACTION_LIST_ITEM_CLICK)) {
            Intent intentNew = new Intent(context, ReminderEditActivity.class);
            intentNew.putExtra("reminder",
                    (Reminder) intent.getExtras().getSerializable("reminder"));
            // NEW_TASK is required because a broadcast receiver's context is not an activity.
            intentNew.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intentNew);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        for (int appWidgetId : appWidgetIds)
            updateWidget(context, appWidgetManager, appWidgetId);
    }
}
