/*
 * Shows a screen over the lock screen that lists active reminders, reloads them on every resume,
 * and lets the user dial a reminder's contact, snooze one or all reminders, silence the sound or
 * stop everything. Snooze choices come from buildSnoozeOptions, whose keys are minutes: "0" means
 * none and "-1" opens a date-time picker. Any snooze sets dismissPending, so onDestroy restarts
 * scheduling through ReminderManager.startNow. onClickStop clears the flag because
 * SubmitReceiver.rescheduleAll already runs there. The volume keys act as stop.
 */
package com.dorlavan.reminder.alarm;

import static app.common.Analytics.logSelectContent;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.dorlavan.reminder.R;
import com.dorlavan.reminder.alarm.receiver.CallReceiver;
import com.dorlavan.reminder.alarm.receiver.SubmitReceiver;
import com.dorlavan.reminder.eventrecyclerview.AlarmAdapter;
import com.dorlavan.reminder.old.ThemePreferenceOld;
import com.dorlavan.reminder.old.TimeFormatHelper;
import com.dorlavan.reminder.smallclass.DateTimePickerView;
import com.dorlavan.reminder.smallclass.DigitalClock;
import com.dorlavan.reminder.smallclass.Reminder;
import com.dorlavan.reminder.smallclass.ReminderList;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Alarm screen over the lock screen listing active reminders. dismissPending decides whether
 * onDestroy calls startNow.
 */
public class AlarmActivity extends AppCompatActivity {
	/**
	 * The reminder whose per-item menu was opened; showItemMenu sets it, and snoozeBy and
	 * removeCurrent read it.
	 */
	private Reminder currentReminder = null;
	private ReminderList reminders = new ReminderList();
	private AlarmAdapter adapter;
	private boolean dismissPending = false;

	/**
	 * The LinkedHashMap keeps insertion order, which is the order the items appear in the menu.
	 * Keys are minutes as strings, which callers turn back into numbers with Integer.parseInt.
	 */
	public static LinkedHashMap<String, String> buildSnoozeOptions(Context context) {
		Resources res = context.getResources();
		String m = context.getString(R.string.short_minute);
		String h = context.getString(R.string.short_hour);

		LinkedHashMap<String, String> ret = new LinkedHashMap<>();
		ret.put("0", context.getString(R.string.not_selected));
		ret.put("5", "5 " + m);
		ret.put("15", "15 " + m);
		ret.put("30", "30 " + m);
		ret.put("60", "1 " + h);
		ret.put("180", "3 " + h);
		ret.put("1440", res.getQuantityString(R.plurals.plural_day, 1, 1));
		ret.put("-1", context.getString(R.string.other) + "...");
		return ret;
	}

	/**
	 * A value of -1 opens a date-time dialog and acts only when its button is clicked; any other
	 * value snoozes by that many minutes. Snoozing all closes the screen at once, while snoozing
	 * one only removes that reminder from the list.
	 */
	private void snoozeBy(int minutes, final boolean onAllReminders) {
		if (minutes == -1) {
			final DateTimePickerView view = new DateTimePickerView(this);
			view.setCalendar(Calendar.getInstance(), TimeFormatHelper.getTimeFormat(this));
			DateTimePickerView.showInDialog(this, view, getString(R.string.other),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Calendar cal = view.getCurCalendar();
					if (onAllReminders) {
						for (Reminder reminder : reminders) {
							reminder.snoozeUntil(AlarmActivity.this, cal);
						}
						dismissPending = true;
						finish();
					} else {
						currentReminder.snoozeUntil(AlarmActivity.this, cal);
						removeCurrent();
					}
				}
			});
		} else {
			if (onAllReminders) {
				for (Reminder reminder : reminders) reminder.snoozeBy(this, minutes);
				dismissPending = true;
				finish();
			} else {
				currentReminder.snoozeBy(this, minutes);
				removeCurrent();
			}
		}
	}

	private void showItemMenu(View v, int position) {
		currentReminder = reminders.get(position);
		showSnoozeMenu(v, /*isAll*/false);
	}

	private void showSnoozeMenu(View v, final boolean isAll) {
		final LinkedHashMap<String, String> options = buildSnoozeOptions(this);
		// "0" (not selected) is dropped, so every menu choice gives a real delay or opens the
		// picker.
		options.remove("0");

		PopupMenu popupMenu = new PopupMenu(this, v);
		for (Map.Entry<String, String> entry : options.entrySet())
			popupMenu.getMenu().add(entry.getValue());

		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Menu items carry only titles, so the clicked title is matched back to its option
				// label to find the key. If nothing matches, -1 falls back to the picker, and
				// duplicate labels resolve to the first match.
				String key = "-1";
				for (Map.Entry<String, String> entry : options.entrySet()) {
					if (item.getTitle().equals(entry.getValue())) {
						key = entry.getKey();
						break;
					}
				}
				snoozeBy(Integer.parseInt(key), isAll);
				return true;
			}
		});
		popupMenu.show();
	}

	private void removeCurrent() {
		// The position is read before removal so the adapter can be told which row disappeared.
		// The range refresh updates the later rows, whose listeners look reminders up by index.
		// The screen closes once the last reminder is gone.
		int position = reminders.indexOf(currentReminder);
		reminders.remove(currentReminder);
		adapter.notifyItemRemoved(position);
		adapter.notifyItemRangeChanged(position, adapter.getItemCount());
		dismissPending = true;
		updateSnoozeAllButton();
		logSelectContent(this, "Alarm Activity", "Отложить по одному");
		if (reminders.isEmpty()) {
			finish();
		}
	}

	private void loadReminders() {
		// Replaces the list and adapter on every call, so each resume shows the current active
		// reminders. Both listeners look up reminders by adapter position in this list.
		reminders = ReminderList.loadActive(this);
		updateSnoozeAllButton();

		RecyclerView rv = findViewById(R.id.recycler_view);
		rv.setHasFixedSize(true);
		adapter = new AlarmAdapter(reminders);
		rv.setAdapter(adapter);

		adapter.setOnItemClickListener(i -> {
			CallReceiver.dialNumber(this, reminders.get(i).getContactName());
		});
		adapter.setOnItemActionListener((v, i) -> {
			showItemMenu(v, i);
		});
	}

	private void updateSnoozeAllButton() {
		// Snooze-all is shown only when two or more reminders are listed.
		findViewById(R.id.btnSnoozeAll).setVisibility(reminders.size() > 1 ? View.VISIBLE : View.GONE);
	}

	public void onClickStop(View v) {
		Crashlytics.log("AlarmActivity onClickStop");
		logSelectContent(this, "Alarm Activity", "Завершить все");
		// rescheduleAll runs here, so onDestroy must not call startNow as well.
		dismissPending = false;
		SubmitReceiver.rescheduleAll(this);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.log("AlarmActivity start");
		ThemePreferenceOld.applyTheme(this);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) actionBar.hide();

		// Lets the window show over the keyguard, dismiss it and turn the screen on.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(R.layout.act_alarm);

		int accentColor = ThemePreferenceOld.getCurrentAccentColor(this);
		((GradientDrawable)findViewById(R.id.main_layout).getBackground()).setColor(accentColor);

		// Show the clock in the app's time format
		((DigitalClock)findViewById(R.id.digital_clock)).setFormat(TimeFormatHelper.getTimeFormat(this));

		// Show today's date (in DateFormat.LONG format)
		DateFormat df = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
		((TextView)findViewById(R.id.text_of_date)).setText(
				df.format(Calendar.getInstance().getTime()));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Crashlytics.log("AlarmActivity destroy");
		// Snoozing sets the flag, so scheduling restarts once the screen closes.
		if (dismissPending)
			ReminderManager.startNow(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Both volume keys stop all reminders and are consumed; other keys go to the default
		// handling.
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_VOLUME_UP:
				onClickStop(null);
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	@Override
	protected void onResume() {
		super.onResume();
		loadReminders();
	}

	public void onSnoozeAll(View v) {
		Crashlytics.log("AlarmActivity onSnoozeAll");
		logSelectContent(this, "Alarm Activity", "Отложить все");
		showSnoozeMenu(v, true);
	}

	public void onSoundOff(View v) {
		Crashlytics.log("AlarmActivity onSoundOff");
		logSelectContent(this, "Alarm Activity", "Выключить звук");
		// Stops repeated sounds, cancels notification id 1 and hides the button; the reminders
		// stay listed until they are stopped or snoozed.
		RepeatManager.stopRepeats(this);
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (nm != null) nm.cancel(1);
		findViewById(R.id.btnVolumeOff).setVisibility(View.GONE);
	}
}
