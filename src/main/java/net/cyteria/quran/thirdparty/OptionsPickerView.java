/*
 * Lays out one or two WheelView columns side by side in a horizontal row; the second column is
 * hidden unless both lists are given to setData. A rest callback from either wheel goes to one
 * OnOptionsSelectedListener, always with the first column's position, so a caller using two
 * columns reads the second through getOpt2SelectedPosition. Every styling and scroll-state setter
 * passes its value to both wheels, the hidden one included, so a later two-column setData shows
 * the second column already styled.
 */
package net.cyteria.quran.thirdparty;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.List;

import app.arabic.ListAccessibilityDelegate;

/**
 * A picker of one or two side-by-side wheel columns of items (opt1, and opt2 when two lists are
 * given). The styling setters apply to both columns.
 */
public class OptionsPickerView<T> extends LinearLayout {

    /**
     * Only user scrolls reach it, because a position set from code reports nothing.
     */
    public interface OnOptionsSelectedListener {
        /** Called when the user scrolled a column to rest, with the first column's position. */
        void invoke(int opt1Pos);
    }

    private final WheelView opt1Wheel;
    private final WheelView opt2Wheel;
    /**
     * Null until set; selections made before then reach no one.
     */
    private OnOptionsSelectedListener optionsSelectedListener;

    public OptionsPickerView(Context context) {
        this(context, null);
    }

    public OptionsPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        opt1Wheel = addWheel();
        opt2Wheel = addWheel();
        // While the second wheel is gone, the first wheel's weight gives it the full width.
        opt2Wheel.setVisibility(GONE);
        setAccessibilityDelegate(new ListAccessibilityDelegate(this));
    }

    private WheelView addWheel() {
        WheelView wheel = new WheelView(getContext());
        // Zero width with weight 1 splits the row evenly among the visible wheels.
        addView(wheel, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        wheel.setOnWheelSelectedListener((w, position) -> {
            // The wheel that fired is ignored; the listener always gets the first column's
            // position.
            if (optionsSelectedListener != null) optionsSelectedListener.invoke(opt1Wheel.getSelectedPosition());
        });
        return wheel;
    }

    /** One column. */
    public void setData(List<T> opt1Items) {
        opt1Wheel.setData(opt1Items);
        // The second wheel keeps its previous items but is hidden.
        opt2Wheel.setVisibility(GONE);
    }

    /** Two independent columns. */
    public void setData(List<T> opt1Items, List<T> opt2Items) {
        opt1Wheel.setData(opt1Items);
        // Each wheel clamps or resets its own selection for its new items, as WheelView.setData
        // does.
        opt2Wheel.setData(opt2Items);
        opt2Wheel.setVisibility(VISIBLE);
    }

    public int getOpt1SelectedPosition() {
        return opt1Wheel.getSelectedPosition();
    }

    public void setOpt1SelectedPosition(int position) {
        // An out-of-range position is ignored, and no listener is told.
        opt1Wheel.setSelectedPosition(position);
    }

    public int getOpt2SelectedPosition() {
        return opt2Wheel.getSelectedPosition();
    }

    public void setOpt2SelectedPosition(int position) {
        opt2Wheel.setSelectedPosition(position);
    }

    public void setOnOptionsSelectedListener(OnOptionsSelectedListener listener) {
        optionsSelectedListener = listener;
    }

    public void setOnPickerScrollStateChangedListener(WheelView.OnPickerScrollStateChangedListener listener) {
        // Both wheels share one listener, so a state change does not say which column it came
        // from.
        opt1Wheel.setOnPickerScrollStateChangedListener(listener);
        opt2Wheel.setOnPickerScrollStateChangedListener(listener);
    }

    public void setVisibleItems(int count) {
        opt1Wheel.setVisibleItems(count);
        opt2Wheel.setVisibleItems(count);
    }

    public void setResetSelectedPosition(boolean reset) {
        opt1Wheel.setResetSelectedPosition(reset);
        opt2Wheel.setResetSelectedPosition(reset);
    }

    public void setDrawSelectedRect(boolean draw) {
        opt1Wheel.setDrawSelectedRect(draw);
        opt2Wheel.setDrawSelectedRect(draw);
    }

    public void setShowDivider(boolean show) {
        opt1Wheel.setShowDivider(show);
        opt2Wheel.setShowDivider(show);
    }

    public void setDividerType(int type) {
        opt1Wheel.setDividerType(type);
        opt2Wheel.setDividerType(type);
    }

    public void setDividerColor(int color) {
        opt1Wheel.setDividerColor(color);
        opt2Wheel.setDividerColor(color);
    }

    public void setSelectedItemTextColor(int color) {
        opt1Wheel.setSelectedItemTextColor(color);
        opt2Wheel.setSelectedItemTextColor(color);
    }

    public void setNormalItemTextColor(int color) {
        opt1Wheel.setNormalItemTextColor(color);
        opt2Wheel.setNormalItemTextColor(color);
    }

    public void setTextSize(float size, boolean isSp) {
        // When isSp is true the size is converted from sp; when false it is taken as pixels.
        opt1Wheel.setTextSize(size, isSp);
        opt2Wheel.setTextSize(size, isSp);
    }

    public void setTypeface(Typeface typeface) {
        opt1Wheel.setTypeface(typeface);
        opt2Wheel.setTypeface(typeface);
    }

    public void setLineSpacing(float spacing, boolean isDp) {
        opt1Wheel.setLineSpacing(spacing, isDp);
        opt2Wheel.setLineSpacing(spacing, isDp);
    }

    public void setSoundEffect(boolean enabled) {
        opt1Wheel.setSoundEffect(enabled);
        opt2Wheel.setSoundEffect(enabled);
    }

    public void setSoundEffectResource(int rawResId) {
        // Each wheel releases its old sound and loads the new one only while attached to a window.
        opt1Wheel.setSoundEffectResource(rawResId);
        opt2Wheel.setSoundEffectResource(rawResId);
    }
}
