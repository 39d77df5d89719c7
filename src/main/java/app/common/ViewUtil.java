/*
 * Static view helpers: dp-to-pixel conversion using system display metrics, brightness adjustment
 * of a color, and a solid oval background.
 */
package app.common;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;

public final class ViewUtil {
    public static final int dpToPx(int dp) {
        Resources system = Resources.getSystem();
        // The cast truncates, so 10 dp at density 2.625 gives 26.25, which becomes 26.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, system.getDisplayMetrics());
    }

    /**
     * value is added to the HSV brightness, which HSVToColor pins to 0..1, so a negative value
     * darkens; the result is always opaque because alpha is dropped.
     */
    public static final int darken(int color, float value) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = hsv[2] + value;
        return Color.HSVToColor(hsv);
    }

    public static final GradientDrawable setOvalBackground(View view, int color) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.OVAL);
        gradientDrawable.setColor(color);
        view.setBackground(gradientDrawable);
        return gradientDrawable;
    }

    private ViewUtil() {
    }
}
