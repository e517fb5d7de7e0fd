/*
 * Initialises the shared Engine with the application at process start and enables AppCompat vector
 * drawables from resources.
 */
package com.app.day;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;

import com.app.day.Engine.Engine;

public class DayApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Engine.StartApplication(this);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
}
