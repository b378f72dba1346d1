/*
 * Draws its items as text rows around the vertical middle of the view, with scrollOffset, in
 * pixels from the first item, deciding which row sits in the middle. A drag moves the offset
 * directly. On release, settleAt starts the Scroller toward a row, and computeScroll advances the
 * offset each frame; once the scroller finishes, it stores the selected position and calls the
 * wheel-selected listener. The scroll state goes from idle through dragging to scrolling and back,
 * and setScrollState passes each real change to the scroll-state listener. A SoundPool for the
 * tick sound exists at most while the view is attached to a window.
 */
package net.cyteria.quran.thirdparty;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import java.util.Collections;
import java.util.List;

/**
 * One column of a picker: a vertical wheel of text items. The item in the middle row is the
 * selected one. A drag or fling always comes to rest on an item; only such a user scroll reports
 * the selection, a selection set from code reports nothing.
 */
public class WheelView extends View {
    /**
     * Values passed to OnPickerScrollStateChangedListener: dragging once a move passes the touch
     * slop, scrolling while the Scroller animates toward a row.
     */
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SCROLLING = 2;

    public interface OnPickerScrollStateChangedListener {
        void onPickerScrollStateChanged(int scrollState);
    }

    /** Told, after a user scroll came to rest, which position the wheel stopped on. */
    interface OnWheelSelectedListener {
        /**
         * Package-private, so only code in this package, such as OptionsPickerView, can register
         * it.
         */
        void onWheelSelected(WheelView wheel, int position);
    }

    /**
     * Never null, because setData turns a null list into an empty one.
     */
    private List<?> data = Collections.emptyList();
    /**
     * Changed only by jumpTo and at the end of computeScroll, so during a drag it still holds the
     * last resting position.
     */
    private int selectedPosition = 0;
    private int visibleItems = 5;
    private boolean resetSelectedPosition = false;
    private boolean drawSelectedRect = false;
    private boolean showDivider = false;
    private int dividerType = 0;
    private int dividerColor = Color.LTGRAY;
    private int selectedItemTextColor = Color.BLACK;
    private int normalItemTextColor = Color.GRAY;
    private float lineSpacing;
    private boolean soundEffect = false;
    private int soundEffectResource = 0;
    private SoundPool soundPool;
    private int soundId = 0;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Scroller scroller;
    private VelocityTracker velocityTracker;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    /**
     * Item i is centered when this equals i times itemHeight; drags keep it between 0 and
     * maxOffset.
     */
    private float scrollOffset = 0f;
    private float lastTouchY;
    /**
     * downY anchors the touch-slop test; lastTouchY gives the distance of each move.
     */
    private float downY;
    private int scrollState = SCROLL_STATE_IDLE;
    /**
     * The rounded middle row at the last tick; jumpTo resets it so a jump plays no sound.
     */
    private int lastSoundPosition = 0;
    private OnPickerScrollStateChangedListener scrollStateListener;
    private OnWheelSelectedListener wheelSelectedListener;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        lineSpacing = dp(10f);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18f, getResources().getDisplayMetrics()));
    }

    /** Replaces the items. The selection goes back to 0 when resetSelectedPosition is set, else it is kept within the new items. */
    public void setData(List<?> items) {
        data = items == null ? Collections.emptyList() : items;
        // Stopping the scroller here, and jumpTo ending the scrolling state, keep computeScroll
        // from later overwriting and reporting a position taken from the old items.
        scroller.forceFinished(true);
        // Example: selection 7 with a new list of 5 items gives min(7, 4) = 4; an empty list gives
        // 0.
        int position = resetSelectedPosition ? 0 : Math.min(selectedPosition, Math.max(0, data.size() - 1));
        jumpTo(position);
        requestLayout();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /** Moves to position at once; a position outside the items is ignored. */
    public void setSelectedPosition(int position) {
        if (position < 0 || position >= data.size()) return;
        scroller.forceFinished(true);
        jumpTo(position);
    }

    private void jumpTo(int position) {
        selectedPosition = position;
        lastSoundPosition = position;
        scrollOffset = position * itemHeight();
        // computeScroll does nothing outside the scrolling state, so the cancelled animation
        // reports no selection.
        if (scrollState == SCROLL_STATE_SCROLLING) setScrollState(SCROLL_STATE_IDLE);
        invalidate();
    }

    public void setVisibleItems(int count) {
        visibleItems = Math.max(1, count);
        requestLayout();
    }

    public void setResetSelectedPosition(boolean reset) {
        resetSelectedPosition = reset;
    }

    public void setDrawSelectedRect(boolean draw) {
        drawSelectedRect = draw;
        invalidate();
    }

    public void setShowDivider(boolean show) {
        showDivider = show;
        invalidate();
    }

    /** 0: the dividers span the whole width; any other value: they span the widest item. */
    public void setDividerType(int type) {
        dividerType = type;
        invalidate();
    }

    public void setDividerColor(int color) {
        dividerColor = color;
        invalidate();
    }

    public void setSelectedItemTextColor(int color) {
        selectedItemTextColor = color;
        invalidate();
    }

    public void setNormalItemTextColor(int color) {
        normalItemTextColor = color;
        invalidate();
    }

    public void setTextSize(float size, boolean isSp) {
        paint.setTextSize(isSp ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics()) : size);
        // Row height follows the font metrics, so the offset is recomputed to keep the selected
        // row centered.
        resizeKeepingSelection();
    }

    public void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
        resizeKeepingSelection();
    }

    /** The gap between two rows, in dp when isDp, else in pixels; it may be negative for tall fonts. */
    public void setLineSpacing(float spacing, boolean isDp) {
        lineSpacing = isDp ? dp(spacing) : spacing;
        resizeKeepingSelection();
    }

    public void setSoundEffect(boolean enabled) {
        soundEffect = enabled;
    }

    /** The raw sound played each time another item passes the middle row while scrolling. */
    public void setSoundEffectResource(int rawResId) {
        soundEffectResource = rawResId;
        releaseSound();
        // When the view is not yet attached, onAttachedToWindow loads the sound later;
        // setSoundEffect separately decides whether it plays.
        if (isAttachedToWindow()) loadSound();
    }

    public void setOnPickerScrollStateChangedListener(OnPickerScrollStateChangedListener listener) {
        scrollStateListener = listener;
    }

    void setOnWheelSelectedListener(OnWheelSelectedListener listener) {
        wheelSelectedListener = listener;
    }

    private void resizeKeepingSelection() {
        scrollOffset = selectedPosition * itemHeight();
        requestLayout();
        invalidate();
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private float itemHeight() {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Text height from ascent to descent plus lineSpacing, never below 1 pixel, so divisions
        // by it stay finite when the spacing is strongly negative. Example: ascent -40, descent 10
        // and spacing 30 give 80.
        return Math.max(1f, metrics.descent - metrics.ascent + lineSpacing);
    }

    private float maxOffset() {
        // Offset of the last item; 0 for one item or none.
        return Math.max(0, data.size() - 1) * itemHeight();
    }

    private float widestItem() {
        float widest = 0f;
        for (Object item : data) widest = Math.max(widest, paint.measureText(String.valueOf(item)));
        return widest;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Widest item plus a 32dp margin and the padding; resolveSize then fits this to the
        // parent's spec.
        int width = (int) (widestItem() + dp(32f)) + getPaddingLeft() + getPaddingRight();
        // Exactly visibleItems rows, so 5 rows of 80 pixels give 400 plus padding.
        int height = (int) (itemHeight() * visibleItems) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float itemHeight = itemHeight();
        float centerX = (getPaddingLeft() + getWidth() - getPaddingRight()) / 2f;
        float centerY = (getPaddingTop() + getHeight() - getPaddingBottom()) / 2f;
        float rowTop = centerY - itemHeight / 2f;
        float rowBottom = centerY + itemHeight / 2f;
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        if (dividerType != 0) {
            // Narrows the highlight and the dividers to the widest item plus 8dp on each side,
            // without crossing the padding.
            float half = widestItem() / 2f + dp(8f);
            left = Math.max(left, centerX - half);
            right = Math.min(right, centerX + half);
        }

        if (drawSelectedRect) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(selectedItemTextColor);
            // Setting the alpha after the colour turns the fill into a faint tint (20 of 255) of
            // the selected text colour.
            paint.setAlpha(20);
            canvas.drawRect(left, rowTop, right, rowBottom, paint);
        }
        if (showDivider) {
            paint.setColor(dividerColor);
            paint.setStrokeWidth(dp(1f));
            canvas.drawLine(left, rowTop, right, rowTop, paint);
            canvas.drawLine(left, rowBottom, right, rowBottom, paint);
        }

        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Moves the baseline so the glyph box is centered on y: an ascent of -40 and a descent of
        // 10 give a shift of 15.
        float baselineShift = -(metrics.ascent + metrics.descent) / 2f;
        // The row nearest the middle, drawn in the selected colour even while scrolling.
        int middle = Math.round(scrollOffset / itemHeight);
        // One row beyond half the visible count on each side, so rows partly scrolled in at the
        // edges are drawn: with 5 visible rows, rows middle-3 to middle+3 are drawn, clamped to
        // the items.
        int reach = visibleItems / 2 + 1;
        for (int i = Math.max(0, middle - reach); i <= Math.min(data.size() - 1, middle + reach); i++) {
            float y = centerY + i * itemHeight - scrollOffset;
            // With 5 rows showing, this reaches 1 at 3 rows from the center; after the fade below,
            // a row 2 rows away gets alpha 153 and a row 3 rows away gets 102.
            float distance = Math.abs(y - centerY) / (itemHeight * (visibleItems / 2f + 0.5f));
            paint.setColor(i == middle ? selectedItemTextColor : normalItemTextColor);
            paint.setAlpha((int) (255 * Math.max(0f, 1f - distance * 0.6f)));
            canvas.drawText(String.valueOf(data.get(i)), centerX, y + baselineShift, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled or empty wheel refuses the touch, leaving it to the parent.
        if (!isEnabled() || data.isEmpty()) return false;
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking over the vertical drag.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                if (!scroller.isFinished()) {
                    // A running scroll is caught and continues as a drag.
                    scroller.forceFinished(true);
                    setScrollState(SCROLL_STATE_DRAGGING);
                }
                downY = event.getY();
                lastTouchY = downY;
                return true;
            case MotionEvent.ACTION_MOVE:
                // Movement within the touch slop since the down is not a drag yet; the event is
                // still consumed so the up can be treated as a tap.
                if (scrollState != SCROLL_STATE_DRAGGING && Math.abs(event.getY() - downY) < touchSlop) return true;
                setScrollState(SCROLL_STATE_DRAGGING);
                // A finger moving up raises the offset and brings later items to the middle; the
                // clamp allows no overscroll.
                scrollOffset = Math.max(0f, Math.min(maxOffset(), scrollOffset + lastTouchY - event.getY()));
                lastTouchY = event.getY();
                playSoundOnChange();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                float velocity = velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                if (scrollState != SCROLL_STATE_DRAGGING) {
                    if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) return true;
                    // A tap on a row above or below the middle one scrolls to it.
                    int steps = Math.round((event.getY() - getHeight() / 2f) / itemHeight());
                    // Example: with a height of 400 and rows of 80, a tap at y 330 gives
                    // round(1.625) = 2 rows down; a tap within half a row of the middle gives 0.
                    if (steps == 0) return true;
                    settleAt(Math.round(scrollOffset / itemHeight()) + steps);
                    // Lets click listeners and accessibility see the tap as a click.
                    performClick();
                    return true;
                }
                float itemHeight = itemHeight();
                if (Math.abs(velocity) > minFlingVelocity) {
                    // Velocity is negated because a downward finger lowers the offset; the fling
                    // is bounded by 0 and maxOffset.
                    scroller.fling(0, (int) scrollOffset, 0, (int) -velocity, 0, 0, 0, (int) maxOffset());
                    // The fling's end is rounded to a row: an end at 1030 with rows of 80 gives
                    // row 13, target 1040.
                    settleAt(Math.round(scroller.getFinalY() / itemHeight));
                } else {
                    settleAt(Math.round(scrollOffset / itemHeight));
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    /** Scrolls (or ends a fling) on position, then reports it once the scroller is done. */
    private void settleAt(int position) {
        // Clamped to the items, so a tap or fling past either end settles on the first or last
        // item.
        position = Math.max(0, Math.min(data.size() - 1, position));
        int target = (int) (position * itemHeight());
        // Without a running fling, a 250ms scroll starts from the current offset; a running fling
        // keeps its motion and only its end moves onto the row.
        if (scroller.isFinished()) {
            scroller.startScroll(0, (int) scrollOffset, 0, target - (int) scrollOffset, 250);
        } else {
            scroller.setFinalY(target);
        }
        setScrollState(SCROLL_STATE_SCROLLING);
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        // While dragging or idle, the offset is left to onTouchEvent and jumpTo.
        if (scrollState != SCROLL_STATE_SCROLLING) return;
        if (scroller.computeScrollOffset()) {
            scrollOffset = scroller.getCurrY();
            playSoundOnChange();
            postInvalidateOnAnimation();
            if (!scroller.isFinished()) return;
        }
        // The final row comes from the scroller's end, and the offset snaps exactly onto it,
        // removing the pixel truncation of the int target.
        selectedPosition = Math.max(0, Math.min(data.size() - 1, Math.round(scroller.getFinalY() / itemHeight())));
        scrollOffset = selectedPosition * itemHeight();
        invalidate();
        // The position is stored first, so a scroll state listener reads the new one; the
        // selection is reported after the idle state.
        setScrollState(SCROLL_STATE_IDLE);
        // Reported even when the wheel came back to the position it already had.
        if (wheelSelectedListener != null) wheelSelectedListener.onWheelSelected(this, selectedPosition);
    }

    private void setScrollState(int state) {
        if (scrollState == state) return;
        scrollState = state;
        if (scrollStateListener != null) scrollStateListener.onPickerScrollStateChanged(state);
    }

    private void playSoundOnChange() {
        // A tick plays each time the rounded middle row changes, whether by drag or by animation.
        int position = Math.round(scrollOffset / itemHeight());
        if (position == lastSoundPosition) return;
        lastSoundPosition = position;
        // Plays only when enabled and a sound is loaded.
        if (soundEffect && soundPool != null && soundId != 0) soundPool.play(soundId, 1f, 1f, 0, 0, 1f);
    }

    private void loadSound() {
        if (soundEffectResource == 0) return;
        // One stream, so at most one tick plays at a time.
        soundPool = new SoundPool.Builder().setMaxStreams(1)
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).build())
                .build();
        soundId = soundPool.load(getContext(), soundEffectResource, 1);
    }

    private void releaseSound() {
        if (soundPool != null) soundPool.release();
        soundPool = null;
        soundId = 0;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (soundPool == null) loadSound();
    }

    @Override
    protected void onDetachedFromWindow() {
        // A detached view keeps no pool; the next attach loads the sound again.
        releaseSound();
        super.onDetachedFromWindow();
    }
}
