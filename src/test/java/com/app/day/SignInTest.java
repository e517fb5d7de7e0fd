package com.app.day;

import static org.junit.Assert.assertTrue;

import com.app.day.Activity.ActivityMain;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Before
    public void backend() {
        AppDriver.startBackend();
    }

    @Test
    public void signInReachesTheHomeOfTheDefaultAccount() {
        ActivityMain main = AppDriver.home("mario.rossi@example.com");
        assertTrue(AppDriver.texts(main).contains("Acme Servizi S.p.A."));
    }
}
