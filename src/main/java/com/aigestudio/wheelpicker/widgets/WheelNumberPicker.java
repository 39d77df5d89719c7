package com.aigestudio.wheelpicker.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.aigestudio.wheelpicker.WheelPicker;
import com.aigestudio.wheelpicker.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WheelNumberPicker extends WheelPicker implements IWheelNumberPicker {

    private int minNumber;
    private int maxNumber;
    private int multiplicity = 1;// Default interval is 1
    private String format = null;

    public WheelNumberPicker(Context context) {
        this(context, null);
    }

    public WheelNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WheelNumberPicker);
        // The defaults of 1 and 2 give two items.
        minNumber = a.getInt(R.styleable.WheelNumberPicker_wheel_num_min, 1);
        maxNumber = a.getInt(R.styleable.WheelNumberPicker_wheel_num_max, 2);
        format = a.getString(R.styleable.WheelNumberPicker_wheel_num_format);
        a.recycle();

        if (null == format) {
            format = "%d"; //Normal decimal
        }

        // The items must exist before the current number is set, because setCurrentNumber searches
        // them.
        buildItems();

        setCurrentNumber(minNumber);//Init current number
    }

    private void buildItems() {
        List<String> data = new ArrayList<>();
        // Items are minNumber, minNumber+multiplicity and so on, up to maxNumber. For example, 1 to
        // 10 by 3 gives 1, 4, 7, 10. multiplicity must be positive, since zero never ends. The list
        // is empty when minNumber > maxNumber.
        for (int i = minNumber; i <= maxNumber; i += multiplicity) {
            // getSelectedNumber parses this text back, so the format must yield only an integer,
            // such as "%02d".
            String itemStr = String.format(Locale.getDefault(), format, i);
            data.add(itemStr);
        }

        super.setData(data);
    }

    /**
     * Rebuilds the items. Call this after the setters below, which do not rebuild.
     */
    public void rebuildItems() {
        buildItems();
    }

    /**
     * Get number format
     *
     * @return Default number format is '%d' which means no format
     */
    public String getFormat() {
        return format;
    }

    public int getMaxNumber() {
        return maxNumber;
    }

    public int getMinNumber() {
        return minNumber;
    }

    public int getMultiplicity() {
        return multiplicity;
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
        String itemStr = String.format(Locale.getDefault(), format, currentNumber);
        setSelectedItemPosition(getData().indexOf(itemStr), false);
    }

    /**
     * Set number format
     */
    public void setFormat(String format) {
        // Like the setters below, this takes effect on the items only after rebuildItems().
        this.format = format;
    }


    public void setMaxNumber(int maxNumber) {
        this.maxNumber = maxNumber;
    }

    public void setMinNumber(int minNumber) {
        this.minNumber = minNumber;
    }

    /**
     * Must be positive; see buildItems().
     */
    public void setMultiplicity(int multiplicity) {
        this.multiplicity = multiplicity;
    }

}
