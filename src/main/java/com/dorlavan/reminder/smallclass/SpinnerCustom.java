/*
 * A Spinner whose entries come from an ordered map of keys to labels; the labels are shown, and
 * getValue returns the key of the selected label. The last entry acts as the "other" slot:
 * selectInterval and setValue fall back to it, and setOtherLabel rewrites its label in both the
 * adapter and the map. setValueMap or setEntries must run before any selection method, because
 * they build the map and adapter those methods use.
 */
package com.dorlavan.reminder.smallclass;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import com.dorlavan.reminder.R;
import com.dorlavan.reminder.eventrecyclerview.EventViewHolder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class SpinnerCustom extends AppCompatSpinner {
    private ArrayAdapter<String> adapter;
    private LinkedHashMap<String, String> valueMap;
    private String otherPrefix = "";

    public SpinnerCustom(Context context) {
        super(context);
    }
    public SpinnerCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public SpinnerCustom(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The adapter gets its own list of labels. Later changes to the map reach it only through
     * setOtherLabel.
     */
    private void setupAdapter(Context context) {
        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item,
                new ArrayList<>(valueMap.values())) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                ((TextView) v).setTextColor(Color.BLACK);
                return v;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * The minute count is compared against the keys as a string. For example, 15 selects the entry
     * with key "15". A value like 45 with no key gets "Other: <prefix><formatted 45>" put on the
     * last entry, and that entry is selected.
     */
    public void selectInterval(int mins) {
        String interval;
        String other = getContext().getString(R.string.other);
        // A non-zero interval that matches no preset becomes "Other: <prefix><interval>". A zero
        // interval becomes "Other...". Either way the "other" entry is then selected.
        if (mins != 0) {
            other = other + ": " + otherPrefix + EventViewHolder.formatAdvance(getContext(), mins);
        } else
            other = other + "...";
        interval = other;
        int index = 0;
        // The map's iteration order matches the adapter order, so the key's position is also its
        // spinner position.
        for (String key : valueMap.keySet()) {
            if (key.equals(String.valueOf(mins))) {
                setSelection(index, false);
                return;
            }
            index++;
        }
        setOtherLabel(interval);
        setSelection(getCount() - 1, false);
    }

    public void setValueMap(Context context, LinkedHashMap<String, String> valueMap) {
        this.valueMap = valueMap;
        setupAdapter(context);
    }

    public void setEntries(Context context, String[] keys, String[] values) {
        // Arrays of different lengths are ignored, and the previous map and adapter stay in place.
        if (keys.length != values.length) return;
        this.valueMap = new LinkedHashMap<>();
        for (int i = 0; i < keys.length; i++) {
            this.valueMap.put(keys[i], values[i]);
        }
        setupAdapter(context);
    }

    public void setOtherLabel(String otherLabel) {
        // The old last label is removed and the new one is appended, so the new label stays in the
        // last position.
        String oldLabel = getItemAtPosition(getCount() - 1).toString();
        adapter.remove(oldLabel);
        adapter.add(otherLabel);
        adapter.notifyDataSetChanged();
        // The map follows the new label, so getValue still finds the "other" entry's key.
        String lastKey = null;
        // A LinkedHashMap iterates in insertion order, so this loop ends on the last key. put on
        // an existing key keeps that key's position.
        for (String key : valueMap.keySet()) lastKey = key;
        valueMap.put(lastKey, otherLabel);
    }

    /**
     * This maps the selected label back to its key; setOtherLabel keeps the map in step.
     */
    public String getValue() {
        for (Map.Entry<String,String> entry : valueMap.entrySet()) {
            if (getSelectedItem().equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        // A selected label that matches no entry yields an empty string.
        return "";
    }

    public void setPrependForOther(String prependStr) {
        // For example, "Before" becomes "before " in the default locale, with the trailing space
        // separating it from the interval text.
        otherPrefix = prependStr.toLowerCase(Locale.getDefault()) + " ";
    }

    @Override
    public void setSelection(int position) {
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position);
        if (sameSelected) {
            // Spinner does not call the OnItemSelectedListener if the same item is selected, so do it manually now
            if (getOnItemSelectedListener() != null)
                getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }

    /**
     * A value that matches no key falls through to the last entry, because index only reaches the
     * map size when the loop ends without a match.
     */
    public void setValue(String value) {
        int index = 0;
        for (String key : valueMap.keySet()) {
            if (key.equals(value)) {
                setSelection(index, false);
                break;
            }
            index++;
        }
        if (index == valueMap.size())
            setSelection(valueMap.size() - 1, false);
    }
}
