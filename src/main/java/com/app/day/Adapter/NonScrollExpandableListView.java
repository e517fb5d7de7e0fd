/*
 * An ExpandableListView that measures itself to the full height of all its rows instead of
 * scrolling. This lets it sit inside a scrolling parent and show every group and child.
 */
package com.app.day.Adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

public class NonScrollExpandableListView extends ExpandableListView {

    public NonScrollExpandableListView(Context context) {
        super(context);
    }

    public NonScrollExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonScrollExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Imposta un altezza infinita per consentire all'ExpandableListView di ridimensionarsi automaticamente
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // The top two bits of a MeasureSpec hold the mode, so Integer.MAX_VALUE is shifted right
        // by two to give the largest size that fits. AT_MOST lets the list measure every row.
        super.onMeasure(widthMeasureSpec, expandSpec);

        // Imposta l'altezza dell'ExpandableListView per mostrare tutti gli elementi
        ViewGroup.LayoutParams params = getLayoutParams();
        // Stores the measured full height in the layout params, so later layouts keep the list at
        // its full size.
        params.height = getMeasuredHeight();
    }
}
