package com.app.day;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.app.day.Activity.ActivityMain;
import com.app.day.Activity.Activity_GestioniBuoni;
import com.app.day.Activity.Activity_Login;
import com.app.day.Activity.Activity_Tutorial;
import com.app.day.Activity.KeyCloak.AuthStateManager;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.Fragment.Account.Fragment_Account;
import com.pushwoosh.Pushwoosh;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import net.openid.appauth.AuthorizationManagementActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** Start, tutorial, sign-in and sign-out, all from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static final String MARIO = "mario.rossi@example.com";
    private static final String USER_DATA = "GET /users/a0000000-0000-4000-8000-000000000001/user_data";

    @Before
    public void backend() {
        AppDriver.startBackend();
    }

    /** The first start shows the tutorial's four pages, then the login; the next start goes to login. */
    @Test
    public void firstStartShowsTheTutorialThenTheLogin() {
        Activity tutorial = AppDriver.startApp();
        assertEquals(Activity_Tutorial.class, tutorial.getClass());
        assertTrue(AppDriver.texts(tutorial).contains("I tuoi buoni sempre con te"));
        for (int page = 0; page < 3; page++) {
            AppDriver.withText(tutorial, "Avanti").performClick();
            AppDriver.idle();
        }
        assertTrue(AppDriver.texts(tutorial).contains("Converti i tuoi buoni e usali sui siti partner"));
        AppDriver.withText(tutorial, "Accedi").performClick();
        Activity login = AppDriver.next(tutorial);
        assertEquals(Activity_Login.class, login.getClass());
        assertTrue(tutorial.isFinishing());
        assertEquals(Activity_Login.class, restart().getClass());
    }

    /** Sign-in from the first start stores the session encrypted and shows the default account's home. */
    @Test
    public void signInStoresTheSessionAndShowsTheHome() {
        ActivityMain main = signedIn(MARIO);
        assertTrue(AppDriver.texts(main).contains("Acme Servizi S.p.A."));
        String access = AuthStateManager.getInstance(main).getCurrent().getAccessToken();
        String stored = Engine.getPrefMan().getString(Environment.Pref_Token, null);
        assertNotEquals(access, stored);
        assertEquals(access, Engine.DecryptValue(stored));
        assertEquals("a0000000-0000-4000-8000-000000000001", Engine.DecryptValue(Engine.getPrefMan().getString(Environment.Pref_UUid, null)));
        assertTrue(Pushwoosh.getInstance().isRegisteredForPushNotifications());
    }

    /** A wrong password gets the identity service's refusal; the app keeps no session. */
    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        Activity login = loginScreen();
        login.findViewById(R.id.bt_login).performClick();
        AppDriver.idle();
        Robolectric.buildActivity(AuthorizationManagementActivity.class, started()).setup();
        HttpURLConnection page = (HttpURLConnection) new URL(started().getData()
                + "&username=" + MARIO.replace("@", "%40") + "&password=Sbagliata1").openConnection();
        page.setInstanceFollowRedirects(false);
        assertEquals(401, page.getResponseCode());
        assertTrue(new String(page.getErrorStream().readAllBytes()).contains("Credenziali non valide"));
        AppDriver.idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        assertNull(Engine.getPrefMan().getString(Environment.Pref_Token, null));
        assertFalse(AuthStateManager.getInstance(login).getCurrent().isAuthorized());
    }

    /** With a stored session the start loads user, lists, accounts and balance and shows the home. */
    @Test
    public void aStoredSessionStartsOnTheHome() {
        signedIn(MARIO);
        int before = StandInServer.requests().size();
        ActivityMain main = home(restart());
        assertTrue(AppDriver.texts(main).contains("Acme Servizi S.p.A."));
        List<String> asked = StandInServer.requests().subList(before, StandInServer.requests().size());
        for (String path : new String[] {"GET /versioniapp.json", USER_DATA,
                "GET /lookup/voucher_brands", "GET /partners", "GET /lookup/services", "GET /users/a0000000-0000-4000-8000-000000000001/account_list",
                "GET /user_accounts/e0000000-0000-4000-8000-000000000001/balance"}) {
            assertTrue(path + " in " + asked, asked.contains(path));
        }
        assertFalse(asked.contains("POST /auth/token"));
    }

    /** An access token at its expiry is refreshed through AppAuth before the user's data is asked, after sign-in and at the start. */
    @Test
    public void anExpiringTokenIsRefreshedBeforeTheRequests() {
        StandInServer.setTokenLifetime(30); // within the app's refresh margin from the moment it is issued
        signedIn(MARIO);
        List<String> asked = StandInServer.requests();
        assertEquals(asked.toString(), 2, asked.subList(0, asked.indexOf(USER_DATA)).stream().filter("POST /auth/token"::equals).count());
        String old = Engine.DecryptValue(Engine.getPrefMan().getString(Environment.Pref_Token, null));
        int before = asked.size();
        ActivityMain main = home(restart());
        asked = StandInServer.requests().subList(before, StandInServer.requests().size());
        assertTrue(asked.toString(), asked.contains("POST /auth/token") && asked.indexOf("POST /auth/token") < asked.indexOf(USER_DATA));
        assertNotEquals(old, Engine.DecryptValue(Engine.getPrefMan().getString(Environment.Pref_Token, null)));
        assertTrue(AppDriver.texts(main).contains("Acme Servizi S.p.A."));
    }

    /** A user without accounts starts on the product choice. */
    @Test
    public void aUserWithoutAccountsStartsOnTheProductChoice() {
        Activity main = AppDriver.signIn(loginScreen(), "luca.verdi@example.com", "Password1");
        assertEquals(Activity_GestioniBuoni.class, next(main).getClass());
        assertEquals(Activity_GestioniBuoni.class, restart().getClass());
    }

    /** A newer mandatory version stops the start at the update dialog; a newer optional one does not. */
    @Test
    public void aNewerMandatoryVersionBlocksTheStart() {
        StandInServer.setAppVersion("2", true);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.app.day");
        Activity splash = AppDriver.launch(launch);
        AppDriver.waitFor("the update dialog", () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Aggiornamento Richiesto", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(StandInServer.requests().contains("GET /promo")); // the start went no further
        StandInServer.setAppVersion("2", false);
        assertEquals(Activity_Tutorial.class, AppDriver.startApp().getClass());
    }

    /** The drawer's logout ends the session at the identity service; the next start goes to login, where another user signs in on their default account. */
    @Test
    public void logoutEndsTheSession() throws Exception {
        ActivityMain main = signedIn("anna.neri@example.com"); // CadHoc only
        String refresh = Environment.RefreshToken;
        main.findViewById(R.id.menu).performClick();
        main.findViewById(R.id.Ln_Logout).performClick();
        assertEquals(Activity_Login.class, next(main).getClass());
        AppDriver.waitFor("the logout request", () -> StandInServer.requests().contains("POST /auth/logout"));
        assertEquals(400, refresh(refresh));
        assertNull(Engine.getPrefMan().getString(Environment.Pref_Token, null));
        assertFalse(AuthStateManager.getInstance(main).getCurrent().isAuthorized());
        Activity login = restart();
        assertEquals(Activity_Login.class, login.getClass());
        assertTrue(AppDriver.texts(home(AppDriver.signIn(login, MARIO, "Password1"))).contains("Acme Servizi S.p.A."));
    }

    /** A request answered "invalid token" ends the session the same way and asks for a new sign-in. */
    @Test
    public void anInvalidTokenSignsOut() throws Exception {
        signedIn(MARIO);
        String refresh = Environment.RefreshToken;
        StandInServer.expireAccessTokens();
        Activity login = restart();
        assertEquals(Activity_Login.class, login.getClass());
        AppDriver.waitFor("the logout request", () -> StandInServer.requests().contains("POST /auth/logout"));
        AppDriver.waitFor("the stored token to go", () -> Engine.getPrefMan().getString(Environment.Pref_Token, null) == null);
        assertEquals(400, refresh(refresh));
        assertEquals(Activity_Login.class, restart().getClass());
    }

    // ---------------------------------------------------------------- helpers

    /** First start, tutorial, login, sign-in: the home screen of the user's default account. */
    private static ActivityMain signedIn(String user) {
        return home(AppDriver.signIn(loginScreen(), user, "Password1"));
    }

    /** The first start, through the tutorial to the login screen. */
    private static Activity loginScreen() {
        Activity tutorial = AppDriver.startApp();
        for (int page = 0; page < 4; page++) {
            tutorial.findViewById(R.id.label_accedi).performClick();
            AppDriver.idle();
        }
        return AppDriver.next(tutorial);
    }

    private static ActivityMain home(Activity activity) {
        ActivityMain main = (ActivityMain) activity;
        AppDriver.waitFor("the home screen", () -> AppDriver.current(main) instanceof Fragment_Account && AppDriver.current(main).isResumed());
        return main;
    }

    /** Starts the app again from the launcher (what the device left pending is dropped). */
    private static Activity restart() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // drop
        }
        return AppDriver.startApp();
    }

    /** The next screen the app starts; the permission dialog the device shows meanwhile is left aside. */
    private static Activity next(Activity from) {
        AppDriver.waitFor("a screen started by " + from.getClass().getSimpleName(), () -> {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()) != null && intent.getComponent() == null) {
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            return intent != null;
        });
        return AppDriver.next(from);
    }

    private static Intent started() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    /** The identity stand-in's answer to a refresh with the given refresh token (400 once the session has ended). */
    private static int refresh(String refreshToken) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(StandInServer.baseUrl() + "auth/token").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("grant_type=refresh_token&client_id=day-app&refresh_token=" + refreshToken).getBytes("UTF-8"));
        return c.getResponseCode();
    }
}
