// Stand-in for com.github.bribelio.slidetounlock.renderers.ScaleRenderer of a slide-to-unlock
// widget that is not served on Maven Central. Own code: while the handle is slid, the layout's
// other children (the track's label and decoration) shrink and fade with the slide.
package com.github.bribelio.slidetounlock.renderers;

import android.view.View;
import android.view.ViewGroup;

public class ScaleRenderer {

    /** fraction: how far the handle has gone towards the side it is slid to, 0..1. */
    public void render(ViewGroup layout, View handle, float fraction) {
        float scale = 1f - fraction;
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child != handle) {
                child.setScaleX(scale);
                child.setScaleY(scale);
                child.setAlpha(scale);
            }
        }
    }
}
