package com.app.day;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.app.day.Activity.ActivityMain;
import com.app.day.Activity.Activity_Login;
import com.app.day.Fragment.Account.Fragment_Account;
import com.pushwoosh.Pushwoosh;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import net.openid.appauth.AuthorizationManagementActivity;

import standin.StandInServer;

/**
 * Runs the app in its host as the device would: the backend stand-in on this machine, the launcher
 * activity from the manifest, and every activity the app starts after it. Volley and AppAuth answer
 * on their own threads and post to the main looper, so waiting means running the main looper.
 */
public final class AppDriver {

    private static final long TIMEOUT_MS = 30000;

    private AppDriver() {
    }

    /** Starts (or resets) the backend and identity stand-in and the push stand-in; the device gets a browser. */
    public static void startBackend() {
        StandInServer.start();
        StandInServer.reset();
        Pushwoosh.reset();
        installBrowser();
    }

    /** Launches the manifest's launcher activity and follows the start until it leaves the splash. */
    public static Activity startApp() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull("the manifest has no launcher activity", launch);
        Activity splash = launch(launch);
        return next(splash);
    }

    /**
     * Signs in from the login screen as a person would: "Accedi" starts AppAuth's request, this
     * driver plays the browser (it hands the user's name and password to the identity stand-in's
     * authorize page and takes its redirect), and the redirect goes back through AppAuth to the app.
     * Returns the next activity the app shows (ActivityMain once the code is exchanged).
     */
    public static Activity signIn(Activity login, String user, String password) {
        login.findViewById(R.id.bt_login).performClick();
        idle();
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("AppAuth was not started", start);
        ActivityController<AuthorizationManagementActivity> management =
                Robolectric.buildActivity(AuthorizationManagementActivity.class, start).setup();
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no authorization request was sent to the browser", browser);
        String redirect = authorize(browser.getData(), user, password);
        management.pause();
        management.newIntent(AuthorizationManagementActivity.createResponseHandlingIntent(
                RuntimeEnvironment.getApplication(), Uri.parse(redirect)));
        management.resume();
        return next(login);
    }

    /** Signs the user in from the login screen and waits for the home screen of the default account. */
    public static ActivityMain home(String user) {
        Activity login = launch(new Intent(RuntimeEnvironment.getApplication(), Activity_Login.class));
        ActivityMain main = (ActivityMain) signIn(login, user, "Password1");
        waitFor("the home screen", () -> current(main) instanceof Fragment_Account && current(main).isResumed());
        return main;
    }

    /** The fragment shown in the activity's content frame. */
    public static Fragment current(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frameContent);
    }

    /** The first view on screen whose text is the given one, for a person to tap. */
    public static TextView withText(Activity activity, String text) {
        List<TextView> found = new ArrayList<>();
        find(activity.getWindow().getDecorView(), text, found);
        assertNotNull("no \"" + text + "\" on screen: " + texts(activity), found.isEmpty() ? null : found.get(0));
        return found.get(0);
    }

    private static void find(View view, String text, List<TextView> found) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
    }

    /** The identity stand-in's login page: the user's name and password, answered by a redirect. */
    private static String authorize(Uri request, String user, String password) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.toString()
                    + "&username=" + URLEncoder.encode(user, "UTF-8")
                    + "&password=" + URLEncoder.encode(password, "UTF-8")).openConnection();
            connection.setInstanceFollowRedirects(false);
            int status = connection.getResponseCode();
            if (status != 302) {
                // a refused login stays on the identity service's page: the app gets no answer
                return null;
            }
            return connection.getHeaderField("Location");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** A browser for AppAuth to hand the request to (the device's browser is not part of the app). */
    private static void installBrowser() {
        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.example.browser";
        browser.signatures = new Signature[] {new Signature("0123")};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(browser);
        ComponentName activity = new ComponentName(browser.packageName, browser.packageName + ".Browser");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        try {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(activity, filter);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Creates, starts and resumes the activity that the intent names. */
    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the app starts another activity from {@code from}, then launches it. */
    public static Activity next(Activity from) {
        waitFor("an activity started by " + from.getClass().getSimpleName(),
                () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return launch(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Runs the main looper, advancing its clock, until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts that a person sees on the activity's screen, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.add(text.toString().trim().replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
