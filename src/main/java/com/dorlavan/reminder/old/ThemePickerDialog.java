/*
 * Shows a dialog of round colour swatches, one for each app-bar theme style, grouped under light
 * and dark headings. For each style, its theme attribute array supplies a type string, which picks
 * the section, and an accent colour, which fills the swatch. Each swatch carries its style's
 * resource entry name as a tag. Tapping a swatch saves that name to the default shared
 * preferences, passes it to the listener, if one is set, and closes the dialog. findThemeIdByName
 * maps a saved name back to its style id.
 */
package com.dorlavan.reminder.old;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import static app.common.ViewUtil.dpToPx;

import com.dorlavan.reminder.R;

import java.util.ArrayList;
import java.util.List;

class ThemePickerDialog extends Dialog {

    /**
     * Candidate styles in display order. The light or dark split comes from each style's
     * attributes, not from its place in this array.
     */
    private static final int[] themeStyles = {
            R.style.ThemeAppBar_Purple,
            R.style.ThemeAppBar_Purple_blue,
            R.style.ThemeAppBar_Blue,
            R.style.ThemeAppBar_Green,
            R.style.ThemeAppBar_Red,
            R.style.ThemeAppBar_Grey,
            R.style.ThemeAppBar_Brown,
            R.style.ThemeAppBar_Black,
            R.style.ThemeAppBar_Cyan,
            R.style.ThemeAppBar_Light_Purple,
            R.style.ThemeAppBar_Light_Purple_blue,
            R.style.ThemeAppBar_Light_Blue,
            R.style.ThemeAppBar_Light_Green,
            R.style.ThemeAppBar_Light_Brown,
            R.style.ThemeAppBar_Light_Grey,
            R.style.ThemeAppBar_Light_Pink,
            R.style.ThemeAppBar_Light_Red,
            R.style.ThemeAppBar_Light_Orange,
            R.style.ThemeAppBar_Light_Magenta,
            R.style.ThemeAppBar_Light_Black,
            R.style.ThemeAppBar_Light_Cyan,
    };

    /**
     * Style resource id of the current theme, compared with each entry so its swatch gets a
     * highlight ring.
     */
    private int selectedStyle;
    private OnThemeSelectedListener listener;

    public ThemePickerDialog(Context context, int style, String theme) {
        super(context);

        // An empty theme becomes null, which makes buildContent show both sections. theme itself
        // must not be null, because isEmpty would throw a NullPointerException.
        if (theme.isEmpty()) {
            theme = null;
        }

        selectedStyle = style;
        buildContent(theme);
    }

    /**
     * Linear search that compares entry names with the tag strings the swatches save. It returns
     * -1 when no style matches, so callers must check for that before using the result as a
     * resource id.
     */
    public static int findThemeIdByName(Context c, String name) {
        for (final int themeStyle : themeStyles) {
            if (c.getResources().getResourceEntryName(themeStyle).equals(name))
                return themeStyle;
        }
        return -1;
    }

    private GridView buildThemeGrid(boolean isLight) {
        final int space = dpToPx(15);

        GridView gv = new ThemeGridView(getContext());
        gv.setPadding(space, space, space, space);
        gv.setHorizontalSpacing(space);
        gv.setVerticalSpacing(space);
        // Seven columns on large screens or in landscape, four otherwise; STRETCH_COLUMN_WIDTH
        // then shares out the remaining width.
        gv.setNumColumns(isLargeScreen(getContext()) ? 7 : 4);
        gv.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

        List<ImageView> viewList = new ArrayList<>();
        for (final int themeStyle : themeStyles) {
            TypedArray ta = ThemePreferenceOld.obtainThemeArray(getContext(), themeStyle);
            // Index 1 of the theme array holds the type string. Styles with no type are left out
            // of both sections.
            String type = ta.getString(1);
            if (type != null) {
                ImageView swatchView = createSwatchView(themeStyle);
                swatchView.setTag(getContext().getResources().getResourceEntryName(themeStyle));
                // Only "light" or "dark" place a swatch; any other type string appears in neither
                // grid.
                if ((isLight && type.equals("light")) || (!isLight && type.equals("dark")))
                    viewList.add(swatchView);
            }
            // The TypedArray is recycled inside the loop, so each obtained array is released once
            // its values are read.
            ta.recycle();
        }

        gv.setAdapter(new ThemeSwatchAdapter(viewList));

        return gv;
    }

    private ThemeSwatchView createSwatchView(int themeStyle) {
        final int accentColor = ThemePreferenceOld.getAccentColorFor(getContext(), themeStyle);

        GradientDrawable shape = new GradientDrawable();
        shape.setColor(accentColor);
        shape.setShape(GradientDrawable.OVAL);
        // Only the current style gets a 3dp cyan stroke, which marks it as selected.
        if (selectedStyle == themeStyle)
            shape.setStroke(dpToPx(3), Color.CYAN);

        ThemeSwatchView swatchView = new ThemeSwatchView(getContext());
        swatchView.setBackgroundDrawable(shape);
        // The listener reads the name from the tag, so the tag must be set before the view is
        // clicked.
        swatchView.setOnClickListener(v -> {
            PreferenceManager.getDefaultSharedPreferences(getContext())
                    .edit()
                    .putString("pref_theme_name", (String) v.getTag())
                    .apply();

            if (listener != null)
                listener.onThemeSelected((String) v.getTag());
            // The dialog closes after every pick, even when no listener is set.
            dismiss();
        });

        return swatchView;
    }

    @SuppressLint("AppCompatCustomView")
    private class ThemeSwatchView extends ImageView {
        public ThemeSwatchView(Context context) {
            super(context);
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Passing the width spec as the height spec makes each swatch square, so the oval
            // drawable becomes a circle as wide as its column.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }
    }

    private class ThemeGridView extends GridView {
        public ThemeGridView(Context context) {
            super(context);
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Measure with an unbounded height so every row is shown inside the scroll view
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(16777215, MeasureSpec.AT_MOST));
        }
    }

    private void buildContent(String theme) {
        setTitle(R.string.choose);

        LinearLayout ll = new LinearLayout(getContext());
        ll.setOrientation(LinearLayout.VERTICAL);
        ScrollView sv = new ScrollView(getContext());
        TextView text;

        // A null theme shows both sections, light first. "light" or "dark" shows only that
        // section, and any other value leaves the scroll view empty.
        if (theme == null || theme.equals("light")) {
            text = new TextView(getContext());
            text.setPadding(dpToPx(20), 0, 0, 0);
            text.setText(R.string.pref_theme_light);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            ll.addView(text);
            ll.addView(buildThemeGrid(true));
        }

        if (theme == null || theme.equals("dark")) {
            text = new TextView(getContext());
            text.setPadding(dpToPx(20), 0, 0, 0);
            text.setText(R.string.pref_theme_dark);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            ll.addView(text);
            ll.addView(buildThemeGrid(false));
        }

        sv.addView(ll);
        // The content is 70% of the display width, for example 756px on a 1080px-wide screen; the
        // height wraps the grids.
        setContentView(sv, new ViewGroup.LayoutParams((int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.7), ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public static boolean isLargeScreen(Context context) {
        // True for the large size class and above, or for any screen in landscape.
        return (((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE)
                ||
                context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    public void setOnThemeSelectedListener(OnThemeSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Serves the prebuilt swatch views as they are and ignores convertView, so no recycling takes
     * place. Every item id is 0.
     */
    private class ThemeSwatchAdapter extends BaseAdapter {

        List<ImageView> swatches;

        ThemeSwatchAdapter(List<ImageView> swatches) {
            this.swatches = swatches;
        }

        @Override
        public int getCount() {
            return swatches.size();
        }

        @Override
        public Object getItem(int position) {
            return swatches.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return swatches.get(position);
        }
    }

    public interface OnThemeSelectedListener {
        void onThemeSelected(String theme);
    }
}
