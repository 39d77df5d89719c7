/*
 * Draws one day cell of a calendar: a centered day text view with a row of four colored dots below
 * it, one per reminder. The cell keeps selectable, today and clicked flags and exposes them as
 * custom drawable states so its background can style itself. Most setters also pass their value on
 * to the day text view. Touches on the text are forwarded so the whole cell shows as pressed and
 * receives the click.
 */
package com.dorlavan.reminder.calendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.common.ViewUtil;

import com.dorlavan.reminder.R;
import com.dorlavan.reminder.alarm.AlarmNotifier;
import com.dorlavan.reminder.smallclass.Reminder;

import java.util.ArrayList;
import java.util.List;

public class CalendarCellView extends RelativeLayout implements View.OnTouchListener {
  /**
   * Each array holds one custom state attribute; onCreateDrawableState merges it in when its flag
   * is set.
   */
  private final static int[] stateSelectable = {R.attr.state_selectable};
  private final static int[] stateToday = {R.attr.state_today};
  private final static int[] stateClicked = {R.attr.state_clicked};

  private LinearLayout dotContainer;
  private boolean selectable = false;
  private boolean today = false;
  private boolean clicked = false;

  /**
   * Dots are kept in the order added, which is the order they fill from the left in
   * setSelectedInfo.
   */
  private List<ImageView> dots = new ArrayList<>();

  private CalendarDayTextView dayView;
  
  public CalendarCellView(Context context) {
    super(context);
    // The text view receives the same attributes as the cell.
    dayView = new CalendarDayTextView(context);
    initViews();
  }

  public CalendarCellView(Context context, AttributeSet attrs) {
    super(context, attrs);
    dayView = new CalendarDayTextView(context, attrs);
    initViews();
  }
  
  public CalendarCellView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    dayView = new CalendarDayTextView(context, attrs, defStyleAttr);
    initViews();
  }
  
  /**
   * A new dot starts hidden, so it takes no space until setSelectedInfo shows it.
   */
  private void addDot() {
    ImageView p = new ImageView(getContext());
    p.setBackgroundResource(R.drawable.rounded_corners);
    p.setVisibility(View.GONE);
    int dotSize = ViewUtil.dpToPx(6);
    // The dot is added before its size is set, because an ImageView has no layout params until
    // addView assigns default LinearLayout params; the cast below relies on that.
    dotContainer.addView(p);
    p.getLayoutParams().width = dotSize;
    p.getLayoutParams().height = dotSize;
    ((LinearLayout.LayoutParams) p.getLayoutParams()).setMargins(1, 1, 1, 1);
    dots.add(p);
  }

  private void initViews() {
    dayView.setOnTouchListener(this);
    // The day view needs an id so the dot row can be placed below it with the BELOW rule; the id
    // must be set before that rule is built.
    dayView.setId(1000);
    RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    rl.addRule(CENTER_IN_PARENT);
    dayView.setLayoutParams(rl);
    RelativeLayout.LayoutParams lp;
    this.addView(dayView);
    
    dotContainer = new LinearLayout(getContext());
    dotContainer.setOrientation(LinearLayout.HORIZONTAL);
    lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    lp.addRule(RelativeLayout.BELOW, dayView.getId());
    lp.addRule(CENTER_HORIZONTAL);
    this.addView(dotContainer, lp);

    // Four dots means at most four reminders can be marked on a day.
    addDot(); addDot(); addDot(); addDot();
  }

  public TextView getTextView() {
    return dayView;
  }

  @Override
  protected int[] onCreateDrawableState(int extraSpace) {
    // Reserves spare room in the state array, because mergeDrawableStates writes the custom states
    // into that space.
    final int[] drawableState = super.onCreateDrawableState(extraSpace + 4);
    if (selectable)
      mergeDrawableStates(drawableState, stateSelectable);
    if (clicked)
      mergeDrawableStates(drawableState, stateClicked);
    if (today)
      mergeDrawableStates(drawableState, stateToday);

    return drawableState;
  }

  // ----------------------------------------------------------
  // ----------------------- Overrides ------------------------
  // ----------------------------------------------------------
  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // The mask strips the pointer index, so secondary-pointer events compare as their base action.
    int action = (event.getAction() & MotionEvent.ACTION_MASK);
    switch (action) {
      case MotionEvent.ACTION_DOWN:
        setPressed(true);
        break;
      case MotionEvent.ACTION_UP:
        // The click is performed on the cell itself, not on the text view.
        performClick();
        setPressed(false);
        break;
      default:
        // Any other action, such as a move or cancel, clears the pressed look.
        setPressed(false);
    }
    // Returning false lets the text view go on handling the touch itself.
    return false;
  }

  // ----------------------------------------------------------
  // ------------------------ Setters -------------------------
  // ----------------------------------------------------------
  public void setClicked(boolean clicked) {
    this.clicked = clicked;
    dayView.setClicked(clicked);
    // Rebuilds the cell's drawable state so the clicked state shows at once.
    refreshDrawableState();
  }

  public void setCurrentMonth(boolean currentMonth) {
    dayView.setCurrentMonth(currentMonth);
  }

  public void setSelectable(boolean selectable) {
    this.selectable = selectable;
    dayView.setSelectable(selectable);
  }

  public void setSelectedInfo(List<Reminder> reminders) {
    // All dots are hidden first, so dots left from a day with more reminders do not stay visible.
    for (int i = 0; i < dots.size(); i ++)
      if (dots.get(i).getVisibility() != View.GONE)
        dots.get(i).setVisibility(View.GONE);

    for (int i = 0; i < dots.size(); i ++) {
      // Reminders beyond the number of dots are not shown; with six reminders, four dots appear,
      // and with two, only the first two do.
      if (i >= reminders.size()) break;
      ImageView p = dots.get(i);
      int color = AlarmNotifier.accentColor;
      // A null entry or one with no birthday gets the accent color; a nonzero birthday gets blue.
      if (reminders.get(i) != null)
        if (reminders.get(i).birthday != 0)
          color = Color.BLUE;
      ((GradientDrawable) p.getBackground().mutate()).setColor(color);
      if (p.getVisibility() != View.VISIBLE)
        p.setVisibility(View.VISIBLE);
    }

    if (reminders.isEmpty())
      dots.get(0).setVisibility(View.INVISIBLE); // In order to preserve row height

    // The text view's state is refreshed, since its look can depend on the dots shown.
    dayView.refreshDrawableState();
  }

  public void setText(String text) {
    dayView.setText(text);
  }

  public void setToday(boolean today) {
    this.today = today;
    dayView.setToday(today);
  }

  public void setWeekend(boolean weekend) {
    dayView.setWeekend(weekend);
  }
}
