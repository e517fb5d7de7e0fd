/*
 * Shrinks a TextView's text until it fits the view's padded bounds, after applying the Roboto
 * regular typeface from Engine. Each resize goes through adjustTextSize. It measures the space
 * left inside the compound padding and binary-searches whole pixel sizes from the minimum up to
 * the last requested size. For each size it asks the size tester whether the text fits. Sizes
 * found are cached per text hash, and the cache is cleared when size, lines or dimensions change.
 * No resizing happens until onSizeChanged has run once.
 */
package com.app.day.Fonts;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.widget.TextView;

import com.app.day.Engine.Engine;

public class RobotoReg_Auto extends TextView {

    private RectF mTextRect = new RectF();
    /**
     * Returns -1 when the text at the given pixel size fits inside availableSPace and 1 when it
     * does not; binarySearch reads a negative result as "try larger". It writes into the shared
     * mPaint and mTextRect.
     */
    private final RobotoReg_Auto.SizeTester mSizeTester = new SizeTester() {
        @Override
        public int onTestSize(int textSize, RectF availableSPace) {
            mPaint.setTextSize(textSize);
            String text = RobotoReg_Auto.this.getText().toString();
            // Goes through the overridden getMaxLines, so it sees mMaxLines. A single line is
            // measured as one font spacing tall and as wide as the whole string, without wrapping.
            boolean singleLine = getMaxLines() == 1;

            if (singleLine) {
                mTextRect.bottom = mPaint.getFontSpacing();
                mTextRect.right = mPaint.measureText(text);
            } else {
                // Wraps at mWidthLimit, which adjustTextSize sets before the search starts; more
                // lines than allowed fails the size at once.
                StaticLayout layout = new StaticLayout(text, mPaint, mWidthLimit, Layout.Alignment.ALIGN_NORMAL, mSpacingMult, mSpacingAdd, true);
                if (getMaxLines() != NO_LINE_LIMIT && layout.getLineCount() > getMaxLines())
                    return 1;
                mTextRect.bottom = layout.getHeight();

                // The rect width is the widest wrapped line, not mWidthLimit, so short text passes
                // the width check easily.
                int maxWidth = -1;
                for (int i = 0; i < layout.getLineCount(); i++)
                    if (maxWidth < layout.getLineWidth(i))
                        maxWidth = (int) layout.getLineWidth(i);
                mTextRect.right = maxWidth;
            }

            // Moves the rect to the origin so contains() compares only width and height with the
            // space rect, whose left and top stay 0.
            mTextRect.offsetTo(0, 0);
            if (availableSPace.contains(mTextRect)) return -1;
            else return 1;
        }
    };
    /**
     * Upper bound of the search in pixels, taken from the view's text size at creation and from
     * the setTextSize overrides.
     */
    private float mMaxTextSize;
    /**
     * Lower bound of the search in pixels; adjustTextSize truncates it to int.
     */
    private float mMinTextSize = 20;

    private RectF mAvailableSpaceRect;
    private TextPaint mPaint;

    private float mSpacingMult = 1.0f;
    private float mSpacingAdd = 0.0f;

    /**
     * -1 (NO_LINE_LIMIT) means wrapped lines are not capped.
     */
    private int mMaxLines;

    private int mWidthLimit;

    private static final int NO_LINE_LIMIT = -1;
    private boolean mEnableSizeCache = true;
    /**
     * Set by onSizeChanged; until then the measured size is not known and adjustTextSize does
     * nothing.
     */
    private boolean mInitializedDimens;

    private SparseIntArray mTextCachedSizes;

    public RobotoReg_Auto(Context context) {
        super(context);
        initialize();
    }

    public RobotoReg_Auto(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public RobotoReg_Auto(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    private void initialize() {

        Typeface myFont =
                Engine.getFont_RobotoRegular();

        this.setTypeface(myFont);

        // The copy is taken after setTypeface, so measurements use the Roboto face.
        mPaint = new TextPaint(getPaint());
        mMaxTextSize = getTextSize();
        // The field initializers run after the super constructor has read the layout's spacing.
        mSpacingMult = getLineSpacingMultiplier();
        mSpacingAdd = getLineSpacingExtra();

        mAvailableSpaceRect = new RectF();
        mTextCachedSizes = new SparseIntArray();

        // mMaxLines has no initializer, so a value set by setMaxLines or setLines during the super
        // constructor survives; 0 means none was set and becomes no limit.
        if (mMaxLines == 0)
            mMaxLines = NO_LINE_LIMIT;
    }

    @Override
    public void setTextSize(float size) {
        // Stores size as a pixel bound with no unit conversion, unlike the two-argument overload
        // below.
        mMaxTextSize = size;
        mTextCachedSizes.clear();
        adjustTextSize();
    }

    @Override
    public void setMaxLines(int maxlines) {
        super.setMaxLines(maxlines);
        mMaxLines = maxlines;
        // The cache is created in initialize(), which runs after the super constructor, so a
        // setter called during construction finds it null.
        if (mTextCachedSizes != null)
            mTextCachedSizes.clear();
        adjustTextSize();
    }

    @Override
    public int getMaxLines() {
        // Returns the value the setters here keep, with -1 for no limit, which onTestSize compares
        // with NO_LINE_LIMIT.
        return mMaxLines;
    }

    @Override
    public void setSingleLine() {
        super.setSingleLine();
        mMaxLines = 1;
        if (mTextCachedSizes != null)
            mTextCachedSizes.clear();
        adjustTextSize();
    }

    @Override
    public void setSingleLine(boolean singleLine) {
        super.setSingleLine(singleLine);
        if (singleLine)
            mMaxLines = 1;
        else
            mMaxLines = NO_LINE_LIMIT;
        if (mTextCachedSizes != null)
            mTextCachedSizes.clear();
        adjustTextSize();
    }

    @Override
    public void setLines(int lines) {
        super.setLines(lines);
        mMaxLines = lines;
        if (mTextCachedSizes != null)
            mTextCachedSizes.clear();
        adjustTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        Context c = getContext();
        Resources r;
        if (c == null)
            r = Resources.getSystem();
        else
            r = c.getResources();
        // Converts through the display metrics; for example 16 sp at a scaled density of 2 gives a
        // 32 px upper bound.
        mMaxTextSize = TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
        mTextCachedSizes.clear();
        adjustTextSize();
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        // Only stores the values for the next StaticLayout; it does not trigger a resize.
        super.setLineSpacing(add, mult);
        mSpacingMult = mult;
        mSpacingAdd = add;
    }

    public void setMinTextSize(float minTextSize) {
        mMinTextSize = minTextSize;
        adjustTextSize();
    }

    private void adjustTextSize() {
        if (!mInitializedDimens)
            return;

        int startSize = (int) mMinTextSize;
        // Compound padding includes any compound drawables, so the text must fit in the area left
        // beside them.
        int heightLimit = getMeasuredHeight() - getCompoundPaddingBottom() - getCompoundPaddingTop();
        mWidthLimit = getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        mAvailableSpaceRect.right = mWidthLimit;
        mAvailableSpaceRect.bottom = heightLimit;
        // Calls the superclass setter in pixels so the overrides here, which would overwrite
        // mMaxTextSize and clear the cache, are bypassed.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, efficientTextSizeSearch(startSize, (int) mMaxTextSize, mSizeTester, mAvailableSpaceRect));
    }

    public void enableSizeCache(boolean enable) {
        mEnableSizeCache = enable;
        mTextCachedSizes.clear();
        adjustTextSize();
    }

    private int efficientTextSizeSearch(int start, int end, RobotoReg_Auto.SizeTester sizeTester, RectF availableSpace) {
        if (!mEnableSizeCache)
            return binarySearch(start, end, sizeTester, availableSpace);

        String text = getText().toString();
        // Cache key is the text's hash code, so only texts with equal hash codes reuse one size.
        int key = text.hashCode();
        // SparseIntArray.get returns 0 for a missing key, so 0 marks a miss.
        int size = mTextCachedSizes.get(key);
        if (size != 0)
            return size;
        size = binarySearch(start, end, sizeTester, availableSpace);
        mTextCachedSizes.put(key, size);
        return size;
    }

    private static int binarySearch(int start, int end, RobotoReg_Auto.SizeTester sizeTester, RectF availableSpace) {
        int lastBest = start;
        int lo = start;
        int hi = end;
        int mid = 0;
        while (lo <= hi) {
            // + binds tighter than >>>, so this is (lo + hi) >>> 1; the unsigned shift keeps the
            // halving non-negative even if the sum overflows int.
            mid = lo + hi >>> 1;
            int midValCmp = sizeTester.onTestSize(mid, availableSpace);
            if (midValCmp < 0) {
                // Records lo before it moves, not mid: for 20 to 40 with 30 fitting, lastBest
                // becomes 20 and lo becomes 31.
                lastBest = lo;
                lo = mid + 1;
            } else if (midValCmp > 0) {
                hi = mid - 1;
                // After a size that is too large, the best known size becomes one below it, but
                // never below start. For start 20 and end 40, the first size tried is 30.
                lastBest = Math.max(hi, start);
            } else {
                return mid;
            }
        }
        // Reached whenever the loop ends without an exact match.
        return lastBest;
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start,
                                 final int before, final int after) {
        super.onTextChanged(text, start, before, after);
        // The cache key changes with the text, so no clearing is needed here.
        adjustTextSize();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Marks the bounds as known and drops cached sizes, which were found for the old bounds.
        mInitializedDimens = true;
        mTextCachedSizes.clear();
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh)
            adjustTextSize();
    }

    /**
     * Contract for onTestSize: negative when the size fits, positive when it is too large, zero
     * for an exact match.
     */
    private interface SizeTester {
        int onTestSize(int suggestedSize, RectF availableSpace);
    }
}
