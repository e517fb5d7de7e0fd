/*
 * Drives the app's profile screens under Robolectric against StandInServer, then checks the
 * results in that server's user state and recorded requests and in the Pushwoosh tags and events.
 * Each test signs a user in through AppDriver, clicks views and fills fields directly, and waits
 * for the message dialog it expects after each step. The dialog helpers take the newest showing
 * dialog, collect its visible texts depth-first and click a view by its label, idling after every
 * click. Every message must be dismissed with close before the next step, because a dialog left
 * showing would satisfy the next wait at once.
 */
package com.app.day;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.day.Activity.ActivityMain;
import com.app.day.Activity.Activity_Login;
import com.app.day.Fragment.Account.Fragment_Account;
import com.app.day.Fragment.Cadhoc.FragmentGiftList;
import com.app.day.Fragment.Cadhoc.Fragment_Online_CadHocW_Dettaglio;
import com.app.day.Fragment.Fragment_AggiornaProfilo;
import com.app.day.Fragment.Fragment_CancellaAccount;
import com.app.day.Fragment.Fragment_ModificaProfilo;
import com.pushwoosh.Pushwoosh;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** My profile, delete account, complete profile. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Uuids of users in StandInServer state; profileUser matches them against each user's "uuid"
     * field.
     */
    private static final String MARIO = "a0000000-0000-4000-8000-000000000001";
    private static final String LUCA = "a0000000-0000-4000-8000-000000000003";
    private static final String ANNA = "a0000000-0000-4000-8000-000000000004";

    @Before
    public void backend() {
        AppDriver.startBackend();
        // notifications allowed on the device: the app asks for it after sign-in
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test
    public void myProfileShowsTheUserAndSavesEdits() {
        // myProfile opens the form as MARIO and has already checked the surname, so these fields
        // are loaded from the server's copy of the user.
        ActivityMain main = myProfile();
        assertEquals("RSSMRA80A01H501U", text(main, R.id.input_fiscalCode));
        assertEquals("mario.rossi@example.com", text(main, R.id.input_email));
        // Consent switches start from the stored user: privacy_2 on and privacy_3 off, and
        // privacy_3 is the switch turned on before saving.
        assertTrue(checked(main, R.id.privacy_2));
        assertFalse(checked(main, R.id.privacy_3));

        type(main, R.id.input_citta, "Torino");
        type(main, R.id.input_provincia, "TO");
        ((Switch) main.findViewById(R.id.privacy_3)).setChecked(true);
        AppDriver.withText(main, "Salva").performClick();
        close("I tuoi dati sono stati aggiornati");

        // Read back from StandInServer state rather than the screen, so the request must have
        // reached the server: privacy_3 arrives as third_party_products_marketing "1", and
        // owner_products_marketing stays "1" from privacy_2.
        JSONObject p = profile(MARIO);
        assertEquals("Torino", p.optString("city"));
        assertEquals("TO", p.optString("province"));
        assertEquals("1", p.optString("third_party_products_marketing"));
        assertEquals("1", p.optString("owner_products_marketing"));
        // Only after the app is back on Fragment_Account are the Pushwoosh tag and the reopened
        // form checked.
        AppDriver.waitFor("back on the home", () -> AppDriver.current(main) instanceof Fragment_Account);
        assertEquals(true, Pushwoosh.getInstance().getRecordedTags().get("Privacy_ThirdParty"));
        // myProfileAgain reopens the form through the menu and returns its city field, so "Torino"
        // shows the form reloaded the saved value.
        assertEquals("Torino", myProfileAgain(main).getText().toString());
    }

    @Test
    public void securitySwitchesFollowTheClaimsAndSavingSignsOut() {
        ((ShadowBiometricManager) Shadow.extract(RuntimeEnvironment.getApplication()
                .getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        ActivityMain main = myProfile();
        AppDriver.withText(main, "Sicurezza").performClick();
        // mario's token says security and sms: all three rows, set as his data says
        assertTrue(main.findViewById(R.id.rlBiometric).isShown());
        assertTrue(main.findViewById(R.id.rlOtp).isShown());
        assertTrue(main.findViewById(R.id.rlSms).isShown());
        assertFalse(checked(main, R.id.switch_login_bio_upd));
        assertFalse(checked(main, R.id.switch_login_otp_upd));
        assertTrue(checked(main, R.id.switch_login_sms_upd));

        // A save before any switch moves must be refused with the no-changes message; turning otp
        // on and sms off is then a real change.
        AppDriver.withText(main, "Salva").performClick();
        close("Non sono state effettuate variazioni nella sezione sicurezza");
        ((Switch) main.findViewById(R.id.switch_login_otp_upd)).setChecked(true);
        ((Switch) main.findViewById(R.id.switch_login_sms_upd)).setChecked(false);
        AppDriver.withText(main, "Salva").performClick();
        close("Impostazioni di sicurezza aggiornate. Accedi di nuovo per continuare.");

        // biometric stays false in state because its switch was never touched.
        JSONObject p = profile(MARIO);
        assertTrue(p.optBoolean("otp"));
        assertFalse(p.optBoolean("sms"));
        assertFalse(p.optBoolean("biometric"));
        // lastEvent takes the newest Pushwoosh event, so the security change must be the last
        // event posted before the sign-out.
        assertEquals(com.app.day.Engine.Environment.PW_Event_ChangeSecurity, lastEvent().getName());
        assertLogin(main);
    }

    @Test
    public void wrongFieldsShowTheirMessageAndSendNothing() {
        // Four bad fields at once: an empty name, a fiscal code whose last character differs from
        // the stored one, a province longer than two letters and a three-digit CAP.
        ActivityMain main = myProfile();
        type(main, R.id.input_nome, "");
        type(main, R.id.input_fiscalCode, "RSSMRA80A01H501X");
        type(main, R.id.input_provincia, "Milano");
        type(main, R.id.input_cap, "201");
        AppDriver.withText(main, "Salva").performClick();
        // All failures come in one dialog as a single text joined by "\n"; dialogTexts compares
        // whole TextView texts, so this exact string must match.
        close("Inserire nome\nIl codice fiscale deve essere valido"
                + "\nInserire una provincia in sigla (2 lettere) oppure lasciare vuoto il campo"
                + "\nInserire un CAP valida oppure lasciare vuoto il campo");

        // Password checks on the Sicurezza tab fail one at a time: a new password with no old one,
        // then a confirmation one character short, then matching lowercase-only passwords, which
        // get the R.string.pass_valida message.
        AppDriver.withText(main, "Sicurezza").performClick();
        type(main, R.id.input_newpass, "Nuova1!pass");
        AppDriver.withText(main, "Salva").performClick();
        close("Inserire prima la vecchia password");
        type(main, R.id.input_oldpass, "Password1");
        type(main, R.id.input_newpassconfirm, "Nuova1!pas");
        AppDriver.withText(main, "Salva").performClick();
        close("Le password non coincidono");
        type(main, R.id.input_newpass, "nuovapass");
        type(main, R.id.input_newpassconfirm, "nuovapass");
        AppDriver.withText(main, "Salva").performClick();
        close(main.getString(R.string.pass_valida));

        // No recorded request path contains "/update_", so each refusal above happened in the app,
        // and the stored city is unchanged.
        for (String r : StandInServer.requests()) assertFalse(r, r.contains("/update_"));
        assertEquals("Milano", profile(MARIO).optString("city"));

        // the server refuses a wrong current password: its message, nothing changed, still signed in
        type(main, R.id.input_oldpass, "Sbagliata1!");
        type(main, R.id.input_newpass, "Nuova1!pass");
        type(main, R.id.input_newpassconfirm, "Nuova1!pass");
        AppDriver.withText(main, "Salva").performClick();
        close("La password attuale non è corretta");
        // profileUser returns the whole user record, which holds the password, while profile
        // returns only its "profile" object; the form stays open after the refusal.
        assertEquals("Password1", profileUser(MARIO).optString("password"));
        assertTrue(AppDriver.current(main) instanceof Fragment_ModificaProfilo);
    }

    @Test
    public void deleteAccountUnsubscribesAndEndsTheSession() {
        ActivityMain main = myProfile();
        AppDriver.withText(main, "Cancellami").performClick();
        AppDriver.waitFor("the delete screen", () -> AppDriver.current(main) instanceof Fragment_CancellaAccount);
        AppDriver.withText(main, "Cancella account").performClick();
        // ANNULLA must leave the user active on the server before the second attempt is confirmed
        // with CONFERMO.
        assertTrue(dialogTexts().contains("Confermi la Cancellazione del tuo Utente?"));
        button("ANNULLA");
        assertTrue(profileUser(MARIO).optBoolean("active"));
        AppDriver.withText(main, "Cancella account").performClick();
        button("CONFERMO");

        assertLogin(main);
        assertFalse(profileUser(MARIO).optBoolean("active"));
        assertTrue(StandInServer.requests().contains("POST /users/" + MARIO + "/unsubscribe"));
        // The test passes only if StandInServer.signIn throws IllegalArgumentException; the
        // AssertionError thrown when it returns is not caught and fails the test.
        try {
            StandInServer.signIn("mario.rossi@example.com", "Password1");
            throw new AssertionError("the deleted user still signs in");
        } catch (IllegalArgumentException refused) {
            // the identity stand-in no longer knows the user
        }
    }

    @Test
    public void incompleteUserCompletesTheProfileAndReachesTheHome() {
        // Activity_Login is launched directly, without the tutorial.
        Activity login = AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), Activity_Login.class));
        Activity first = AppDriver.signIn(login, "luca.verdi@example.com", "Password1");
        // no products yet: the app asks for one; CadHoc is the one needing no card
        Activity choose = AppDriver.next(first);
        // Picks CadHoc and continues; its confirmation dialog must be showing before Continua is
        // clicked.
        choose.findViewById(R.id.buoni_cadhoc).performClick();
        choose.findViewById(R.id.txt_prosegui).performClick();
        AppDriver.waitFor("the CadHoc confirmation", () -> dialog() != null);
        button("Continua");
        ActivityMain main = (ActivityMain) AppDriver.next(choose);
        // The form counts as ready only once input_nome holds the loaded first name, not just when
        // the fragment is current.
        AppDriver.waitFor("the completion form", () -> AppDriver.current(main) instanceof Fragment_AggiornaProfilo
                && "Luca".equals(text(main, R.id.input_nome)));
        assertTrue(AppDriver.texts(main).contains("Completa il tuo profilo"));
        assertTrue(checked(main, R.id.privacy_1));

        AppDriver.withText(main, "Salva").performClick();
        // Saved untouched, only the fiscal code fails, and the expected text begins with "\n";
        // province and CAP come prefilled.
        close("\nIl codice fiscale deve essere valido");
        assertEquals("TO", text(main, R.id.input_Provincia));
        assertEquals("10123", text(main, R.id.input_Cap));
        type(main, R.id.input_cf, "VRDLCU88C15L219Y");
        type(main, R.id.input_Indirizzo, "Via Po 3");
        ((Switch) main.findViewById(R.id.privacy_2)).setChecked(true);
        ((Switch) main.findViewById(R.id.switch_login_otp)).setChecked(true);
        AppDriver.withText(main, "Salva").performClick();

        // A complete form starts a new ActivityMain that must reach Fragment_Account before the
        // saved profile is read from state.
        ActivityMain home = (ActivityMain) AppDriver.next(main);
        AppDriver.waitFor("the home", () -> AppDriver.current(home) instanceof Fragment_Account);
        JSONObject p = profile(LUCA);
        assertEquals("1", p.optString("complete_user"));
        assertEquals("VRDLCU88C15L219Y", p.optString("fiscal_code"));
        assertEquals("TO", p.optString("province"));
        assertEquals("Via Po 3", p.optString("address"));
        // privacy_2 switched on gives owner_products_marketing "1"; the third-party flag stays
        // "0".
        assertEquals("1", p.optString("owner_products_marketing"));
        assertEquals("0", p.optString("third_party_products_marketing"));
        assertTrue(p.optBoolean("otp"));
        assertFalse(p.optBoolean("biometric"));
    }

    @Test
    public void cadHocPurchaseAsksForTheMissingDataInTheBottomSheet() {
        // The purchase path: the online tab, the first gift card, one unit added with bt_plus,
        // switch_tec_online on, then textView117 starts the purchase.
        ActivityMain main = AppDriver.home("anna.neri@example.com");
        main.findViewById(R.id.nav_bt_online).performClick();
        // The list counts as loaded only once the spinner is hidden, otherwise the first row may
        // not exist yet.
        AppDriver.waitFor("the gift cards", () -> AppDriver.current(main) instanceof FragmentGiftList && !main.findViewById(R.id.spinner).isShown());
        row(main.findViewById(R.id.recyclerViewAcquista), 0).findViewById(R.id.imageView18).performClick();
        AppDriver.waitFor("the purchase", () -> AppDriver.current(main) instanceof Fragment_Online_CadHocW_Dettaglio);
        row(main.findViewById(R.id.rl_elenco_gift), 0).findViewById(R.id.bt_plus).performClick();
        ((Switch) main.findViewById(R.id.switch_tec_online)).setChecked(true);
        main.findViewById(R.id.textView117).performClick();
        AppDriver.waitFor("the missing data", () -> dialog() != null);
        // The profile lacks address, city, province and CAP, so the purchase stops at a dialog
        // listing them; "Aggiorna dati" replaces it with the sheet.
        assertTrue(dialogTexts().toString(), dialogTexts().contains("Per emettere la ricevuta di acquisto mancano alcuni dati al tuo profilo:"
                + "\n\nIndirizzo mancante\nCittà mancante\nProvincia mancante\nCAP mancante\n"));
        button("Aggiorna dati");

        // dialog() now returns the sheet, as the newest showing dialog.
        Dialog sheet = dialog();
        assertEquals("NRENNA85M41F205S", ((TextView) sheet.findViewById(R.id.input_cf)).getText().toString());
        // The sheet's own check lists the missing fields in a different order and writes "Cap"
        // instead of "CAP", so each message is matched as written.
        tap(sheet, "Conferma");
        close("Indirizzo mancante\nProvincia mancante\nCittà mancante\nCap mancante\n");
        ((EditText) sheet.findViewById(R.id.input_indirizzo)).setText("Via Dante 5");
        ((EditText) sheet.findViewById(R.id.input_citta)).setText("Milano");
        ((EditText) sheet.findViewById(R.id.input_provicia)).setText("MI");
        ((EditText) sheet.findViewById(R.id.input_cap)).setText("2012");
        tap(sheet, "Conferma");
        close("\nInserire un CAP valida oppure lasciare vuoto il campo");
        for (String r : StandInServer.requests()) assertFalse(r, r.contains("/update_user"));

        ((EditText) sheet.findViewById(R.id.input_cap)).setText("20123");
        // With a five-digit CAP the save succeeds, the sheet closes, and both the state and the
        // City_Actual tag hold the new data.
        tap(sheet, "Conferma");
        close("I tuoi dati sono stati aggiornati");
        assertFalse(sheet.isShowing());
        JSONObject p = profile(ANNA);
        assertEquals("Via Dante 5", p.optString("address"));
        assertEquals("20123", p.optString("zip_code"));
        assertEquals("MI", p.optString("province"));
        assertEquals("1", p.optString("owner_products_marketing"));
        assertEquals("Milano", Pushwoosh.getInstance().getRecordedTags().get("City_Actual"));

        // the purchase goes on without asking again
        main.findViewById(R.id.textView117).performClick();
        AppDriver.waitFor("the purchase request", () -> StandInServer.requests().contains("POST /giftcards/purchase"));
    }

    // ---------------------------------------------------------------- helpers

    /** mario signed in, "Il mio profilo" from the home's menu, the form filled from the stand-in. */
    private static ActivityMain myProfile() {
        ActivityMain main = AppDriver.home("mario.rossi@example.com");
        myProfileAgain(main);
        assertEquals("Rossi", text(main, R.id.input_cognome));
        return main;
    }

    private static TextView myProfileAgain(ActivityMain main) {
        // After the menu, the Ln_Privacy entry opens the form; the wait also requires a filled
        // input_nome and a hidden spinner, so the user's data has arrived.
        main.findViewById(R.id.menu).performClick();
        AppDriver.withText(main, "Il mio profilo");
        main.findViewById(R.id.Ln_Privacy).performClick();
        AppDriver.waitFor("the profile form", () -> AppDriver.current(main) instanceof Fragment_ModificaProfilo
                && text(main, R.id.input_nome).length() > 0 && !main.findViewById(R.id.spinner).isShown());
        return main.findViewById(R.id.input_citta);
    }

    private static View row(RecyclerView list, int i) {
        // measure(0, 0) passes an UNSPECIFIED spec and layout gives 1000 by 3000 pixels, so the
        // RecyclerView binds the rows that fit; getChildAt returns null for an index past them.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        return list.getChildAt(i);
    }

    private static void assertLogin(Activity from) {
        AppDriver.waitFor("the login screen", () -> {
            // peekNextStartedActivity leaves the intent queued; the wait ends only when the next
            // intent names Activity_Login.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return next != null && Activity_Login.class.getName().equals(next.getComponent().getClassName());
        });
        assertTrue(from.isFinishing());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean checked(Activity a, int id) {
        return ((Switch) a.findViewById(id)).isChecked();
    }

    private static void type(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    private static Pushwoosh.Event lastEvent() {
        List<Pushwoosh.Event> events = Pushwoosh.getInstance().getPostedEvents();
        // With no posted event this is get(-1), which throws IndexOutOfBoundsException.
        return events.get(events.size() - 1);
    }

    private static JSONObject profileUser(String uuid) {
        // Linear scan of the users array by "uuid"; an unknown uuid fails with an AssertionError
        // naming it.
        for (int i = 0; i < StandInServer.state().optJSONArray("users").length(); i++) {
            JSONObject u = StandInServer.state().optJSONArray("users").optJSONObject(i);
            if (u.optString("uuid").equals(uuid)) return u;
        }
        throw new AssertionError("no user " + uuid);
    }

    private static JSONObject profile(String uuid) {
        return profileUser(uuid).optJSONObject("profile");
    }

    static Dialog dialog() {
        // Only the newest dialog counts, and only while it is showing; a dismissed one gives null,
        // so waits keep polling.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    static List<String> dialogTexts() {
        AppDriver.waitFor("a dialog", () -> dialog() != null);
        List<String> out = new ArrayList<>();
        // Collects texts of shown, non-empty TextViews depth-first from the decor view; buttons
        // are included because Button extends TextView.
        collect(dialog().getWindow().getDecorView(), out);
        return out;
    }

    /** Waits for the dialog with this message and taps its "Chiudi". */
    static void close(String message) {
        AppDriver.waitFor("the message " + message, () -> dialog() != null);
        // On failure the assertion message lists every text seen in the dialog.
        assertTrue(dialogTexts().toString(), dialogTexts().contains(message));
        button("Chiudi");
    }

    static void button(String label) {
        tap(dialog(), label);
    }

    static void tap(Dialog d, String label) {
        List<View> found = new ArrayList<>();
        // Matching ignores case, so "Chiudi" also finds a label shown in capitals; the first match
        // in depth-first order is clicked and idle runs the resulting work.
        find(d.getWindow().getDecorView(), label, found);
        assertFalse("no " + label, found.isEmpty());
        found.get(0).performClick();
        AppDriver.idle();
    }

    private static void collect(View v, List<String> out) {
        // isShown is false if the view or any ancestor is hidden, so hidden texts are skipped.
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    private static void find(View v, String label, List<View> out) {
        if (v instanceof TextView && v.isShown() && label.equalsIgnoreCase(((TextView) v).getText().toString())) out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), label, out);
    }
}
