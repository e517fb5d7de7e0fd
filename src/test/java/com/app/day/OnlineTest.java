/*
 * Robolectric tests that drive ActivityMain through AppDriver against StandInServer: the online
 * partners tab, the offers tab with a coupon carried by a launch push notification, and the info
 * button that opens a web page with base64 query parameters. Each test starts the backend in the
 * @Before method and then signs in and clicks navigation views. The helpers keep no state of their
 * own. assertPage waits for Fragment_WebUrl and reads the address its WebView last loaded, and row
 * lays out a RecyclerView so its children exist. lastEvent returns the newest event Pushwoosh
 * recorded, so each event assertion must come right after the click that posts it.
 */
package com.app.day;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.day.Activity.ActivityMain;
import com.app.day.Engine.Environment;
import com.app.day.Fragment.Account.Fragment_Account;
import com.app.day.Fragment.Fragment_Online;
import com.app.day.Fragment.Fragment_Promo;
import com.app.day.Fragment.Fragment_WebUrl;
import com.pushwoosh.Pushwoosh;
import com.pushwoosh.notification.PushMessage;
import com.pushwoosh.tags.TagsBundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import standin.StandInServer;

/** Online partners, offers and coupons, info. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class OnlineTest {

    /**
     * Sign-in address of the customer account used by most tests here; the employee address in
     * noOnlineTabForAnEmployeeAccount gets no Online tab.
     */
    private static final String GIULIA = "giulia.bianchi@example.com";

    @Before
    public void backend() {
        AppDriver.startBackend();
        // Granted before any activity starts, so the app finds POST_NOTIFICATIONS already allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test
    public void onlinePartnersOpenTheirPage() {
        ActivityMain main = AppDriver.home(GIULIA);
        assertTrue(main.findViewById(R.id.nav_bt_online).isShown());
        main.findViewById(R.id.nav_bt_online).performClick();
        // Polls until the current fragment is Fragment_Online; by then the partners request must
        // have been sent, which the next line checks.
        AppDriver.waitFor("the partners", () -> AppDriver.current(main) instanceof Fragment_Online);
        assertTrue(StandInServer.requests().contains("GET /partners"));
        List<String> texts = AppDriver.texts(main);
        assertTrue(texts.toString(), texts.contains("Spesa Facile Online") && texts.contains("Pranzo a Domicilio"));
        // Opening the tab posts its own event, so it is the newest one until a row is clicked.
        assertEquals(Environment.PW_Event_CH_OpenTabOnline_BPE, lastEvent().getName());

        // Row index 1 is the second partner; its image opens the partner page whose address ends
        // in 602, and Show_PartnerOnline carries the same id as an integer.
        row(main.findViewById(R.id.rl_recicle), 1).findViewById(R.id.imageView18New).performClick();
        assertPage(main, "Pranzo a Domicilio", StandInServer.baseUrl() + "pages/partner/602");
        assertEquals(Environment.Show_PartnerOnline, lastEvent().getName());
        assertEquals(602, lastEvent().getAttributes().toMap().get("id_partner"));
    }

    @Test
    public void noOnlineTabForAnEmployeeAccount() {
        ActivityMain main = AppDriver.home("mario.rossi@example.com");
        assertFalse(main.findViewById(R.id.nav_bt_online).isShown());
        assertTrue(main.findViewById(R.id.nav_bt_offerte).isShown());
    }

    @Test
    public void offersListThePromotionsAndThePushCoupons() {
        AppDriver.startApp();
        // opened again from a push notification that carries a coupon: the splash loads the
        // offers and shows the login; the device's push tags hold the code the coupon refers to
        Pushwoosh.setLaunchNotification(new PushMessage("{\"TYPE\":\"coupon\",\"C_ID\":\"Cinema 2x1\",\"C_DATAINIZIO\":\"20240101\","
                + "\"C_DATAFINE\":\"20991231\",\"C_REFDISCOUNT\":\"CINEMA_CODE\",\"C_URL\":\"https://cinema.example/offerta\","
                + "\"IMAGE\":\"\",\"IMAGE_DET\":\"\"}"));
        // The tag name equals C_REFDISCOUNT in the message, so the coupon popup can show the tag
        // value CIN-4821 where the message only names CINEMA_CODE.
        Pushwoosh.getInstance().setTags(new TagsBundle.Builder().putString("CINEMA_CODE", "CIN-4821").build());
        Activity login = AppDriver.startApp();
        // The offers are requested during the splash, before sign-in.
        assertTrue(StandInServer.requests().contains("GET /promo"));
        ActivityMain main = (ActivityMain) AppDriver.signIn(login, GIULIA, "Password1");
        AppDriver.waitFor("the home", () -> AppDriver.current(main) instanceof Fragment_Account);

        main.findViewById(R.id.nav_bt_offerte).performClick();
        AppDriver.waitFor("the offers", () -> AppDriver.current(main) instanceof Fragment_Promo);
        List<String> texts = AppDriver.texts(main);
        assertTrue(texts.toString(), texts.contains("Pranzo in centro -10%") && texts.contains("Colazione omaggio")
                && texts.contains("Cinema 2x1"));
        assertEquals(Environment.PW_Event_CH_OpenTabPromo, lastEvent().getName());

        // The coupon list holds the pushed coupon at row 0; the Show event keeps the reference
        // name CINEMA_CODE, while the popup and the Go event use the resolved code CIN-4821.
        row(main.findViewById(R.id.rl_recicle_coupon), 0).findViewById(R.id.imageView18).performClick();
        List<String> popup = ProfileTest.dialogTexts();
        assertTrue(popup.toString(), popup.contains("Cinema 2x1") && popup.contains("CIN-4821"));
        Map<String, Object> shown = lastEvent().getAttributes().toMap();
        assertEquals(Environment.PW_Event_Coupon_Show, lastEvent().getName());
        assertEquals("CINEMA_CODE", shown.get("CodiceCoupon"));
        ProfileTest.dialog().findViewById(R.id.textView48).performClick();
        assertEquals(Environment.PW_Event_Coupon_Go, lastEvent().getName());
        assertEquals("CIN-4821", lastEvent().getAttributes().toMap().get("CodiceCoupon"));
        // The Go button starts an intent whose data is the coupon's C_URL.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://cinema.example/offerta", browser.getDataString());

        // Row 0 of the promotions list opens promo 501 in the web page screen under the
        // promotion's title.
        row(main.findViewById(R.id.rl_recicle), 0).findViewById(R.id.imageView18).performClick();
        assertPage(main, "Pranzo in centro -10%", StandInServer.baseUrl() + "pages/promo/501");
        assertEquals(Environment.Show_Promo, lastEvent().getName());
        assertEquals(501, lastEvent().getAttributes().toMap().get("id_promo"));
    }

    @Test
    public void infoOpensTheChatbotWithTheUsersParameters() {
        ActivityMain main = AppDriver.home(GIULIA);
        // Read before the clicks, so the URL and the later user_data request are both checked
        // against the same UUID.
        String uuid = Environment.UUID;
        main.findViewById(R.id.butt_right).performClick();
        String url = assertPage(main, "Info", null);
        // Each value is base64 without line breaks, in the order token, UUID, first name, last
        // name after TK, U, N and C.
        assertTrue(url, url.endsWith("?TK=" + b64(Environment.Token) + "&U=" + b64(uuid) + "&N=" + b64("Giulia") + "&C=" + b64("Bianchi")));

        // a restarted process has the session but not the user data yet: they are loaded first
        Environment.UtenteLoggato = null;
        // Back from the web page to the screen that holds butt_right.
        main.onBackPressed();
        // Request count so far, so only requests sent after the next click are searched.
        int asked = StandInServer.requests().size();
        main.findViewById(R.id.butt_right).performClick();
        AppDriver.waitFor("the user data", () -> Environment.UtenteLoggato != null);
        assertTrue(StandInServer.requests().subList(asked, StandInServer.requests().size()).contains("GET /users/" + uuid + "/user_data"));
        // The names come from the freshly loaded user data, so N and C match the first URL again.
        assertTrue(assertPage(main, "Info", null).contains("&N=" + b64("Giulia") + "&C=" + b64("Bianchi")));
    }

    // ---------------------------------------------------------------- helpers

    /** The web page screen shows the title and loads the page; returns the loaded address. */
    private static String assertPage(ActivityMain main, String title, String url) {
        // Waits for both the fragment type and its resumed state, since the title and WebView are
        // read only after that.
        AppDriver.waitFor("the web page", () -> AppDriver.current(main) instanceof Fragment_WebUrl && AppDriver.current(main).isResumed());
        assertEquals(title, ((TextView) main.findViewById(R.id.titololocale)).getText().toString());
        // The WebView is the first child of the container with id webview, so it is reached
        // through that container.
        WebView web = (WebView) ((ViewGroup) AppDriver.current(main).getView().findViewById(R.id.webview)).getChildAt(0);
        String loaded = shadowOf(web).getLastLoadedUrl();
        // A null url skips the comparison; the address is returned either way, which lets the info
        // test check its query string.
        if (url != null) assertEquals(url, loaded);
        return loaded;
    }

    /**
     * NO_WRAP leaves out the trailing newline, so the result can be joined straight into the
     * expected URL.
     */
    private static String b64(String s) {
        return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
    }

    private static View row(RecyclerView list, int i) {
        // RecyclerView creates child views only on layout, so the list is measured and laid out at
        // 1000 by 3000 pixels first; i counts attached children, not adapter positions.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        return list.getChildAt(i);
    }

    private static Pushwoosh.Event lastEvent() {
        // An empty list fails with "no push event" instead of an index error; otherwise the newest
        // event is the last element.
        List<Pushwoosh.Event> events = Pushwoosh.getInstance().getPostedEvents();
        assertFalse("no push event", events.isEmpty());
        return events.get(events.size() - 1);
    }
}
