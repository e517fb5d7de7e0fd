/*
 * A TextView that shows its text cut to trimLength characters, followed by an orange "Scopri di
 * più" suffix, and that switches between the cut and full text on each tap. The public setText
 * override stores the full text and rebuilds the cut version. The private setText then passes
 * whichever form the trim flag selects to the superclass, so every text change goes through both
 * steps.
 */
package com.app.day.Adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.app.day.R;

public class ExpandableTextView extends TextView {

    private static final int DEFAULT_TRIM_LENGTH = 90;
    /**
     * Appended after the cut text. The leading spaces separate it from the last kept character.
     */
    private static final String ELLIPSIS = "   Scopri di più";

    private CharSequence originalText;
    private CharSequence trimmedText;
    private BufferType bufferType;
    private boolean trim = true;
    /**
     * Read from the trimLength styleable attribute, defaulting to 90.
     */
    private int trimLength;

    public ExpandableTextView(Context context) {
        this(context, null);
    }

    public ExpandableTextView(final Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ExpandableTextView);

        this.trimLength = a.getInt(R.styleable.ExpandableTextView_trimLength, DEFAULT_TRIM_LENGTH);
        a.recycle();
        // Rebuilds the cut form now that trimLength holds the attribute value.
        trimmedText = getTrimmedText(originalText);
        setText();

        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips between the cut and full text and redisplays it.
                trim = !trim;
                setText();
                requestFocusFromTouch();
            }
        });
    }

    private void setText() {
        super.setText(getDisplayableText(), bufferType);
    }

    private CharSequence getDisplayableText() {
        return trim ? trimmedText : originalText;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        originalText = text;
        trimmedText = getTrimmedText(text);
        bufferType = type;
        setText();
    }

    // trims the text to the specified length
    private CharSequence getTrimmedText(CharSequence text) {
        // This method reads the originalText field, not its argument, so callers must assign
        // originalText before calling it.
        ForegroundColorSpan redForegroundColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.color_arancio));

        if (originalText != null && originalText.length() > trimLength) {
            SpannableStringBuilder str = new SpannableStringBuilder(ELLIPSIS);
            str.setSpan(redForegroundColorSpan, 0, str.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            // Keeps indexes 0 to trimLength inclusive: with trimLength 90, a 120-character text
            // keeps 91 characters and then gets the suffix. Text of 90 characters or fewer is
            // returned unchanged.
            return new SpannableStringBuilder(originalText, 0, trimLength + 1).append(str);
        } else {
            return originalText;
        }



    }

    public CharSequence getOriginalText() {
        return originalText;
    }

    /**
     * Changing the length immediately rebuilds and redisplays the cut text.
     */
    public void setTrimLength(int trimLength) {
        this.trimLength = trimLength;
        trimmedText = getTrimmedText(originalText);
        setText();
    }


    public int getTrimLength() {
        return trimLength;
    }
}
