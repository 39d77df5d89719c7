// Stand-in for Google sign-in's button (sign-in service not rebuilt): a blue frame, darker when pressed,
// holding one TextView with the button's word.
package com.google.android.gms.common;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Only the two-argument constructor exists, with no setSize or setColorScheme, and the label is
 * fixed English text rather than Google's localized styled button.
 */
public class SignInButton extends FrameLayout {
    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextView text = new TextView(context);
        text.setText("Sign in");
        text.setGravity(Gravity.CENTER);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad, pad, pad);
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        text.setTextColor(0xFFFFFFFF);
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0xFF1A56B0));
        background.addState(new int[0], new ColorDrawable(0xFF4285F4));
        setBackground(background);
        setClickable(true);
    }
}
