// Stand-in for com.github.bribelio.slidetounlock.SlideLayout of a slide-to-unlock widget that is
// not served on Maven Central. Own code written from the app's calls: a FrameLayout whose last
// child is the handle. The user drags the handle (with the slider's gesture) from where the layout
// placed it towards either edge. Let go, the listeners get onSlideDone: with isReversed true when
// it was taken all the way (within TOLERANCE) to the edge, where it then stays until reset();
// with false when it was let go short, and it goes back to its start.
package com.github.bribelio.slidetounlock;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.github.bribelio.slidetounlock.renderers.ScaleRenderer;
import com.github.bribelio.slidetounlock.sliders.HorizontalSlider;

import java.util.ArrayList;
import java.util.List;

public class SlideLayout extends FrameLayout {

    // How close to the edge, as a part of the way, the handle must be let go to count as done.
    private static final float TOLERANCE = 0.05f;

    private HorizontalSlider slider = new HorizontalSlider();
    private ScaleRenderer renderer;
    private final List<ISlideListener> listeners = new ArrayList<>();

    private View handle;
    private float downX;
    private float downY;
    private float offset;
    private boolean done;

    public SlideLayout(Context context) {
        super(context);
    }

    public SlideLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlideLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setRenderer(ScaleRenderer renderer) {
        this.renderer = renderer;
    }

    public void setSlider(HorizontalSlider slider) {
        this.slider = slider;
    }

    public void addSlideListener(ISlideListener listener) {
        listeners.add(listener);
    }

    /** Puts the handle back where the layout placed it, so it can be slid again. */
    public void reset() {
        done = false;
        handle = null;
        moveTo(0);
    }

    private View getHandle() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    private boolean isOnHandle(View view, MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        return x >= view.getLeft() + view.getTranslationX() && x < view.getRight() + view.getTranslationX()
                && y >= view.getTop() + view.getTranslationY() && y < view.getBottom() + view.getTranslationY();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return event.getActionMasked() == MotionEvent.ACTION_DOWN && startDrag(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return startDrag(event);
            case MotionEvent.ACTION_MOVE:
                if (handle == null) return false;
                moveTo(clamp(slider.getDistance(event.getX() - downX, event.getY() - downY)));
                return true;
            case MotionEvent.ACTION_UP:
                if (handle == null) return false;
                moveTo(clamp(slider.getDistance(event.getX() - downX, event.getY() - downY)));
                finishDrag();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (handle == null) return false;
                moveTo(0);
                handle = null;
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default:
                return handle != null;
        }
    }

    private boolean startDrag(MotionEvent event) {
        View view = getHandle();
        if (!isEnabled() || done || view == null || !isOnHandle(view, event)) {
            return false;
        }
        handle = view;
        downX = event.getX();
        downY = event.getY();
        getParent().requestDisallowInterceptTouchEvent(true);
        return true;
    }

    private float clamp(float distance) {
        float min = slider.getMinOffset(this, handle);
        float max = slider.getMaxOffset(this, handle);
        return Math.max(min, Math.min(max, distance));
    }

    private void finishDrag() {
        float min = slider.getMinOffset(this, handle);
        float max = slider.getMaxOffset(this, handle);
        getParent().requestDisallowInterceptTouchEvent(false);
        float limit = offset < 0 ? min : max;
        boolean reversed = limit != 0 && offset / limit >= 1f - TOLERANCE;
        moveTo(reversed ? limit : 0);
        done = reversed;
        handle = null;
        for (ISlideListener listener : new ArrayList<>(listeners)) {
            listener.onSlideDone(this, reversed);
        }
    }

    private void moveTo(float value) {
        offset = value;
        View view = handle != null ? handle : getHandle();
        if (view == null) return;
        slider.move(view, value);
        if (renderer != null) {
            float min = slider.getMinOffset(this, view);
            float max = slider.getMaxOffset(this, view);
            float limit = value < 0 ? min : max;
            renderer.render(this, view, limit == 0 ? 0 : value / limit);
        }
    }
}
