/*
 * Makes a button with white, non-capitalized text and 10 dp side padding. Its optional background
 * is a rounded gradient built from one color, with the gradient reversed while pressed. The nested
 * GradientHelper builds that background and can apply it to any view.
 */
package com.dorlavan.shared_lib.preference;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import app.common.ViewUtil;

public final class ThemeButton extends AppCompatButton
{
    public static final GradientHelper gradientHelper = new GradientHelper();

    public ThemeButton(Context context)
    {
        super(context);
        init();
    }

    public ThemeButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public ThemeButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init()
    {
        setTextColor(Color.WHITE);
        setAllCaps(false);

        // 10 dp converted to pixels; top and bottom padding stay zero.
        int i = ViewUtil.dpToPx(10);
        setPadding(i, 0, i, 0);
    }

    public final void setGradientBackground(int color)
    {
        gradientHelper.applyGradient(this, color);
    }

    public static final class GradientHelper
    {
        private GradientHelper()
        {
        }

        public final void applyGradient(View view, int color)
        {
            // The second gradient stop is the color passed through ViewUtil.darken with factor
            // 0.2.
            int darkColor = ViewUtil.darken(color, 0.2f);
            GradientDrawable gd1 = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{color, darkColor});
            GradientDrawable gd2 = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{darkColor, color});

            gd1.setCornerRadius(ViewUtil.dpToPx(10));
            gd2.setCornerRadius(ViewUtil.dpToPx(10));

            StateListDrawable background = new StateListDrawable();
            // StateListDrawable uses the first matching entry. The pressed entry must come before
            // the empty set, because the empty set matches every state.
            background.addState(new int[]{android.R.attr.state_pressed}, gd2);
            background.addState(new int[]{}, gd1);

            view.setBackground(background);
        }
    }
}
