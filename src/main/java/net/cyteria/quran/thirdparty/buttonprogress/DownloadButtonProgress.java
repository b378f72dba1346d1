/*
 * Draws a round progress button entirely in onDraw from a few fields. state picks the glyph,
 * currentProgress sets the sweep of the determinate arc, paused swaps the stop square for a play
 * triangle, and spinAngle moves on each frame while indeterminate. Every public setter changes a
 * field and then calls invalidate, so the next frame shows the change. setState also clears
 * paused, so a pause lasts only until the next state change.
 */
package net.cyteria.quran.thirdparty.buttonprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A round button with four states: idle shows a download arrow, indeterminate a turning arc,
 * determinate an arc for the current progress (0 to 100) around a stop square, or a play
 * triangle while paused, and finish a check mark.
 */
public class DownloadButtonProgress extends View {
    private static final int STATE_IDLE = 0;
    private static final int STATE_INDETERMINATE = 1;
    private static final int STATE_DETERMINATE = 2;
    private static final int STATE_FINISH = 3;

    private int state = STATE_IDLE;
    private int currentProgress = 0;
    private boolean paused = false;
    private float spinAngle = 0f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private final Path path = new Path();
    private final int color;

    public DownloadButtonProgress(Context context) {
        this(context, null);
    }

    public DownloadButtonProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedValue value = new TypedValue();
        // With resolveRefs true, resolveAttribute returns false when the theme has no colorAccent,
        // and the ring then falls back to dark gray.
        color = context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true) ? value.data : Color.DKGRAY;
        // Round caps give the arrow, arc ends and check mark rounded tips; nothing else in the
        // view changes the cap.
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Makes the view take taps and report them to any click listener set on it.
        setClickable(true);
    }

    public void setIdle() {
        setState(STATE_IDLE);
    }

    public void setIndeterminate() {
        setState(STATE_INDETERMINATE);
    }

    public void setDeterminate() {
        setState(STATE_DETERMINATE);
    }

    public void setFinish() {
        setState(STATE_FINISH);
    }

    /** Starts a determinate run from 0. */
    public void startProgress() {
        // Resetting before the state change means the first determinate frame draws an empty arc,
        // not the last run's sweep.
        currentProgress = 0;
        setDeterminate();
    }

    /** Shows a play triangle in place of the stop square until the next state change. */
    public void pause() {
        paused = true;
        invalidate();
    }

    public int getCurrentProgress() {
        return currentProgress;
    }

    public void setCurrentProgress(int progress) {
        // Clamps to 0..100 so the sweep at onDraw stays within 0..360 degrees; for example 150
        // becomes 100 and -5 becomes 0.
        currentProgress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    private void setState(int newState) {
        state = newState;
        paused = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A 2 dp stroke in pixels; at density 3 this is 6 px.
        float stroke = 2f * getResources().getDisplayMetrics().density;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Insets by the full stroke so the ring, which is drawn centred on the circle, stays
        // inside the view; a 48x60 px view at density 2 gets stroke 4 and radius 20.
        float radius = Math.min(getWidth(), getHeight()) / 2f - stroke;
        // Skips drawing while the view is unmeasured (width 0) or too small to hold a ring.
        if (radius <= 0) return;
        // Every glyph is laid out in fractions of icon, which is 40% of the radius, so the glyphs
        // scale with the view.
        float icon = radius * 0.4f;
        arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(color);
        paint.setAlpha(60);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setAlpha(255);

        switch (state) {
            case STATE_IDLE:
                // The idle arrow is a vertical shaft from cy - icon to cy + icon, with a chevron
                // whose tip meets the shaft's bottom end.
                canvas.drawLine(cx, cy - icon, cx, cy + icon, paint);
                path.reset();
                path.moveTo(cx - icon * 0.6f, cy + icon * 0.4f);
                path.lineTo(cx, cy + icon);
                path.lineTo(cx + icon * 0.6f, cy + icon * 0.4f);
                canvas.drawPath(path, paint);
                break;
            case STATE_INDETERMINATE:
                // Draws a 90-degree arc from spinAngle; each frame adds 8 degrees modulo 360 and
                // asks for another frame, so the spin lasts as long as this state is drawn.
                canvas.drawArc(arcBounds, spinAngle, 90f, false, paint);
                spinAngle = (spinAngle + 8f) % 360f;
                postInvalidateOnAnimation();
                break;
            case STATE_DETERMINATE:
                // Starts at -90 degrees (12 o'clock) and sweeps clockwise; progress 25 gives 360 *
                // 25 / 100 = 90 degrees.
                canvas.drawArc(arcBounds, -90f, 360f * currentProgress / 100f, false, paint);
                // The icon below is filled; the style goes back to STROKE at the top of the next
                // onDraw.
                paint.setStyle(Paint.Style.FILL);
                if (paused) {
                    path.reset();
                    path.moveTo(cx - icon * 0.5f, cy - icon * 0.7f);
                    path.lineTo(cx + icon * 0.7f, cy);
                    path.lineTo(cx - icon * 0.5f, cy + icon * 0.7f);
                    path.close();
                    canvas.drawPath(path, paint);
                } else {
                    float half = icon * 0.5f;
                    canvas.drawRect(cx - half, cy - half, cx + half, cy + half, paint);
                }
                break;
            case STATE_FINISH:
                // The full-opacity circle covers the faint track, so the finished ring reads as
                // complete before the check mark is drawn over it.
                canvas.drawCircle(cx, cy, radius, paint);
                path.reset();
                path.moveTo(cx - icon * 0.7f, cy);
                path.lineTo(cx - icon * 0.15f, cy + icon * 0.55f);
                path.lineTo(cx + icon * 0.75f, cy - icon * 0.45f);
                canvas.drawPath(path, paint);
                break;
        }
    }
}
