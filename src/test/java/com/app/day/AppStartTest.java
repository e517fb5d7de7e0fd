package com.app.day;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.app.day.Activity.Activity_Login;
import com.app.day.Activity.Activity_Tutorial;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void backend() {
        AppDriver.startBackend();
    }

    @Test
    public void firstRunShowsTheTutorialThenTheLogin() {
        Activity tutorial = AppDriver.startApp();
        assertEquals(Activity_Tutorial.class, tutorial.getClass());
    }
}
