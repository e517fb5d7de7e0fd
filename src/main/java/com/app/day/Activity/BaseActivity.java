package com.app.day.Activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Holds the callback that CallManager, MethodApi and Alert report through.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * One outcome per request: onSuccess with the response text, or onError with a message that
     * may be empty. Alert.PopUpCallBack uses it as a two-button callback (positive / negative).
     */
    public interface VolleyCallback {
        void onSuccess(String result);

        void onError(String result);
    }
}
