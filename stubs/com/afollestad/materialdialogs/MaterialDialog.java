// Stand-in for com.afollestad.materialdialogs.MaterialDialog of material-dialogs. The served
// 0.9.6.0 needs Android support libraries that are not served on Maven Central. Own code written
// from the app's calls: a Builder over androidx.appcompat's AlertDialog with the members the app
// uses (title, content, buttons with their callbacks and colours, custom view, text input).
package com.afollestad.materialdialogs;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

/**
 * Unlike the library, whose MaterialDialog draws its own layout, this stub is an androidx
 * AlertDialog. It only ever adds a positive and a negative button, so DialogAction.NEUTRAL never
 * reaches onButton or a callback.
 */
public class MaterialDialog extends AlertDialog {

    public interface SingleButtonCallback {
        void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which);
    }

    public interface InputCallback {
        void onInput(@NonNull MaterialDialog dialog, CharSequence input);
    }

    private final Builder builder;
    private View customView;
    private EditText inputView;

    protected MaterialDialog(Builder builder) {
        super(builder.context);
        this.builder = builder;
        if (builder.title != null) {
            setTitle(builder.title);
        }
        if (builder.content != null) {
            setMessage(builder.content);
        }
        setCancelable(builder.cancelable);
        if (builder.customViewRes != 0) {
            customView = LayoutInflater.from(builder.context).inflate(builder.customViewRes, null, false);
            if (builder.wrapInScrollView) {
                ScrollView scrollView = new ScrollView(builder.context);
                scrollView.addView(customView);
                setView(scrollView);
            } else {
                setView(customView);
            }
        } else if (builder.inputCallback != null) {
            inputView = new EditText(builder.context);
            inputView.setSingleLine(true);
            inputView.setHint(builder.inputHint);
            if (builder.inputPrefill != null) {
                inputView.setText(builder.inputPrefill);
            }
            setView(inputView);
        }
        CharSequence positiveText = builder.positiveText;
        if (positiveText == null && builder.inputCallback != null) {
            positiveText = builder.context.getText(android.R.string.ok);
        }
        if (positiveText != null) {
            setButton(BUTTON_POSITIVE, positiveText, (d, w) -> onButton(DialogAction.POSITIVE));
        }
        if (builder.negativeText != null) {
            setButton(BUTTON_NEGATIVE, builder.negativeText, (d, w) -> onButton(DialogAction.NEGATIVE));
        }
    }

    // AlertDialog dismisses the dialog itself after a button's listener has run.
    private void onButton(DialogAction which) {
        if (which == DialogAction.POSITIVE) {
            if (builder.inputCallback != null && inputView != null) {
                builder.inputCallback.onInput(this, inputView.getText());
            }
            if (builder.onPositive != null) {
                builder.onPositive.onClick(this, which);
            }
        } else if (which == DialogAction.NEGATIVE && builder.onNegative != null) {
            builder.onNegative.onClick(this, which);
        }
    }

    @Override
    public void show() {
        super.show();
        // The buttons and the message view exist once the dialog has been created by show().
        if (builder.positiveColor != null && getButton(BUTTON_POSITIVE) != null) {
            getButton(BUTTON_POSITIVE).setTextColor(builder.positiveColor);
        }
        if (builder.negativeColor != null && getButton(BUTTON_NEGATIVE) != null) {
            getButton(BUTTON_NEGATIVE).setTextColor(builder.negativeColor);
        }
        TextView message = findViewById(android.R.id.message);
        if (builder.contentColor != null && message != null) {
            message.setTextColor(builder.contentColor);
        }
        if (inputView != null && !builder.allowEmptyInput) {
            final Button positive = getButton(BUTTON_POSITIVE);
            positive.setEnabled(inputView.length() > 0);
            inputView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    positive.setEnabled(s.length() > 0);
                }
            });
        }
    }

    /** The view given to Builder.customView, or null. */
    public View getCustomView() {
        return customView;
    }

    /** The text field of an input dialog, or null. */
    public EditText getInputEditText() {
        return inputView;
    }

    public static class Builder {

        protected final Context context;
        CharSequence title;
        CharSequence content;
        CharSequence positiveText;
        CharSequence negativeText;
        Integer positiveColor;
        Integer negativeColor;
        Integer contentColor;
        SingleButtonCallback onPositive;
        SingleButtonCallback onNegative;
        boolean cancelable = true;
        @LayoutRes int customViewRes;
        boolean wrapInScrollView;
        CharSequence inputHint;
        CharSequence inputPrefill;
        boolean allowEmptyInput;
        InputCallback inputCallback;

        public Builder(@NonNull Context context) {
            this.context = context;
        }

        public Builder title(@NonNull CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder content(@NonNull CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder contentColor(int color) {
            this.contentColor = color;
            return this;
        }

        public Builder positiveText(@NonNull CharSequence text) {
            this.positiveText = text;
            return this;
        }

        public Builder positiveColor(int color) {
            this.positiveColor = color;
            return this;
        }

        public Builder negativeText(@NonNull CharSequence text) {
            this.negativeText = text;
            return this;
        }

        public Builder negativeColor(int color) {
            this.negativeColor = color;
            return this;
        }

        public Builder onPositive(@NonNull SingleButtonCallback callback) {
            this.onPositive = callback;
            return this;
        }

        public Builder onNegative(@NonNull SingleButtonCallback callback) {
            this.onNegative = callback;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /** The dialog's body is inflated from layoutRes (inside a ScrollView when wrapInScrollView). */
        public Builder customView(@LayoutRes int layoutRes, boolean wrapInScrollView) {
            this.customViewRes = layoutRes;
            this.wrapInScrollView = wrapInScrollView;
            return this;
        }

        /**
         * A text field under the content. The positive button (its text defaults to OK) hands the
         * text to callback; with allowEmptyInput false it is disabled while the field is empty.
         */
        public Builder input(CharSequence hint, CharSequence prefill, boolean allowEmptyInput,
                             @NonNull InputCallback callback) {
            this.inputHint = hint;
            this.inputPrefill = prefill;
            this.allowEmptyInput = allowEmptyInput;
            this.inputCallback = callback;
            return this;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }

        public MaterialDialog show() {
            MaterialDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
}
