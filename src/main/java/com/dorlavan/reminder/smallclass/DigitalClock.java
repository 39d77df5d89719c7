/*
 * A live clock made of two text views that show the hour and minute and, in 12-hour mode, an AM/PM
 * marker. Attaching the view starts a self-posting tick that redraws once per second, each tick
 * aligned to the next whole second of uptime. Detaching sets a flag that stops the loop on its
 * next run. setFormat picks 24-hour or 12-hour output, which takes effect on the next tick.
 */
package com.dorlavan.reminder.smallclass;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

public class DigitalClock extends LinearLayout {
    private Runnable tickRunnable;
    /**
     * Starts in 24-hour mode, so amPmText stays empty until setFormat(false) is called.
     */
    private boolean is24Hour = true;
    private TextView hourText, amPmText;
    /**
     * Read by the tick runnable to stop itself; reset on each attach.
     */
    private boolean detached = false;
    Calendar calendar;

    public DigitalClock(Context context) {
        super(context);
        initViews(context);
    }

    public DigitalClock(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public DigitalClock(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }

        hourText = new TextView(context);
        hourText.setTextColor(Color.parseColor("#efefef"));
        hourText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 60);
        amPmText = new TextView(context);
        amPmText.setTextColor(Color.parseColor("#efefef"));
        amPmText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);

        addView(hourText);
        addView(amPmText);
    }

    @Override
    protected void onAttachedToWindow() {
        detached = false;
        super.onAttachedToWindow();

        // Created on the attaching thread, so ticks run on that thread's looper.
        Handler handler = new Handler();
        tickRunnable = new Runnable() {
            @Override
            public void run() {
                // Ends the loop after detach, and ends an older loop once a re-attach has started a
                // new one. The pending post is not removed but stops here.
                if (detached || this != tickRunnable)
                    return;

                calendar.setTimeInMillis(System.currentTimeMillis());
                if (is24Hour) {
                    hourText.setText(DateFormat.format("kk:mm", calendar));
                } else {
                    hourText.setText(DateFormat.format("h:mm", calendar));
                    amPmText.setText(DateFormat.format("aa", calendar));
                }
                invalidate();

                long now = SystemClock.uptimeMillis();
                // Rounds up to the next whole second, for example now=12345 gives 13000. When now
                // is already on a second, the next tick is a full second later.
                long next = now + (1000 - now % 1000);

                handler.postAtTime(tickRunnable, next);
            }
        };
        // The first run happens right away, so the text is filled in on attach rather than a
        // second later.
        tickRunnable.run();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Set after super so that any tick still pending finds the flag and returns without
        // rescheduling.
        detached = true;
    }

    public void setFormat(boolean is24Hours) {
        is24Hour = is24Hours;
        // Switching to 24-hour mode clears the marker at once. Switching to 12-hour mode fills it
        // only on the next tick.
        if (is24Hour) {
            amPmText.setText("");
        }
    }
}
