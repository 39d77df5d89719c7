package com.aigestudio.wheelpicker.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.aigestudio.wheelpicker.WheelPicker;
import com.aigestudio.wheelpicker.h;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WheelNumberPicker extends WheelPicker implements c_2 {

    private int j0;
    private int k0;
    private int l0 = 1;// Default interval is 1
    private String m0 = null;

    public WheelNumberPicker(Context context) {
        this(context, null);
    }

    public WheelNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, h.WheelNumberPicker);
        // The defaults of 1 and 2 give two items.
        j0 = a.getInt(h.WheelNumberPicker_wheel_num_min, 1);
        k0 = a.getInt(h.WheelNumberPicker_wheel_num_max, 2);
        m0 = a.getString(h.WheelNumberPicker_wheel_num_format);
        a.recycle();

        if (null == m0) {
            m0 = "%d"; //Normal decimal
        }

        // The items must exist before the current number is set, because setCurrentNumber searches
        // them.
        b();

        setCurrentNumber(j0);//Init current number
    }

    private void b() {
        List<String> data = new ArrayList<>();
        // Items are j0, j0+l0 and so on, up to k0. For example, 1 to 10 by 3 gives 1, 4, 7, 10. l0
        // must be positive, since zero never ends. The list is empty when j0 > k0.
        for (int i = j0; i <= k0; i += l0) {
            // getSelectedNumber parses this text back, so the format must yield only an integer,
            // such as "%02d".
            String itemStr = String.format(Locale.getDefault(), m0, i);
            data.add(itemStr);
        }

        super.setData(data);
    }

    /**
     * Rebuilds the items. Call this after the setters below, which do not rebuild.
     */
    public void a() {
        b();
    }

    /**
     * Get number format
     *
     * @return Default number format is '%d' which means no format
     */
    public String getFormat() {
        return m0;
    }

    public int getMaxNumber() {
        return k0;
    }

    public int getMinNumber() {
        return j0;
    }

    public int getMultiplicity() {
        return l0;
    }

    /**
     * Get selected number
     */
    public int getSelectedNumber() {
        // This throws NumberFormatException if the format adds any text besides the number.
        return Integer.valueOf(String.valueOf(getSelectedItem()));
    }

    /**
     * Set current number
     *
     * @param currentNumber Current number
     */
    public void setCurrentNumber(int currentNumber) {
        // The number is formatted the same way as the items so the text matches. A number not in
        // the list gives index -1.
        String itemStr = String.format(Locale.getDefault(), m0, currentNumber);
        a(getData().indexOf(itemStr), false);
    }

    /**
     * Set number format
     */
    public void setFormat(String format) {
        // Like the setters below, this takes effect on the items only after a().
        m0 = format;
    }


    public void setMaxNumber(int k0) {
        this.k0 = k0;
    }

    public void setMinNumber(int j0) {
        this.j0 = j0;
    }

    /**
     * Must be positive; see b().
     */
    public void setMultiplicity(int l0) {
        this.l0 = l0;
    }

}
