/*
 * Configuration screen shown when a widget is placed. It reads the widget id from the launching
 * intent and lets the user pick a background color with alpha and whether to show only nearest
 * reminders. On OK it stores both in the shared widget preferences under keys built from that id.
 * It then has WidgetProvider.updateWidget redraw the widget and returns RESULT_OK with the id;
 * leaving any other way keeps the RESULT_CANCELED set in onCreate.
 */
package com.dorlavan.reminder.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.dorlavan.reminder.R;
import com.dorlavan.reminder.colorpickerdialog.ColorPickerPanelView;
import com.dorlavan.reminder.colorpickerdialog.ColorPickerView;
import com.dorlavan.reminder.old.ThemePreferenceOld;

public class WidgetConfigActivity extends AppCompatActivity {
    private ColorPickerView colorPicker;
    private CheckBox nearestCheckBox;

    /**
     * Stays INVALID_APPWIDGET_ID unless the launching intent carries an id; onCreate finishes at
     * once in that case, so onOkClick only runs with a real id.
     */
    int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    Intent resultIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if(appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID){
            finish();
            return;
        }
        resultIntent = new Intent();
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Set before any UI so that backing out reports a cancel to the widget host, which then
        // discards the widget being placed; onOkClick replaces it with RESULT_OK.
        setResult(RESULT_CANCELED, resultIntent);

        setContentView(R.layout.widget_config);
        nearestCheckBox = findViewById(R.id.cBoxNearest);

        ImageView imgCheck = findViewById(R.id.imageCheck);
        GradientDrawable bgDrawable = (GradientDrawable) imgCheck.getBackground();
        // Tints the check image's shape background with the app's current accent color.
        bgDrawable.setColor(ThemePreferenceOld.getCurrentAccentColor(this));
        ColorPickerPanelView panel = findViewById(R.id.new_color_panel);
        colorPicker = findViewById(R.id.viewBackground);
        // Black matches the opaque black that updateWidget falls back to when no color is stored.
        colorPicker.setColor(Color.BLACK);
        colorPicker.setAlphaSliderVisible(true);
        colorPicker.setOnColorChangedListener(new ColorPickerView.OnColorChangedListener() {
            @Override
            public void onColorChanged(int newColor) {
                // Keeps the preview panel showing each color the picker reports.
                panel.setColor(newColor);
            }
        });
    }

    public void onOkClick(View view) {
        SharedPreferences.Editor editor = getSharedPreferences(
                WidgetProvider.PREFERENCES_ID, MODE_PRIVATE).edit();
        // Keys are the widget id followed by the suffix, e.g. id 7 gives "7_background_color", so
        // several widgets keep separate settings.
        editor.putInt(appWidgetId + WidgetProvider.BACKGROUND_KEY, colorPicker.getColor());
        editor.putBoolean(appWidgetId+WidgetProvider.NEAREST_KEY, nearestCheckBox.isChecked());
        editor.apply();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        // The host does not run onUpdate for a widget placed through a configuration activity, so
        // the first draw happens here.
        WidgetProvider.updateWidget(this, appWidgetManager, appWidgetId);
        setResult(RESULT_OK, resultIntent);
        finish();
    }
}
