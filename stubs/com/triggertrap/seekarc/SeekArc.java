// Stand-in for com.triggertrap.seekarc.SeekArc, a circular seek bar widget that is not served on
// Maven Central. Own code written from the app's calls: a View that draws a ring with the
// progress arc and a thumb, and maps a touch's angle around the centre to a progress value
// (0 at the top, growing clockwise to max after a full turn).
package com.triggertrap.seekarc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A square ring seek bar: onSizeChanged fits the ring inside the padding and thumb radius, onDraw
 * sweeps the progress arc clockwise from the top, and each touch's angle around the centre is
 * rounded to a value in 0..max that goes through updateProgress to the listener.
 */
public class SeekArc extends View {

    public interface OnSeekArcChangeListener {
        void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser);

        void onStartTrackingTouch(SeekArc seekArc);

        void onStopTrackingTouch(SeekArc seekArc);
    }

    private static final int START_ANGLE = -90; // the top, in Canvas degrees (0 = 3 o'clock)
    private static final int SWEEP_ANGLE = 360;

    private int max = 100;
    private int progress;
    private OnSeekArcChangeListener listener;

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private float thumbRadius;

    public SeekArc(Context context) {
        this(context, null);
    }

    public SeekArc(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Colours, stroke widths and the thumb size are fixed here and nothing is read from attrs,
     * unlike the library's SeekArc, which takes its arc, progress and thumb settings from XML
     * attributes.
     */
    public SeekArc(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(4 * density);
        arcPaint.setColor(Color.LTGRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(4 * density);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(0xFFFF8800);
        thumbPaint.setStyle(Paint.Style.FILL);
        thumbPaint.setColor(0xFFFF8800);
        thumbRadius = 10 * density;
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
        this.listener = listener;
    }

    public int getProgress() {
        return progress;
    }

    /** Sets the progress (clamped to 0..max) and tells the listener, with fromUser false. */
    public void setProgress(int progress) {
        updateProgress(progress, false);
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
        if (progress > max) {
            updateProgress(max, false);
        } else {
            invalidate();
        }
    }

    private void updateProgress(int value, boolean fromUser) {
        value = Math.max(0, Math.min(max, value));
        progress = value;
        if (listener != null) {
            listener.onProgressChanged(this, value, fromUser);
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int size = Math.min(width, height);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float inset = thumbRadius;
        arcRect.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                w - getPaddingRight() - inset, h - getPaddingBottom() - inset);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawArc(arcRect, START_ANGLE, SWEEP_ANGLE, false, arcPaint);
        float sweep = max > 0 ? SWEEP_ANGLE * (float) progress / max : 0;
        canvas.drawArc(arcRect, START_ANGLE, sweep, false, progressPaint);
        double angle = Math.toRadians(START_ANGLE + sweep);
        float cx = arcRect.centerX() + (float) (arcRect.width() / 2 * Math.cos(angle));
        float cy = arcRect.centerY() + (float) (arcRect.height() / 2 * Math.sin(angle));
        canvas.drawCircle(cx, cy, thumbRadius, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                updateOnTouch(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                updateOnTouch(event);
                return true;
            case MotionEvent.ACTION_UP:
                updateOnTouch(event);
                // fall through
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
            default:
                return true;
        }
    }

    private void updateOnTouch(MotionEvent event) {
        float dx = event.getX() - getWidth() / 2f;
        float dy = event.getY() - getHeight() / 2f;
        // Degrees clockwise from the top, 0..360.
        double angle = Math.toDegrees(Math.atan2(dx, -dy));
        if (angle < 0) {
            angle += 360;
        }
        int value = (int) Math.round(angle / SWEEP_ANGLE * max);
        if (value != progress) {
            updateProgress(value, true);
        }
    }
}
