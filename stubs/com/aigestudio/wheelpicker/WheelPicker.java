// Stand-in for AigeStudio's WheelPicker library (not served by any registry): a small working
// wheel that holds its data and selected position, draws the items around the selection, moves
// the selection on a vertical drag and calls its listeners.
package com.aigestudio.wheelpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class WheelPicker extends View implements IWheelPicker {
    public interface OnItemSelectedListener {
        void onItemSelected(WheelPicker picker, Object data, int position);
    }

    public interface OnWheelChangeListener {
        void onWheelSelected(int position);
    }

    private List data = new ArrayList();
    private int position = 0;
    private int visibleItemCount = 5;
    private int itemSpace;
    private int itemTextColor = Color.GRAY;
    private int selectedItemTextColor = Color.BLACK;
    private int curtainColor = 0x22000000;
    private int indicatorColor = Color.GRAY;
    private int indicatorSize;
    private int maximumVelocity;
    private boolean atmospheric, curtain, curved, cyclic, indicator;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float downY;
    private int downPosition;
    private OnItemSelectedListener itemSelectedListener;
    private OnWheelChangeListener wheelChangeListener;

    public WheelPicker(Context context) {
        this(context, null);
    }

    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        paint.setTextSize(18 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        itemSpace = (int) (12 * density);
        indicatorSize = (int) density;
    }

    public void setData(List data) {
        this.data = data == null ? new ArrayList() : data;
        position = Math.max(0, Math.min(position, this.data.size() - 1));
        requestLayout();
        invalidate();
    }

    public List getData() {
        return data;
    }

    public void setSelectedItemPosition(int position, boolean animated) {
        // animated is ignored: the selection jumps at once and no listener is called, whereas the
        // library's wheel scrolls to the item when animated is true.
        moveTo(position, false);
    }

    public int getCurrentItemPosition() {
        return position;
    }

    public Object getSelectedItem() {
        return data.isEmpty() ? null : data.get(position);
    }

    /** Selects the item, wrapping round when cyclic and clamping otherwise. */
    private void moveTo(int newPosition, boolean notify) {
        int count = data.size();
        if (count == 0) return;
        newPosition = cyclic ? ((newPosition % count) + count) % count
                : Math.max(0, Math.min(newPosition, count - 1));
        if (newPosition == position) return;
        position = newPosition;
        invalidate();
        if (!notify) return;
        if (itemSelectedListener != null) itemSelectedListener.onItemSelected(this, data.get(position), position);
        if (wheelChangeListener != null) wheelChangeListener.onWheelSelected(position);
    }

    private int itemHeight() {
        Paint.FontMetrics fm = paint.getFontMetrics();
        return (int) (fm.descent - fm.ascent) + itemSpace;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float maxWidth = 0;
        for (Object item : data) maxWidth = Math.max(maxWidth, paint.measureText(String.valueOf(item)));
        int width = (int) maxWidth + getPaddingLeft() + getPaddingRight() + itemSpace;
        int height = itemHeight() * visibleItemCount + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int itemHeight = itemHeight();
        int centerY = getHeight() / 2;
        float x = getWidth() / 2f;
        if (curtain) {
            paint.setColor(curtainColor);
            canvas.drawRect(0, centerY - itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, paint);
        }
        if (indicator) {
            paint.setColor(indicatorColor);
            canvas.drawRect(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f + indicatorSize, paint);
            canvas.drawRect(0, centerY + itemHeight / 2f - indicatorSize, getWidth(), centerY + itemHeight / 2f, paint);
        }
        int count = data.size();
        int half = visibleItemCount / 2;
        Paint.FontMetrics fm = paint.getFontMetrics();
        for (int i = -half; i <= half; i++) {
            int index = position + i;
            if (cyclic && count > 0) index = ((index % count) + count) % count;
            if (index < 0 || index >= count) continue;
            paint.setColor(i == 0 ? selectedItemTextColor : itemTextColor);
            float baseline = centerY + i * itemHeight - (fm.ascent + fm.descent) / 2;
            canvas.drawText(String.valueOf(data.get(index)), x, baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                downY = event.getY();
                downPosition = position;
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Dragging down shows earlier items: one item per item height moved.
                int steps = Math.round((downY - event.getY()) / itemHeight());
                moveTo(downPosition + steps, true);
                return true;
        }
        return super.onTouchEvent(event);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        itemSelectedListener = listener;
    }

    public void setOnWheelChangeListener(OnWheelChangeListener listener) {
        wheelChangeListener = listener;
    }

    public void setMaximumVelocity(int maximumVelocity) {
        // The value is kept but never read, so it changes nothing here; the library uses it to cap
        // fling speed.
        this.maximumVelocity = maximumVelocity;
    }

    public int getCurtainColor() { return curtainColor; }
    public int getIndicatorColor() { return indicatorColor; }
    public int getIndicatorSize() { return indicatorSize; }
    public int getItemSpace() { return itemSpace; }
    public int getItemTextColor() { return itemTextColor; }
    public int getItemTextSize() { return (int) paint.getTextSize(); }
    public int getSelectedItemTextColor() { return selectedItemTextColor; }
    public Typeface getTypeface() { return paint.getTypeface(); }
    public int getVisibleItemCount() { return visibleItemCount; }

    /**
     * atmospheric and curved are stored, but onDraw never reads them, so items are drawn flat in
     * plain colors, unlike the library's fading, curved wheel.
     */
    public void setAtmospheric(boolean isAtmospheric) { atmospheric = isAtmospheric; invalidate(); }
    public void setCurtain(boolean hasCurtain) { curtain = hasCurtain; invalidate(); }
    public void setCurtainColor(int color) { curtainColor = color; invalidate(); }
    public void setCurved(boolean isCurved) { curved = isCurved; invalidate(); }
    public void setCyclic(boolean isCyclic) { cyclic = isCyclic; invalidate(); }
    public void setIndicator(boolean hasIndicator) { indicator = hasIndicator; invalidate(); }
    public void setIndicatorColor(int color) { indicatorColor = color; invalidate(); }
    public void setIndicatorSize(int size) { indicatorSize = size; invalidate(); }
    public void setItemSpace(int space) { itemSpace = space; requestLayout(); invalidate(); }
    public void setItemTextColor(int color) { itemTextColor = color; invalidate(); }
    public void setItemTextSize(int size) { paint.setTextSize(size); requestLayout(); invalidate(); }
    public void setSelectedItemTextColor(int color) { selectedItemTextColor = color; invalidate(); }
    public void setTypeface(Typeface tf) { paint.setTypeface(tf); requestLayout(); invalidate(); }
    public void setVisibleItemCount(int count) { visibleItemCount = Math.max(1, count | 1); requestLayout(); invalidate(); }
}
