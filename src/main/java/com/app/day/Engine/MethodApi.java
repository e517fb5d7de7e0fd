/*
 * Sends GET requests through CallManager.getMovimenti with an Authorization header of "Bearer "
 * plus Environment.Token, read at call time, and passes the response text to LiveData holders or a
 * callback. Transaction requests first set Environment.structListMovimenti to null.
 */
package com.app.day.Engine;

import android.app.Activity;

import androidx.lifecycle.MutableLiveData;

import com.app.day.Activity.BaseActivity;

import java.util.HashMap;
import java.util.Map;

public class MethodApi {
    public static void getMovimenti(Map<String, String> par1, Map<String, String> par2, MutableLiveData<String> data, MutableLiveData<String> error) {
    }

    /**
     * Requests the default account's transactions, so AccountPredefinito must be non-null; results
     * reach data or error through setValue, which LiveData allows only on the main thread.
     */
    public static void getMovimenti(Activity activity, MutableLiveData<String> data, MutableLiveData<String> error) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + Environment.Token);
        Environment.structListMovimenti = null;
        CallManager.getMovimenti(activity, new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                data.setValue(result);
            }

            @Override
            public void onError(String result) {
                error.setValue(result);
            }
        }, Engine.getContext(), headers, Environment.API_Movimenti + Environment.AccountPredefinito.getUUID() + "/transactions");

    }


    /**
     * Clears the transaction list only for transaction URLs. With a callback, success arrives as
     * sender, "|" and the body so that one callback can tell requests apart; errors always go to
     * error.
     */
    public static void methodGet(Activity activity, String url, MutableLiveData<String> data, MutableLiveData<String> error, BaseActivity.VolleyCallback VolleyCallback, String sender) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + Environment.Token);
        if (url != null && url.startsWith(Environment.API_Movimenti) && url.endsWith("/transactions")) {
            Environment.structListMovimenti = null;
        }
        CallManager.getMovimenti(activity, new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                if (VolleyCallback == null) {
                    data.setValue(result);
                } else {
                    VolleyCallback.onSuccess(sender+"|"+result);
                }

            }

            @Override
            public void onError(String result) {
                error.setValue(result);
            }
        }, Engine.getContext(), headers, url);

    }
}
