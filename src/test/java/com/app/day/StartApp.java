package com.app.day;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.app.day.Activity.ActivityMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: runs the app in its host (Robolectric) against the backend stand-in
 * and prints the screen the start reached with the texts on it. Not a test: surefire runs it only
 * when named with -Dtest=StartApp.
 * With -Dstartapp.user=EMAIL (and -Dstartapp.password, default "Password1") the user first signs in
 * once through the app (first start, tutorial, login), so that the app stores the session as it
 * does after a sign-in; then the app is started again from the launcher with that session stored.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        AppDriver.startBackend();
        String user = System.getProperty("startapp.user", "");
        if (!user.isEmpty()) {
            signIn(user, System.getProperty("startapp.password", "Password1"));
        }
        Activity screen = AppDriver.startApp();
        if (screen instanceof ActivityMain) {
            ActivityMain main = (ActivityMain) screen;
            AppDriver.waitFor("the home screen", () -> AppDriver.current(main) != null && AppDriver.current(main).isResumed());
            System.out.println("Screen reached: " + screen.getClass().getSimpleName() + " / "
                    + AppDriver.current(main).getClass().getSimpleName());
        } else {
            System.out.println("Screen reached: " + screen.getClass().getSimpleName());
        }
        for (String text : AppDriver.texts(screen)) {
            System.out.println("  " + text);
        }
    }

    /** First start through the tutorial to the login, sign-in, and the first screen after it. */
    private static void signIn(String user, String password) {
        Activity screen = AppDriver.startApp();
        while (screen.findViewById(R.id.label_accedi) != null && !screen.isFinishing()) {
            screen.findViewById(R.id.label_accedi).performClick();
            AppDriver.idle();
        }
        Activity after = AppDriver.signIn(AppDriver.next(screen), user, password);
        System.out.println("Signed in as " + user + " (" + after.getClass().getSimpleName() + "); starting again");
        // the app stores the session before it shows its first screen (home, or the product choice)
        AppDriver.waitFor("the first screen after sign-in", () -> {
            Fragment shown = after instanceof ActivityMain ? AppDriver.current((ActivityMain) after) : null;
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && !next.getComponent().getClassName().startsWith("net.openid")) {
                    return true;
                }
            }
            return shown != null && shown.isResumed();
        });
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // what the device left pending (permission dialog) is not part of the next start
        }
    }
}
