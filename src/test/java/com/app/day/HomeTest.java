/*
 * Robolectric tests that drive the real home screen, product drop-down, welfare portal and
 * product-management screens against a backend started before each test. Each test signs in
 * through AppDriver, waits with home() until the home fragment is resumed and its spinner is gone,
 * then taps views found by their text. It checks the screen's texts, dialogs, toasts and started
 * intents, and also the requests and account state that StandInServer recorded. Changes made from
 * outside the app go through post(), so the app only sees them on its next load. pick() and
 * tapDropDownRow() read the drop-down through dropDown(), which opens it when it is hidden.
 */
package com.app.day;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.platform.app.InstrumentationRegistry;

import com.app.day.Activity.ActivityMain;
import com.app.day.Activity.Activity_GestioniBuoni;
import com.app.day.Activity.Activity_Login;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.Fragment.Account.Fragment_Account;
import com.app.day.Fragment.Fragment_IndirizzoConsegnaCard;
import com.pushwoosh.Pushwoosh;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The home, the product drop-down, welfare, adding and managing products. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Test users. GIULIA's home shows voucher tiles. MARIO's drop-down lists an employee card,
     * paper vouchers, Cadhoc and welfare, as the assertions below show.
     */
    private static final String MARIO = "mario.rossi@example.com", GIULIA = "giulia.bianchi@example.com";
    /**
     * MARIO_UUID is the owner key that account() matches against the backend state. The
     * remove_account path is also built from it.
     */
    private static final String MARIO_UUID = "a0000000-0000-4000-8000-000000000001";

    @Before
    public void backend() {
        // JUnit runs this before every test, so each test starts on a freshly started backend.
        AppDriver.startBackend();
        // ActivityMain asks for it after every user-data load; the person has answered before.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    // ---------------------------------------------------------------- main paths

    @Test
    public void homeShowsTheProductAndPullToRefreshReloadsIt() throws Exception {
        ActivityMain main = AppDriver.home(GIULIA);
        home(main);
        TextView title = main.findViewById(R.id.textView16);
        assertEquals("BUONI PASTO", title.getText().toString());
        assertEquals(main.getColor(R.color.color_verde_acido), title.getCurrentTextColor());
        List<String> seen = AppDriver.texts(main);
        // Putting seen.toString() in the message prints every text on screen when the check fails.
        assertTrue(seen.toString(), seen.containsAll(List.of("Studio Bianchi Associati", "14", "BUONI IN CLOUD", "Ricariche", "Gestisci Cloud")));
        assertFalse(seen.contains("Disponibilità"));
        assertTrue(main.getNavigation().getMenu().findItem(R.id.nav_bt_online).isVisible());
        // elsewhere the 14 cloud vouchers of the recharge go back to the card
        post(GIULIA, "orders/reverse_recharge", "{\"user_account.uuid\":\"e0000000-0000-4000-8000-000000000002\",\"user_account.recharge.code\":\"RIC-2001\"}");
        // This is the index of the first request sent after this point; the subList at the end
        // reads only the refresh's requests.
        int before = StandInServer.requests().size();
        SwipeRefreshLayout swipe = main.findViewById(R.id.pullToRefresh);
        // pull() calls the listener directly instead of sending a gesture.
        pull(swipe);
        // The listener's load clears the refreshing flag once it ends, so waiting on that flag
        // waits for the reload.
        AppDriver.waitFor("the refresh", () -> !swipe.isRefreshing());
        seen = AppDriver.texts(main);
        assertTrue(seen.toString(), seen.containsAll(List.of("14", "BUONI SU CARD")));
        assertFalse(seen.contains("BUONI IN CLOUD"));
        tap(main.findViewById(R.id.info_card));
        // String.format uses the JVM default locale, so the expected value follows that locale's
        // decimal separator.
        assertEquals(List.of("Numero Buoni", "Valore", "14", String.format("%.2f €", 10.0)), dialogTexts());
        List<String> sent = StandInServer.requests().subList(before, StandInServer.requests().size());
        assertTrue(sent.toString(), sent.containsAll(List.of("GET /users/a0000000-0000-4000-8000-000000000002/account_list",
                "GET /user_accounts/e0000000-0000-4000-8000-000000000002/balance")));
    }

    @Test
    public void tileInfoListsTheTileVouchersGrouped() {
        // Anna's product is purchase vouchers, which show voucher and wallet values in place of a
        // count.
        ActivityMain main = AppDriver.home("anna.neri@example.com");
        home(main);
        TextView title = main.findViewById(R.id.textView16);
        assertEquals("BUONI ACQUISTO", title.getText().toString());
        assertEquals(main.getColor(R.color.color_rosso_cadhoc), title.getCurrentTextColor());
        // The numbers add up as follows: vouchers 4 × 10 + 2 × 25 = 90, wallet 20 + 20 = 40, total
        // 90 + 40 = 130.
        assertTrue(AppDriver.texts(main).containsAll(List.of("90,00 €", "VALORE BUONI", "40,00 €", "VALORE WALLET", "TOTALE DISPONIBILE", "130,00 €")));
        // The home records these values as integer Pushwoosh tags, so the tags must match the euro
        // amounts on screen.
        assertEquals(40, Pushwoosh.getInstance().getRecordedTags().get("CH_ValoreWallet"));
        assertEquals(90, Pushwoosh.getInstance().getRecordedTags().get("CH_ValoreBuoni"));
        // vouchers: 4 of 10 € and 2 of 25 €, grouped by value and expiry, cheapest first
        tap(main.findViewById(R.id.info_card));
        // Each group has three cells: count line, subtotal, expiry. 4 × 10 = 40 expiring in 200
        // days comes before 2 × 25 = 50 expiring in 90, so value orders the groups, not expiry.
        assertEquals(List.of("Dettaglio", "Valore", "Scadenza", "10,00 € x 4", "40,00 €", day(200), "25,00 € x 2", "50,00 €", day(90)), dialogTexts());
        // The dialog is closed so that only the wallet dialog is showing when dialogTexts() reads
        // it.
        ShadowDialog.getLatestDialog().dismiss();
        // wallet: what is left of each live top-up, by expiry
        tap(main.findViewById(R.id.info_cloud));
        // The two 20 € top-ups add up to the 40 € wallet value shown on the tile.
        assertEquals(List.of("Dettaglio", "Scadenza", "20,00 €", day(60), "20,00 €", day(150)), dialogTexts());
    }

    @Test
    public void productDropDownSetsTheDefaultAndReloadsTheHome() {
        ActivityMain main = AppDriver.home(MARIO);
        home(main);
        // employee card: no tiles, availability and no online tab
        assertTrue(AppDriver.texts(main).containsAll(List.of("Acme Servizi S.p.A.", "Disponibilità", "Blocco Card")));
        // Neither tile layout may be shown; the check fails if either one is.
        assertFalse(main.findViewById(R.id.ln_buoni_card).isShown() || main.findViewById(R.id.ln_buoni_cloud).isShown());
        assertFalse(main.getNavigation().getMenu().findItem(R.id.nav_bt_online).isVisible());
        // There are two "Welfare" rows; tapDropDownRow() uses lastIndexOf, so picking "Welfare"
        // always taps the last one.
        assertEquals(List.of("Buoni Pasto", "Acme Servizi S.p.A.", "Buono Cartaceo", "Buoni Acquisto", "Cadhoc", "Welfare", "Welfare"), dropDown(main));

        // pick() waits for a new home fragment, so the server check below runs after the reload.
        pick(main, "Buono Cartaceo");
        assertEquals("1", account(MARIO_UUID, "C").optString("is_active"));
        assertTrue(AppDriver.texts(main).contains("Buono Cartaceo"));
        // The pay tab is hidden while paper vouchers are the current product.
        assertFalse(main.getNavigation().getMenu().findItem(R.id.nav_bt_paga).isVisible());

        int before = StandInServer.requests().size();
        pick(main, "Cadhoc");
        assertEquals("BUONI ACQUISTO", ((TextView) main.findViewById(R.id.textView16)).getText().toString());
        assertTrue(AppDriver.texts(main).containsAll(List.of("55,00 €", "15,00 €", "70,00 €", "Gift card")));
        // Choosing Cadhoc reloads the home but must not send set_default_account; only requests
        // after "before" are checked.
        assertFalse(StandInServer.requests().subList(before, StandInServer.requests().size()).toString().contains("set_default_account"));

        pick(main, "Acme Servizi S.p.A.");
        assertEquals("1", account(MARIO_UUID, "E").optString("is_active"));
        assertEquals("BUONI PASTO", ((TextView) main.findViewById(R.id.textView16)).getText().toString());
        assertTrue(AppDriver.texts(main).contains("Disponibilità"));
    }

    @Test
    public void welfarePortalLoginIsKeptForTenMinutes() throws Exception {
        ActivityMain main = AppDriver.home(MARIO);
        home(main);
        // For "Welfare", pick() waits for the spinner rather than for a new fragment, because the
        // portal opens inside the same home.
        pick(main, "Welfare");
        // The portal WebView is the first child of the welfare container.
        WebView portal = (WebView) ((ViewGroup) main.findViewById(R.id.webview_welfare)).getChildAt(0);
        String first = shadowOf(portal).getLastLoadedUrl();
        // The portal URL carries the session obtained from the welfare login.
        assertTrue(first, first.startsWith(StandInServer.baseUrl() + "pages/welfare/home?session="));
        assertTrue(portal.isShown());
        assertEquals("WELFARE", ((TextView) main.findViewById(R.id.textView16)).getText().toString());
        assertFalse(main.getNavigation().getMenu().findItem(R.id.nav_bt_locali).isVisible());
        // count() matches by substring, so this counts every POST to the welfare login so far.
        assertEquals(1, count("POST /welfare/login"));

        // within ten minutes the Account tab shows the kept portal page again, without a new login
        portal.loadUrl(StandInServer.baseUrl() + "pages/welfare/orders");
        Thread.sleep(1000); // the tab takes one tap a second
        main.findViewById(R.id.nav_bt_account).performClick();
        AppDriver.idle();
        // The last loaded URL goes back to the first session URL, and no second login was posted.
        assertEquals(first, shadowOf(portal).getLastLoadedUrl());
        assertEquals(1, count("POST /welfare/login"));
        // and so does the home when it comes back from "Il mio profilo"
        tap(main.findViewById(R.id.menu));
        tapRow(main, "Il mio profilo");
        // This waits for a resumed fragment that is not the home, which is the profile screen.
        AppDriver.waitFor("the profile", () -> !(AppDriver.current(main) instanceof Fragment_Account) && AppDriver.current(main).isResumed());
        main.onBackPressed();
        AppDriver.waitFor("the portal", () -> AppDriver.current(main) instanceof Fragment_Account && AppDriver.current(main).isResumed());
        // The WebView is looked up again after the fragment comes back rather than reusing the
        // earlier reference.
        WebView again = (WebView) ((ViewGroup) main.findViewById(R.id.webview_welfare)).getChildAt(0);
        assertTrue(again.isShown());
        assertEquals(first, shadowOf(again).getLastLoadedUrl());
        assertEquals(1, count("POST /welfare/login"));

        // ten minutes after that login the portal is logged into again
        Engine.getPrefMan().saveLong(Environment.Pref_TIMESTAMP, System.currentTimeMillis() - 10 * 60 * 1000);
        Thread.sleep(1000); // the tab takes one tap a second
        main.findViewById(R.id.nav_bt_account).performClick();
        // The wait needs a loaded URL that differs from the first one and is still on the backend.
        AppDriver.waitFor("a new portal login", () -> !first.equals(shadowOf(again).getLastLoadedUrl())
                && shadowOf(again).getLastLoadedUrl().startsWith(StandInServer.baseUrl()));
        // The second login makes two welfare login requests in total.
        assertEquals(2, count("POST /welfare/login"));
    }

    @Test
    public void enablingCadHocShowsTheDescriptionAndOpensTheCadHocHome() {
        ActivityMain main = AppDriver.home(GIULIA);
        home(main);
        // addService() opens the top drop-down, taps "Aggiungi servizio" and returns the activity
        // started next.
        Activity chooser = addService(main);
        assertTrue(AppDriver.texts(chooser).containsAll(List.of("Buoni pasto elettronici", "Buoni pasto cartacei", "Buoni acquisto CadHoc")));
        tapRow(chooser, "Buoni acquisto CadHoc");
        tapRow(chooser, "Prosegui");
        // This waits for the confirmation dialog, recognised by its "Continua" text, to appear
        // after activation.
        AppDriver.waitFor("the description", () -> dialogTexts().contains("Continua"));
        assertTrue(dialogTexts().contains("Il servizio CadHoc è stato attivato. Carica i tuoi buoni per iniziare ad usarli."));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Pressing the dialog's positive button starts a new ActivityMain, read from the chooser's
        // next started activity.
        ActivityMain cadhoc = (ActivityMain) AppDriver.next(chooser);
        home(cadhoc);
        assertEquals("BUONI ACQUISTO", ((TextView) cadhoc.findViewById(R.id.textView16)).getText().toString());
        assertTrue(AppDriver.texts(cadhoc).containsAll(List.of("Cadhoc", "Elenco buoni CadHoc", "Gift card")));
        // The backend now holds an account of type "H" for Giulia.
        assertTrue(account("a0000000-0000-4000-8000-000000000002", "H") != null);
    }

    @Test
    public void addElectronicCardChecksEachFieldAndShowsTheNewProduct() {
        ActivityMain main = AppDriver.home(GIULIA);
        home(main);
        Activity chooser = addService(main);
        tapRow(chooser, "Buoni pasto elettronici");
        tapRow(chooser, "Prosegui");
        Activity form = AppDriver.next(chooser);
        // Each pair gives the message expected on pressing Prosegui and the value typed in
        // afterwards. The fourth value is answered with the format message, and the fifth replaces
        // it.
        String[][] steps = {{"Campo Matricola mancante", "M3001"}, {"Campo Codice Cliente mancante", "C30001"},
                {"Campo Codice Card mancante", "5000444455556666"}, {"Il Codice Fiscale è obbligatorio", "VRDLCU85M01F205X"},
                {"Formato Codice Fiscale errato", "VRDLCU85M01F205F"}};
        // These field ids run parallel to steps; the fiscal code field appears twice because its
        // first value is refused and then rewritten.
        int[] fields = {R.id.input_matricola, R.id.input_cod_cliente, R.id.input_cod_carta, R.id.input_cod_fiscale, R.id.input_cod_fiscale};
        // Each press must show exactly the next missing or wrong field, so the order of checks in
        // the form is part of what is tested.
        for (int i = 0; i < steps.length; i++) {
            tapRow(form, "Prosegui");
            assertEquals(List.of(steps[i][0], "Chiudi"), dialogTexts());
            ShadowDialog.getLatestDialog().dismiss();
            ((EditText) form.findViewById(fields[i])).setText(steps[i][1]);
        }
        // No add_account request may leave while any field fails validation.
        assertEquals(0, count("/add_account"));
        tapRow(form, "Prosegui");
        ActivityMain reloaded = (ActivityMain) AppDriver.next(form);
        home(reloaded);
        // The new card gets its own uuid and is not active, so the existing default stays
        // selected.
        JSONObject card = account("a0000000-0000-4000-8000-000000000002", "E", "e0000000-0000-4000-8000-000000000003");
        assertEquals("0", card.optString("is_active"));
        assertEquals(List.of("Buoni Pasto", "Studio Bianchi Associati", "Officine Verdi S.r.l.", "Welfare", "Welfare"), dropDown(reloaded));
    }

    @Test
    public void addPaperVouchersSendsTheChosenBrands() {
        ActivityMain main = AppDriver.home(GIULIA);
        home(main);
        Activity chooser = addService(main);
        tapRow(chooser, "Buoni pasto cartacei");
        tapRow(chooser, "Prosegui");
        Activity paper = AppDriver.next(chooser);
        // Confirming with no brand switched on is refused before any request.
        tapRow(paper, "Conferma");
        assertEquals(List.of("Selezionare almeno un buono", "Chiudi"), dialogTexts());
        ShadowDialog.getLatestDialog().dismiss();
        brandSwitch(paper, "Trattoria Card").performClick();
        brandSwitch(paper, "Gusto Pass").performClick();
        // The second click turns Gusto Pass off again, so only two switches stay on.
        brandSwitch(paper, "Gusto Pass").performClick();
        brandSwitch(paper, "Epsilon Pasto").performClick();
        tapRow(paper, "Conferma");
        ActivityMain reloaded = (ActivityMain) AppDriver.next(paper);
        home(reloaded);
        // vouchers_type lists one code per switch left on, joined by "|".
        assertEquals("TR|EP", account("a0000000-0000-4000-8000-000000000002", "C").optString("vouchers_type"));
        assertEquals(List.of("Buoni Pasto", "Studio Bianchi Associati", "Buono Cartaceo", "Welfare", "Welfare"), dropDown(reloaded));
    }

    @Test
    public void manageProductsPaperBrandsDefaultTrackingAndRemoval() throws Exception {
        ActivityMain main = AppDriver.home(MARIO);
        home(main);
        manage(main, "Buono Cartaceo");
        assertTrue(brandSwitch(main, "Epsilon Pasto").isChecked());
        assertTrue(brandSwitch(main, "Trattoria Card").isChecked());
        // With both brands on, managing the paper product refuses to confirm and shows a toast.
        tapRow(main, "Conferma");
        assertEquals("Selezionare un solo prodotto", ShadowToast.getTextOfLatestToast());
        brandSwitch(main, "Trattoria Card").performClick();
        tapRow(main, "Conferma");
        home(main);
        // After Trattoria Card is switched off, the single remaining brand is saved.
        assertEquals("EP", account(MARIO_UUID, "C").optString("vouchers_type"));

        manage(main, "Buono Cartaceo");
        // The "predefinito" control makes the managed product the default; the server check
        // follows the home reload.
        main.findViewById(R.id.predefinito).performClick();
        home(main);
        assertEquals("1", account(MARIO_UUID, "C").optString("is_active"));
        assertTrue(AppDriver.texts(main).contains("Buono Cartaceo"));

        manage(main, "Acme Servizi S.p.A.");
        // The card's detail shows its registration number, customer code and card code.
        assertTrue(AppDriver.texts(main).containsAll(List.of("M1001", "C10001", "5000111122223333")));
        main.findViewById(R.id.predefinito).performClick();
        home(main);
        assertEquals("1", account(MARIO_UUID, "E").optString("is_active"));

        // the card's delivery address, once seen from "Blocco Card", travels with the account
        tapRow(main, "Blocco Card");
        // slide() drags the handle past the end of the slider, which opens the confirmation
        // dialog.
        slide(main.findViewById(R.id.slider1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor("the delivery address", () -> AppDriver.current(main) instanceof Fragment_IndirizzoConsegnaCard
                && AppDriver.texts(main).toString().contains("Via Roma 1"));
        // The two back presses leave the address screen and the card-block screen to return to the
        // home.
        main.onBackPressed();
        AppDriver.idle();
        main.onBackPressed();
        home(main);

        manage(main, "Acme Servizi S.p.A.");
        tapRow(main, "Traccia la spedizione della card");
        // The tracking link opens as an outside activity, which Robolectric records rather than
        // starts.
        AppDriver.waitFor("the tracking page", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(StandInServer.baseUrl() + "pages/tracking/5000111122223333", browser.getDataString());
        // the browser covers the app: Android keeps the screen's state, the account with it
        Bundle state = new Bundle();
        // Saving the instance state and writing it to a Parcel fails if the state holds a value
        // Android cannot marshal; the parcel is then recycled.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(main, state);
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.recycle();

        tapRow(main, "ELIMINA PRODOTTO");
        home(main);
        // Deleting the active card removes it from the backend and makes the paper product the
        // active one.
        assertTrue(account(MARIO_UUID, "E", "e0000000-0000-4000-8000-000000000001") == null);
        assertEquals("1", account(MARIO_UUID, "C").optString("is_active"));
        assertTrue(AppDriver.texts(main).contains("Buono Cartaceo"));
    }

    // ---------------------------------------------------------------- rules and error paths

    @Test
    public void aUserWithoutProductsIsSentToTheServiceChooser() {
        Activity login = AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), Activity_Login.class));
        // Luca has no products, so signing in leads to the service chooser instead of a home.
        Activity main = AppDriver.signIn(login, "luca.verdi@example.com", "Password1");
        Activity chooser = AppDriver.next(main);
        assertTrue(chooser instanceof Activity_GestioniBuoni);
        assertTrue(AppDriver.texts(chooser).containsAll(List.of("Buoni pasto elettronici", "Buoni pasto cartacei", "Buoni acquisto CadHoc")));
    }

    @Test
    public void refusedChoicesShowTheirMessageAndChangeNothing() throws Exception {
        ActivityMain main = AppDriver.home(MARIO);
        home(main);
        // the paper product was removed on another device: choosing it is refused
        post(MARIO, "users/" + MARIO_UUID + "/remove_account", "{\"account_type\":\"C\"}");
        // tapDropDownRow() is used here instead of pick(), because pick() would wait for a new
        // home that never comes.
        tapDropDownRow(main, "Buono Cartaceo");
        AppDriver.waitFor("the refusal", () -> dialogTexts().contains("Prodotto non trovato"));
        assertEquals("1", account(MARIO_UUID, "E").optString("is_active"));
        assertTrue(AppDriver.texts(main).contains("Acme Servizi S.p.A."));
        ShadowDialog.getLatestDialog().dismiss();

        // a card the backend does not know is not added
        tap(main.findViewById(R.id.menu));
        tapRow(main, "Gestione prodotti");
        tapRow(main, "Aggiungi nuovo prodotto");
        Activity chooser = AppDriver.next(main);
        // The chooser now offers only the electronic card.
        assertEquals(List.of("Buoni pasto elettronici", "Prosegui"), AppDriver.texts(chooser));
        tapRow(chooser, "Buoni pasto elettronici");
        tapRow(chooser, "Prosegui");
        Activity form = AppDriver.next(chooser);
        // Every field is filled with a valid format, but the card code is one the backend does not
        // know.
        String[] values = {"M3001", "C30001", "5000444455550000", "VRDLCU85M01F205F"};
        int[] fields = {R.id.input_matricola, R.id.input_cod_cliente, R.id.input_cod_carta, R.id.input_cod_fiscale};
        for (int i = 0; i < fields.length; i++) ((EditText) form.findViewById(fields[i])).setText(values[i]);
        tapRow(form, "Prosegui");
        AppDriver.waitFor("the refusal", () -> "I dati inseriti non corrispondono a nessuna card".equals(ShadowToast.getTextOfLatestToast()));
        // The form hides its spinner again after the refusal.
        assertEquals(View.GONE, form.findViewById(R.id.spinner).getVisibility());
        assertTrue(account(MARIO_UUID, "E", "e0000000-0000-4000-8000-000000000003") == null);
        // No activity is started, so the form stays open.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null);
    }

    @Test
    public void anInvalidTokenStopsTheRefreshAndSignsOutWhenChoosingAProduct() throws Exception {
        ActivityMain main = AppDriver.home(MARIO);
        home(main);
        // From here on the backend refuses the app's current access token.
        StandInServer.expireAccessTokens();
        SwipeRefreshLayout swipe = main.findViewById(R.id.pullToRefresh);
        pull(swipe);
        AppDriver.waitFor("the refresh to stop", () -> !swipe.isRefreshing());
        // The refusal stops the refresh but leaves the loaded home in place.
        assertTrue(AppDriver.texts(main).containsAll(List.of("Acme Servizi S.p.A.", "Disponibilità")));
        tapDropDownRow(main, "Acme Servizi S.p.A.");
        AppDriver.waitFor("the sign-out", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent endSession = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Choosing a product with the refused token starts a sign-out through
        // AuthorizationManagementActivity.
        assertTrue(endSession.toString(), String.valueOf(endSession.getComponent()).contains("AuthorizationManagementActivity"));
        // The raw "invalid token" error must not be shown as a dialog.
        assertNotEquals(List.of("invalid token", "Chiudi"), dialogTexts());
        assertEquals("1", account(MARIO_UUID, "E").optString("is_active"));
    }

    // ---------------------------------------------------------------- helpers

    /** Waits until the home is shown, resumed and loaded. */
    private static Fragment_Account home(ActivityMain main) {
        // The spinner check makes "loaded" part of the wait, not just "resumed".
        AppDriver.waitFor("the home", () -> AppDriver.current(main) instanceof Fragment_Account
                && AppDriver.current(main).isResumed() && main.getSpinner().getVisibility() != View.VISIBLE);
        return (Fragment_Account) AppDriver.current(main);
    }

    /** Picks a row of the product drop-down and waits for the home it leads to. */
    private static void pick(ActivityMain main, String row) {
        // The current fragment is kept so the wait below can tell when it has been replaced.
        Fragment_Account before = home(main);
        tapDropDownRow(main, row);
        if (row.equals("Welfare")) {
            AppDriver.waitFor("the portal", () -> main.getSpinner().getVisibility() != View.VISIBLE);
        } else {
            AppDriver.waitFor("a new home", () -> AppDriver.current(main) != before);
            home(main);
        }
    }

    private static void tapDropDownRow(ActivityMain main, String row) {
        RecyclerView list = main.findViewById(R.id.recicle_account);
        // lastIndexOf resolves duplicate labels such as "Welfare" to the last row.
        int i = dropDown(main).lastIndexOf(row);
        // Scrolling first binds the row, because findViewHolderForAdapterPosition returns null for
        // a position with no bound view.
        list.scrollToPosition(i);
        AppDriver.idle();
        tap(list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.rl_item_buoni));
    }

    /** Opens one product from the drawer's "Gestione prodotti". */
    private static void manage(ActivityMain main, String product) {
        tap(main.findViewById(R.id.menu));
        tapRow(main, "Gestione prodotti");
        tapRow(main, product);
        // This waits until whatever fragment is current after the tap is resumed.
        AppDriver.waitFor("the product", () -> AppDriver.current(main).isResumed());
    }

    private static Activity addService(ActivityMain main) {
        // Tapping the top account area opens the drop-down that holds "Aggiungi servizio".
        tap(main.findViewById(R.id.rl_top_account));
        tapRow(main, "Aggiungi servizio");
        return AppDriver.next(main);
    }

    private static void tap(View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        AppDriver.idle();
    }

    /** Taps the clickable row that shows the text. */
    private static void tapRow(Activity activity, String text) {
        if (!tapIn(activity.getWindow().getDecorView(), text))
            throw new AssertionError("no \"" + text + "\" to tap: " + AppDriver.texts(activity));
    }

    private static boolean tapIn(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches substrings without regard to case, so the equality check below
        // keeps only exact labels.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (!text.equals(((TextView) v).getText().toString().trim())) continue;
            // The walk starts at the text view itself and taps the first shown ancestor that has a
            // click listener.
            for (View p = v; p.getParent() instanceof View; p = (View) p.getParent()) {
                if (p.isShown() && p.hasOnClickListeners()) {
                    tap(p);
                    return true;
                }
            }
        }
        return false;
    }

    /** The rows of the product drop-down, scrolled through as a person would. */
    private static List<String> dropDown(ActivityMain main) {
        // The drop-down is opened only when it is hidden; tapping again would close it.
        if (!main.findViewById(R.id.rl_drop_down).isShown()) tap(main.findViewById(R.id.rl_top_account));
        RecyclerView list = main.findViewById(R.id.recicle_account);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Each position is scrolled into view before it is read, so rows beyond the screen are
            // bound too.
            list.scrollToPosition(i);
            AppDriver.idle();
            rows.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.nomeBuoni)).getText().toString());
        }
        return rows;
    }

    private static android.widget.Switch brandSwitch(Activity activity, String brand) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, brand, View.FIND_VIEWS_WITH_TEXT);
        // The first view showing the brand is taken, and its parent is searched for the brand's
        // switch.
        return ((View) found.get(0).getParent()).findViewById(R.id.switch_voucher);
    }

    /** The swipe-down gesture of the home: the layout shows its indicator and calls its listener. */
    private static void pull(SwipeRefreshLayout swipe) throws Exception {
        // SwipeRefreshLayout keeps its listener in the private field mListener, read here by
        // reflection.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // setRefreshing does not call the listener, so the indicator is set and the listener
        // called in two separate steps.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** Drags the slider's handle all the way to its end. */
    private static void slide(ViewGroup slider) {
        // The handle is the slider's last child.
        View handle = slider.getChildAt(slider.getChildCount() - 1);
        float x = handle.getLeft() + handle.getWidth() / 2f, y = handle.getTop() + handle.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The move goes a full slider width to the right of the handle's centre, which is past the
        // end wherever the handle starts.
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + slider.getWidth(), y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + slider.getWidth(), y, 0));
        AppDriver.idle();
    }

    /** The texts of the dialog on screen (empty when none). */
    private static List<String> dialogTexts() {
        // The latest dialog may already be dismissed, so isShowing() decides whether it is read.
        Dialog d = ShadowDialog.getLatestDialog();
        List<String> out = new ArrayList<>();
        if (d != null && d.isShowing()) collect(d.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A hidden view is skipped together with its whole subtree.
        if (!view.isShown()) return;
        // Texts are trimmed, and blank ones are dropped.
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0)
            out.add(((TextView) view).getText().toString().trim());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** "d/MM/yyyy" of today plus days, as the voucher lists show an expiry. */
    private static String day(int days) {
        java.time.LocalDate d = java.time.LocalDate.now().plusDays(days);
        // The day has no padding, the month is padded to two digits: day 5 of month 3 gives
        // "5/03/" followed by the year.
        return d.getDayOfMonth() + "/" + String.format("%02d", d.getMonthValue()) + "/" + d.getYear();
    }

    private static int count(String request) {
        int n = 0;
        // The match is a substring test, so "/add_account" counts that path whatever the method.
        for (String r : StandInServer.requests()) if (r.contains(request)) n++;
        return n;
    }

    /** The user's account of that type (and uuid) in the stand-in's state, or null. */
    private static JSONObject account(String user, String type, String... uuid) {
        // The backend state keeps every user's accounts in one "accounts" array, filtered below by
        // owner.
        org.json.JSONArray all = StandInServer.state().optJSONArray("accounts");
        for (int i = 0; i < all.length(); i++) {
            JSONObject a = all.optJSONObject(i);
            // The uuid argument is optional: with none, the first account of that type is
            // returned.
            if (user.equals(a.optString("owner")) && type.equals(a.optString("account_type"))
                    && (uuid.length == 0 || uuid[0].equals(a.optString("uuid")))) return a;
        }
        return null;
    }

    /** What another device of the same user sends to the backend. */
    private static void post(String user, String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(StandInServer.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // The helper signs in afresh with its own token, as a second device would.
        c.setRequestProperty("Authorization", "Bearer " + StandInServer.signIn(user, "Password1").getString("access_token"));
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        // getResponseCode() sends the request, and the backend must accept it with 200.
        assertEquals(200, c.getResponseCode());
    }
}
