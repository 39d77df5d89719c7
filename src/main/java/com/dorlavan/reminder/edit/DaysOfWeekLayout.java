/*
 * Shows a row of seven weekday toggle buttons, starting from the first day of the week set in
 * preferences, and keeps a WeekdayMask in step with them. Toggling a button writes its day into
 * the mask, and setValues loads a mask and checks the matching buttons. When the week starts on
 * Sunday, both directions shift the indices by one.
 */
package com.dorlavan.reminder.edit;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import app.common.ViewUtil;

import com.dorlavan.reminder.PreferencesActivity;
import com.dorlavan.reminder.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DaysOfWeekLayout extends LinearLayout implements CompoundButton.OnCheckedChangeListener {
	private WeekdayMask days = new WeekdayMask();
	private ToggleButton[] toggleButtons;
	private int firstDayOfWeek;


	public DaysOfWeekLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}


	private void initViews() {
		firstDayOfWeek = PreferencesActivity.getFirstDayOfWeek(getContext());

		LinearLayout weekdayLayout = new LinearLayout(getContext());
		weekdayLayout.setOrientation(HORIZONTAL);
		Calendar cal = Calendar.getInstance();
		// Button 0 gets the short name of the preferred first day, and the add at the end of the
		// loop steps through the rest of the week.
		cal.set(Calendar.DAY_OF_WEEK, firstDayOfWeek);
		SimpleDateFormat fmt = new SimpleDateFormat("EE", Locale.getDefault());
		toggleButtons = new ToggleButton[7];
		for (int i = 0; i < toggleButtons.length; i++) {
			String day_name = fmt.format(cal.getTime());
			ToggleButton toggle = new ToggleButton(getContext());
			toggle.setTextOn(day_name);
			toggle.setTextOff(day_name);
			toggle.setTextColor(Color.WHITE);
			toggle.setChecked(false);
			toggle.setOnCheckedChangeListener(this);
			toggle.setMaxLines(1);
			toggle.setGravity(Gravity.CENTER);
			toggle.setPadding(0, 0, 0, 0);
			toggle.setBackgroundResource(R.drawable.days_of_week_bg);
			int dp40 = ViewUtil.dpToPx(40);
			int dp1 = ViewUtil.dpToPx(1);
			// The weight 0.14285715 is one seventh, so the seven buttons share the row evenly.
			LayoutParams p = new LayoutParams(dp40, dp40, 0.14285715f);
			p.setMargins(dp1, dp1, dp1, dp1);
			toggle.setLayoutParams(p);
			toggleButtons[i] = toggle;
			weekdayLayout.addView(toggle);
			cal.add(Calendar.DAY_OF_WEEK, 1);
		}
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		int dp5 = ViewUtil.dpToPx(5);
		setPadding(dp5, dp5, dp5, dp5);
		addView(weekdayLayout);
	}


	WeekdayMask getDays() {
		return days;
	}


	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int i = 0;
		while (i < toggleButtons.length) {
			if (toggleButtons[i] == buttonView) {
				break;
			}
			i = i + 1;
		}
		if (i == toggleButtons.length) {
			return;
		}
		// With a Sunday start, button i maps to mask index (i + 6) % 7, so button 0 (Sunday) goes
		// to 6 and button 1 goes to 0. Any other start uses i unchanged.
		if (firstDayOfWeek == Calendar.SUNDAY) {
			this.days.setDay((i + 6) % 7, isChecked);
		} else {
			this.days.setDay(i, isChecked);
		}
	}

	void setValues(int days) {
		this.days.setMask(days);
		for (int i = 0; i < this.toggleButtons.length; i++) {
			int index = i;
			if (firstDayOfWeek == Calendar.SUNDAY) {
				// (i + 8) % 7 equals (i + 1) % 7, which undoes the mapping in onCheckedChanged:
				// mask index 6 lands on button 0 and index 0 lands on button 1.
				index = (index + 8) % 7;
			}
			this.toggleButtons[index].setChecked(this.days.isDaySet(i));
		}
	}


}
