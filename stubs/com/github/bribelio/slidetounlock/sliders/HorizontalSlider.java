// Stand-in for com.github.bribelio.slidetounlock.sliders.HorizontalSlider of a slide-to-unlock
// widget that is not served on Maven Central. Own code: moves the SlideLayout's handle
// sideways, within the layout's padding box.
package com.github.bribelio.slidetounlock.sliders;

import android.view.View;
import android.view.ViewGroup;

public class HorizontalSlider {

    /** The part of a drag (dx, dy) that moves the handle. */
    public float getDistance(float dx, float dy) {
        return dx;
    }

    /** The farthest offset towards the start (zero or negative). */
    public float getMinOffset(ViewGroup parent, View handle) {
        return Math.min(0, parent.getPaddingLeft() - handle.getLeft());
    }

    /** The farthest offset towards the end (zero or positive). */
    public float getMaxOffset(ViewGroup parent, View handle) {
        return Math.max(0, parent.getWidth() - parent.getPaddingRight() - handle.getRight());
    }

    /** Shows the handle at offset from where the layout placed it. */
    public void move(View handle, float offset) {
        handle.setTranslationX(offset);
    }
}
