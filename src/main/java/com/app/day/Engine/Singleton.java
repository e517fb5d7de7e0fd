package com.app.day.Engine;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one Volley RequestQueue that every CallManager request goes through. The queue is
 * built on the application context, so it outlives the activity that first asked for it.
 */
public class Singleton {

    private static Singleton mInstance;
    private final Context mCtx;
    private RequestQueue mRequestQueue;

    private Singleton(Context context) {
        mCtx = context.getApplicationContext();
        mRequestQueue = getRequestQueue();
    }

    public static synchronized Singleton getInstance(Context context) {
        // A new Application (a fresh process) gets its own queue.
        if (mInstance == null || mInstance.mCtx != context.getApplicationContext()) {
            if (mInstance != null)
                mInstance.getRequestQueue().stop();
            mInstance = new Singleton(context);
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mCtx);
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }
}
