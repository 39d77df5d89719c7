// Stand-in for AigeStudio's WheelPicker library (not served by any registry): the members that
// DateTimePickerView implements and WheelPicker shares with it.
package com.aigestudio.wheelpicker;

import android.graphics.Typeface;

import java.util.List;

public interface IWheelPicker {
    void setData(List data);
    int getCurrentItemPosition();
    void setOnItemSelectedListener(WheelPicker.OnItemSelectedListener listener);
    void setOnWheelChangeListener(WheelPicker.OnWheelChangeListener listener);
    int getCurtainColor();
    int getIndicatorColor();
    int getIndicatorSize();
    int getItemSpace();
    int getItemTextColor();
    int getItemTextSize();
    int getSelectedItemTextColor();
    Typeface getTypeface();
    int getVisibleItemCount();
    void setAtmospheric(boolean isAtmospheric);
    void setCurtain(boolean hasCurtain);
    void setCurtainColor(int curtainColor);
    void setCurved(boolean isCurved);
    void setCyclic(boolean isCyclic);
    void setIndicator(boolean hasIndicator);
    void setIndicatorColor(int indicatorColor);
    void setIndicatorSize(int indicatorSize);
    void setItemSpace(int space);
    void setItemTextColor(int itemTextColor);
    void setItemTextSize(int textSize);
    void setSelectedItemTextColor(int selectedItemTextColor);
    void setTypeface(Typeface tf);
    void setVisibleItemCount(int count);
}
