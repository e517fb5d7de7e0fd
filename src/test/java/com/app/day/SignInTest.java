package com.app.day;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.app.day.Activity.ActivityMain;
import com.app.day.Activity.Activity_Login;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Before
    public void backend() {
        AppDriver.startBackend();
    }

    @Test
    public void signInReachesTheHome() {
        Activity login = AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), Activity_Login.class));
        Activity main = AppDriver.signIn(login, "mario.rossi@example.com", "Password1");
        assertEquals(ActivityMain.class, main.getClass());
        AppDriver.waitFor("home", () -> AppDriver.texts(main).size() > 5);
        System.out.println(AppDriver.texts(main));
    }
}
