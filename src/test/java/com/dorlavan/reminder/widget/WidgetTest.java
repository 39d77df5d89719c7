/*
 * Widgets are created through ShadowAppWidgetManager and read back the way a home screen shows
 * them. list binds the widget's list: it takes the service Intent from the ListView's adapter,
 * keeps one WidgetListService factory per Intent in factories, refreshes it and lays the rows out,
 * and rows reads each row's time text. configure drives WidgetConfigActivity with touches on the
 * colour picker, and changeAndAwaitRedraw waits for redraws made on another thread. Expected rows
 * are built with rowsOf from each reminder's ring time and title.
 */
package com.dorlavan.reminder.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.dorlavan.reminder.MainActivity;
import com.dorlavan.reminder.R;
import com.dorlavan.reminder.ReminderDatabase;
import com.dorlavan.reminder.TestDb;
import com.dorlavan.reminder.alarm.receiver.SubmitReceiver;
import com.dorlavan.reminder.colorpickerdialog.ColorPickerView;
import com.dorlavan.reminder.edit.ReminderEditActivity;
import com.dorlavan.reminder.smallclass.Reminder;
import com.dorlavan.reminder.smallclass.ReminderList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The widget's jobs, run through Robolectric's AppWidgetManager; the test plays the home screen. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * Milliseconds in one hour.
     */
    private static final long HOUR = 3_600_000L;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set in setUp for each test.
     */
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        widgets = shadowOf(AppWidgetManager.getInstance(context));
        // Like a home screen, build a fresh view for every update, inside an AppWidgetHostView.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
    }

    @After
    public void tearDown() throws InterruptedException {
        TestDb.reset();
    }

    private Reminder save(String title, long ringTime, boolean active) {
        Reminder r = new Reminder();
        r.title = title;
        r.active = active;
        r.setNextTime(ringTime);
        // Rows are formatted from ringTime, so it is set to the same time as the next time.
        r.ringTime = ringTime;
        ReminderDatabase.saveReminder(context, r);
        return r;
    }

    /** Runs the widget's configuration screen as the home screen would; touches are fractions of the picker's size. */
    private Activity configure(int id, boolean nearest, float... touches) {
        Intent intent = new Intent(context, WidgetConfigActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        WidgetConfigActivity config = Robolectric.buildActivity(WidgetConfigActivity.class, intent).setup().get();
        ColorPickerView picker = config.findViewById(R.id.viewBackground);
        for (int i = 0; i < touches.length; i += 2) {
            // Fractions are scaled by the picker's laid-out size, e.g. 0.5 of its width is its
            // horizontal centre.
            touch(picker, MotionEvent.ACTION_DOWN, touches[i] * picker.getWidth(), touches[i + 1] * picker.getHeight());
            touch(picker, MotionEvent.ACTION_UP, touches[i] * picker.getWidth(), touches[i + 1] * picker.getHeight());
        }
        ((CheckBox) config.findViewById(R.id.cBoxNearest)).setChecked(nearest);
        ((View) config.findViewById(R.id.imageCheck).getParent()).performClick();
        return config;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** As RemoteViewsService keeps them: one factory for each service Intent, equal Intents sharing it. */
    private final Map<Intent.FilterComparison, RemoteViewsService.RemoteViewsFactory> factories = new HashMap<>();

    /** The home screen's side of the list: it binds the service the widget names and shows its rows. */
    private static class HostAdapter extends BaseAdapter {
        final Intent serviceIntent;
        final RemoteViewsService.RemoteViewsFactory factory;

        HostAdapter(Intent serviceIntent, RemoteViewsService.RemoteViewsFactory factory) {
            this.serviceIntent = serviceIntent;
            this.factory = factory;
        }

        public int getCount() { return factory.getCount(); }
        /**
         * No item objects are needed, so getItem returns null.
         */
        public Object getItem(int position) { return null; }
        public long getItemId(int position) { return factory.getItemId(position); }
        public View getView(int position, View convertView, ViewGroup parent) {
            RemoteViews row = factory.getViewAt(position);
            row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
            // The row's RemoteViews are inflated against the list as parent, as the home screen
            // builds each row.
            return row.apply(parent.getContext(), parent);
        }
    }

    private ListView list(int id) {
        ListView listView = widgets.getViewFor(id).findViewById(R.id.listView);
        // On the first call the adapter is the RemoteViewsAdapter the widget set; after list has
        // run it is a HostAdapter, so the Intent is taken from either.
        Intent serviceIntent = listView.getAdapter() instanceof HostAdapter
                ? ((HostAdapter) listView.getAdapter()).serviceIntent
                : ((RemoteViewsAdapter) listView.getAdapter()).getRemoteViewsServiceIntent();
        RemoteViewsService.RemoteViewsFactory factory = factories.computeIfAbsent(new Intent.FilterComparison(serviceIntent), key -> {
            // The factory is created once per Intent and onCreate runs only then.
            RemoteViewsService.RemoteViewsFactory created = Robolectric.setupService(WidgetListService.class).onGetViewFactory(serviceIntent);
            created.onCreate();
            return created;
        });
        // Called on every list, so the rows match the database at that moment.
        factory.onDataSetChanged();
        listView.setAdapter(new HostAdapter(serviceIntent, factory));
        // A fixed 400 by 2000 measure and layout makes the ListView create its row views; without
        // it there would be no children to read.
        listView.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        listView.layout(0, 0, 400, 2000);
        return listView;
    }

    private List<String> rows(int id) {
        ListView listView = list(id);
        List<String> texts = new ArrayList<>();
        // Only rows the layout created as children are read.
        for (int i = 0; i < listView.getChildCount(); i++)
            texts.add(((TextView) listView.getChildAt(i).findViewById(R.id.timeText)).getText().toString());
        return texts;
    }

    /** A row shows the reminder's ring time, then its title. */
    private List<String> rowsOf(Reminder... reminders) {
        List<String> texts = new ArrayList<>();
        for (Reminder r : reminders) {
            Calendar ring = Calendar.getInstance();
            ring.setTimeInMillis(r.ringTime);
            // Each expected row is the formatted ring time, a space and the title, e.g. a time
            // followed by " Dentist".
            texts.add(Reminder.formatTime(context, ring) + " " + r.title);
        }
        return texts;
    }

    /**
     * ReminderManager redraws the widgets on its own thread: blank the shown title, make the
     * change, and wait until the redraw has written the title again.
     */
    private void changeAndAwaitRedraw(int id, Runnable change) throws InterruptedException {
        // Blanking the title gives a signal: it is written again only when a redraw happens.
        TextView title = widgets.getViewFor(id).findViewById(R.id.txtAppName);
        title.setText("");
        change.run();
        // Waits up to 100 rounds of 50 ms, about 5 seconds, then runs pending main-looper work.
        for (int i = 0; i < 100 && title.getText().length() == 0; i++) Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.reminders), title.getText().toString());
    }

    @Test
    public void addWidgetWithColourAndNearestOnly() {
        long now = System.currentTimeMillis();
        Reminder soon = save("Soon", now + HOUR, true);
        Reminder later = save("Later", now + 72 * HOUR, true);
        int id = widgets.createWidget(WidgetProvider.class, R.layout.widget_1x2);
        // Before configuration both reminders are listed, one hour and 72 hours ahead.
        assertEquals(rowsOf(soon, later), rows(id));

        // The square's top left corner is white; the bar at the bottom sets the alpha.
        Activity config = configure(id, true, 0.01f, 0.01f, 0.5f, 0.99f);
        int color = ((ColorPickerView) config.findViewById(R.id.viewBackground)).getColor();
        // The touch at the middle of the bar gives alpha 128.
        assertEquals(128, Color.alpha(color));
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertTrue(config.isFinishing());

        ImageView background = widgets.getViewFor(id).findViewById(R.id.imageBackground);
        // The chosen colour is applied as a colour filter and its alpha as the image alpha.
        assertEquals(color, ((PorterDuffColorFilter) background.getColorFilter()).getColor());
        assertEquals(Color.alpha(color), background.getImageAlpha());
        // With nearest on, the reminder 72 hours ahead is dropped.
        assertEquals(rowsOf(soon), rows(id));
    }

    @Test
    public void widgetFollowsSaveCompleteAndDelete() throws InterruptedException {
        long now = System.currentTimeMillis();
        Reminder first = save("First", now + HOUR, true);
        int id = widgets.createWidget(WidgetProvider.class, R.layout.widget_1x2);
        assertEquals(rowsOf(first), rows(id));

        // The home screen keeps its view and refreshes it; the view is built off the main thread.
        widgets.setAlwaysRecreateViewsDuringUpdate(false);
        Reminder second = new Reminder();
        second.title = "Second";
        second.setNextTime(now + 2 * HOUR);
        second.ringTime = now + 2 * HOUR;
        changeAndAwaitRedraw(id, () -> ReminderDatabase.saveAndRefresh(context, second));
        assertEquals(rowsOf(first, second), rows(id));

        // Submitting the first reminder removes it from the widget's list.
        changeAndAwaitRedraw(id, () -> SubmitReceiver.submitReminders(context, ReminderList.of(first)));
        assertEquals(rowsOf(second), rows(id));

        changeAndAwaitRedraw(id, () -> ReminderDatabase.deleteReminders(context, ReminderList.of(second)));
        assertTrue(rows(id).isEmpty());
    }

    @Test
    public void addButtonTitleAndRowOpenTheirScreens() {
        save("Dentist", System.currentTimeMillis() + HOUR, true);
        int id = widgets.createWidget(WidgetProvider.class, R.layout.widget_1x2);
        View view = widgets.getViewFor(id);

        view.findViewById(R.id.btnAdd).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ReminderEditActivity.class.getName(), started.getComponent().getClassName());
        // The add button opens the editor without a "reminder" extra.
        assertFalse(started.hasExtra("reminder"));

        view.findViewById(R.id.txtAppName).performClick();
        started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());

        ListView listView = list(id);
        listView.performItemClick(listView.getChildAt(0), 0, 0);
        // The system hands the row's broadcast to the widget's provider.
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The test plays the system, so the last broadcast, the one the row click sent, is handed
        // to the provider by hand.
        widgets.getAppWidgetProviderFor(id).onReceive(context, broadcasts.get(broadcasts.size() - 1));
        started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ReminderEditActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Dentist", ((Reminder) started.getSerializableExtra("reminder")).title);
    }

    @Test
    public void listKeepsComingActiveRemindersInOrderUpToFifteen() {
        long now = System.currentTimeMillis();
        // Past is already due and Off is inactive, so neither may show.
        save("Past", now - HOUR, true);
        save("Off", now + HOUR, false);
        save("Day3", now + 60 * HOUR, true);
        Reminder[] coming = new Reminder[15];
        // Saved in reverse order so the list has to sort them; R1 to R16 ring 1 to 16 minutes
        // ahead.
        for (int i = 16; i >= 1; i--) {
            Reminder r = save("R" + i, now + i * 60_000L, true);
            if (i <= 15) coming[i - 1] = r;
        }
        int id = widgets.createWidget(WidgetProvider.class, R.layout.widget_1x2);
        // Only R1 to R15 are listed, so R16 and Day3, the latest ones, fall past the limit of
        // fifteen.
        assertEquals(rowsOf(coming), rows(id));
    }

    @Test
    public void settingsArePerWidgetAndGoWithIt() {
        long now = System.currentTimeMillis();
        Reminder soon = save("Soon", now + HOUR, true);
        Reminder later = save("Later", now + 72 * HOUR, true);
        int nearestId = widgets.createWidget(WidgetProvider.class, R.layout.widget_1x2);
        int allId = widgets.createWidget(WidgetProvider.class, R.layout.widget_1x2);
        configure(nearestId, true);
        configure(allId, false);
        assertEquals(rowsOf(soon), rows(nearestId));
        assertEquals(rowsOf(soon, later), rows(allId));

        // Deleting one widget removes only its keys, each built from the widget id and a key name.
        widgets.getAppWidgetProviderFor(nearestId).onDeleted(context, new int[]{nearestId});
        SharedPreferences preferences = context.getSharedPreferences(WidgetProvider.PREFERENCES_ID, Context.MODE_PRIVATE);
        assertFalse(preferences.contains(nearestId + WidgetProvider.NEAREST_KEY));
        assertFalse(preferences.contains(nearestId + WidgetProvider.BACKGROUND_KEY));
        // The default true tells a stored false from a missing key, proving the other widget's
        // setting is still there.
        assertFalse(preferences.getBoolean(allId + WidgetProvider.NEAREST_KEY, true));
    }
}
