/*
 * Robolectric tests of the paying flows: QR payment with vouchers and a PIN, QR payment with a
 * menu choice, refusals, POS payment with an issued code, and conversion of paper vouchers from
 * the Online tab. Each test signs in through home, then taps through screens with tap, which
 * climbs to the nearest view with a click listener and idles the looper. next checks the class of
 * each activity that is started. scan checks which scanner activity was started for a result and
 * hands back a SCAN_RESULT extra in its place. Outcomes are checked on screen and in
 * StandInServer's state, through lastTransaction and cloud, which reads the balance over HTTP with
 * the session token.
 */
package com.app.day;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.day.Activity.ActivityMain;
import com.app.day.Activity.Scanner.act_PagamentoAutorizzato;
import com.app.day.Activity.Scanner.act_PagamentoPOSAutorizzato;
import com.app.day.Activity.Scanner.act_PinCodePagoQrCode;
import com.app.day.Activity.Scanner.act_ResultScannedOnline;
import com.app.day.Activity.Scanner.act_ResultScannedPagaPOS;
import com.app.day.Activity.Scanner.act_ResultScannedPagaQrCode;
import com.app.day.Activity.Scanner.act_ScannerOnline;
import com.app.day.Activity.Scanner.act_ScannerQrCode;
import com.app.day.Engine.Environment;
import com.app.day.Fragment.FragmentIntermediate;
import com.app.day.Fragment.Fragment_Online;
import com.app.day.Fragment.Fragment_Paga_QR_Intermedio;
import com.app.day.PagamentoPos.AccountStorage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Pay by QR code, pay at a POS, convert paper vouchers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class PayTest {

    /**
     * UUID of the account paired with the customer address used in most tests; lastTransaction and
     * cloud look it up.
     */
    private static final String GIULIA_ACCOUNT = "e0000000-0000-4000-8000-000000000002";

    @Before
    public void backend() {
        AppDriver.startBackend();
        // a new process: the conversion screen has not closed itself yet
        FragmentIntermediate.flagRestart = true;
    }

    /** Signed in on the home with the camera allowed; the first start's notification prompt is left open. */
    private static ActivityMain home(String user) {
        ActivityMain main = AppDriver.home(user);
        // Clears the activities started during sign-in, so the next started activity read later is
        // one the test caused.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // Granted after sign-in and before any scan screen is started.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return main;
    }

    static void tap(View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        // Idles after the click so posted work and started activities are in place before the next
        // assertion.
        AppDriver.idle();
    }

    /** The camera: zxing gives the scanned text back to the activity that started the scan screen. */
    private static void scan(ActivityMain main, Class<?> scanner, String text) {
        // Takes the activity started for a result and fails unless it is the expected scanner
        // class, then delivers RESULT_OK with the scanned text to main.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(scanner.getName(), started.intent.getComponent().getClassName());
        // Cleared so that next() sees the activity the result leads to, not the scanner itself.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
        AppDriver.idle();
    }

    /** The message of the popup on screen, or null. */
    private static String popup() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Gives null both when no dialog was ever shown and when the latest one is dismissed, so
        // waitForPopup keeps polling until the expected message appears.
        return d != null && d.isShowing() ? ((TextView) d.findViewById(android.R.id.message)).getText().toString() : null;
    }

    private static void closePopup() {
        ShadowDialog.getLatestDialog().dismiss();
        AppDriver.idle();
    }

    private static void waitForPopup(String text) {
        // Polls until the popup text equals the expected one, then dismisses it so later taps
        // reach the screen below.
        AppDriver.waitFor("\"" + text + "\"", () -> text.equals(popup()));
        closePopup();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        Activity a = AppDriver.next(from);
        // Fails on an activity of any other class before the unchecked cast, so the cast that
        // follows always matches cls.
        assertEquals(cls, a.getClass());
        return (T) a;
    }

    /** The electronic vouchers on cloud that the stand-in gives the account now. */
    private static int cloud(String account) throws Exception {
        // Asks the balance endpoint directly with the session token and sums quantity over every
        // entry of type cloud, ignoring other types; for example, quantities 10 and 4 give 14.
        HttpURLConnection c = (HttpURLConnection) new URL(Environment.API_USER_ACCOUNT + account + "/balance").openConnection();
        c.setRequestProperty("Authorization", "Bearer " + Environment.Token);
        try (InputStream in = c.getInputStream()) {
            JSONArray balances = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            int n = 0;
            for (int i = 0; i < balances.length(); i++)
                if ("cloud".equals(balances.getJSONObject(i).optString("type"))) {
                    JSONArray b = balances.getJSONObject(i).getJSONArray("balance");
                    for (int j = 0; j < b.length(); j++) n += b.getJSONObject(j).getInt("quantity");
                }
            return n;
        }
    }

    private static JSONObject lastTransaction(String account) {
        // Reads the state held by StandInServer and returns the last transaction of the matching
        // account; an unknown uuid gives null, and so does an empty transaction list.
        JSONArray accounts = StandInServer.state().optJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++)
            if (account.equals(accounts.optJSONObject(i).optString("uuid"))) {
                JSONArray t = accounts.optJSONObject(i).optJSONArray("transactions");
                return t.optJSONObject(t.length() - 1);
            }
        return null;
    }

    /** "Paga" tab, "Paga con QR code", then the scan of the shop's QR code. */
    private static act_ResultScannedPagaQrCode scanShop(ActivityMain main, String qr) {
        // performClick does not idle, so the tab click is followed by AppDriver.idle.
        main.findViewById(R.id.nav_bt_paga).performClick();
        AppDriver.idle();
        tap(main.findViewById(R.id.pagaQr));
        // The intermediate QR screen must be current before its scan button textView49 is tapped.
        assertTrue(AppDriver.current(main) instanceof Fragment_Paga_QR_Intermedio);
        tap(main.findViewById(R.id.textView49));
        scan(main, act_ScannerQrCode.class, qr);
        return next(main, act_ResultScannedPagaQrCode.class);
    }

    private static void plus(Activity screen, int times) {
        RecyclerView vouchers = screen.findViewById(R.id.rl_recicle);
        // Each tap adds one voucher on the first row; two taps give TOTALE 2 BUONI.
        for (int i = 0; i < times; i++) tap(vouchers.getChildAt(0).findViewById(R.id.plus));
    }

    private static void pin(Activity screen, String digits) {
        int[] ids = {R.id.cod_aut_numb_1, R.id.cod_aut_numb_2, R.id.cod_aut_numb_3, R.id.cod_aut_numb_4, R.id.cod_aut_numb_5, R.id.cod_aut_numb_6};
        // Sets one digit in each of the six fields; digits needs at least six characters, or
        // substring throws.
        for (int i = 0; i < ids.length; i++) ((EditText) screen.findViewById(ids[i])).setText(digits.substring(i, i + 1));
        tap(screen.findViewById(R.id.conferma_pagamento));
    }

    @Test
    public void payByQrCodeWithThePin() throws Exception {
        ActivityMain main = home("giulia.bianchi@example.com");
        act_ResultScannedPagaQrCode choice = scanShop(main, "QR-POS-0001");
        List<String> seen = AppDriver.texts(choice);
        assertTrue(seen.toString(), seen.contains("Trattoria da Nino") && seen.contains("Via Dante, Milano")
                && seen.contains("Valore buono 10,00 €") && seen.contains("TOTALE 0 BUONI"));
        // Confirming with no voucher chosen is refused with a popup, closed before vouchers are
        // added.
        tap(choice.findViewById(R.id.conferma_pagamento));
        assertEquals("Devi selezionare almeno 1 buono", popup());
        closePopup();

        // Two vouchers of 10,00 € each: the receipt shows 20,00 €, the transaction amount is 20.0,
        // and the cloud count falls from 14 to 12.
        plus(choice, 2);
        assertEquals("TOTALE 2 BUONI", ((TextView) choice.findViewById(R.id.textView50)).getText().toString());
        tap(choice.findViewById(R.id.conferma_pagamento));
        act_PinCodePagoQrCode pin = next(choice, act_PinCodePagoQrCode.class);
        pin(pin, "123456");
        act_PagamentoAutorizzato receipt = next(pin, act_PagamentoAutorizzato.class);
        seen = AppDriver.texts(receipt);
        JSONObject paid = lastTransaction(GIULIA_ACCOUNT);
        // The first visible text is the date and time, with two spaces between them.
        assertTrue(seen.toString(), seen.contains("Trattoria da Nino") && seen.contains("Via Dante, 12 20121 Milano")
                && seen.contains("Importo totale") && seen.contains("20,00 €") && seen.get(0).matches("\\d{1,2}/\\d\\d/\\d{4}  \\d\\d:\\d\\d"));
        // The second-to-last text is the operation code, OP followed by eight digits.
        assertTrue(seen.toString(), seen.get(seen.size() - 2).matches("OP\\d{8}"));
        assertEquals("Pagamento in app presso Trattoria da Nino", paid.optString("description"));
        assertEquals(20.0, paid.optDouble("amount"), 0.001);
        assertEquals(12, cloud(GIULIA_ACCOUNT));
    }

    /** Employees with meal choice pick a menu first; no PIN is asked and the receipt shows the menu. */
    @Test
    public void qrPaymentWithAMenuChoice() throws Exception {
        // For the employee account, pagaQr shows the menu list first, and the scan waits until a
        // menu is chosen.
        ActivityMain main = home("mario.rossi@example.com");
        main.findViewById(R.id.nav_bt_paga).performClick();
        AppDriver.idle();
        tap(main.findViewById(R.id.pagaQr));
        AppDriver.waitFor("the menus", () -> main.findViewById(R.id.rl_recicle_menu).isShown());
        // Scanning with no menu chosen is refused with a popup before any scanner starts.
        tap(main.findViewById(R.id.textView49));
        assertEquals("Devi selezionare almeno 1 menu", popup());
        closePopup();
        assertNotNull(AppDriver.withText(main, "Menu veloce"));
        // The menu is chosen by its visible text; tap climbs to its clickable row.
        tap(AppDriver.withText(main, "Menu veloce"));
        tap(main.findViewById(R.id.textView49));
        scan(main, act_ScannerQrCode.class, "QR-POS-0002");
        act_ResultScannedPagaQrCode choice = next(main, act_ResultScannedPagaQrCode.class);
        assertTrue(AppDriver.texts(choice).toString(), AppDriver.texts(choice).contains("Menù Selezionato:  Menu veloce"));
        tap(choice.findViewById(R.id.conferma_pagamento));
        act_PagamentoAutorizzato receipt = next(choice, act_PagamentoAutorizzato.class);
        List<String> seen = AppDriver.texts(receipt);
        assertTrue(seen.toString(), seen.contains("Bar Centrale") && seen.contains("Menù Selezionato:") && seen.contains("Menu veloce"));
        // The description carries the menu's code in parentheses after the shop name.
        assertEquals("Pagamento in app presso Bar Centrale (MENU_VELOCE)",
                lastTransaction("e0000000-0000-4000-8000-000000000001").optString("description"));
    }

    /** Refusals: an unknown QR code, then a wrong PIN, change nothing. */
    @Test
    public void refusedQrCodeAndWrongPinChangeNothing() throws Exception {
        ActivityMain main = home("giulia.bianchi@example.com");
        // Snapshot compared as a string at the end, showing that no transaction was added.
        JSONObject before = lastTransaction(GIULIA_ACCOUNT);
        main.findViewById(R.id.nav_bt_paga).performClick();
        AppDriver.idle();
        tap(main.findViewById(R.id.pagaQr));
        tap(main.findViewById(R.id.textView49));
        scan(main, act_ScannerQrCode.class, "QR-SCONOSCIUTO");
        // An unknown code gives a popup, and the spinner must be hidden afterwards so the screen
        // is ready for the next scan.
        waitForPopup("QR code non riconosciuto");
        assertFalse(main.getSpinner().isShown());

        tap(main.findViewById(R.id.textView49));
        scan(main, act_ScannerQrCode.class, "QR-POS-0001");
        act_ResultScannedPagaQrCode choice = next(main, act_ResultScannedPagaQrCode.class);
        plus(choice, 1);
        tap(choice.findViewById(R.id.conferma_pagamento));
        act_PinCodePagoQrCode pin = next(choice, act_PinCodePagoQrCode.class);
        // A PIN other than 123456, the one accepted in the first test, is refused; the PIN screen
        // stays open and the count stays at 14.
        pin(pin, "654321");
        waitForPopup("Codice di autorizzazione errato");
        assertFalse(pin.isFinishing());
        assertEquals(14, cloud(GIULIA_ACCOUNT));
        assertEquals(before.toString(), lastTransaction(GIULIA_ACCOUNT).toString());
    }

    @Test
    public void payAtAPosWithACode() throws Exception {
        ActivityMain main = home("giulia.bianchi@example.com");
        main.findViewById(R.id.nav_bt_paga).performClick();
        AppDriver.idle();
        // pagaPos needs no scan and opens the voucher choice directly.
        tap(main.findViewById(R.id.pagaPos));
        act_ResultScannedPagaPOS choice = next(main, act_ResultScannedPagaPOS.class);
        plus(choice, 1);
        // One voucher gives the singular BUONO and € 10,00, and the cloud count falls from 14 to
        // 13.
        assertEquals("TOTALE 1 BUONO", ((TextView) choice.findViewById(R.id.textView50)).getText().toString());
        assertEquals("€ 10,00", ((TextView) choice.findViewById(R.id.textView51)).getText().toString());
        tap(choice.findViewById(R.id.conferma_pagamento));
        act_PagamentoPOSAutorizzato code = next(choice, act_PagamentoPOSAutorizzato.class);
        String issued = ((TextView) code.findViewById(R.id.codice_op)).getText().toString();
        JSONObject paid = lastTransaction(GIULIA_ACCOUNT);
        assertEquals("Pagamento POS con codice " + issued, paid.optString("description"));
        // The issued code is also kept on the device through AccountStorage, read back here with
        // the code screen as context.
        assertEquals(issued, AccountStorage.GetAccount(code));
        String info = ((TextView) code.findViewById(R.id.textView59)).getText().toString();
        // (?s) lets .* cross the blank line, so 10,00 € may appear anywhere after the instruction.
        assertTrue(info, info.matches("(?s)Codice valido fino alle ore \\d\\d:\\d\\d del giorno \\d\\d-\\d\\d-\\d{4}\n\nComunica il codice.*10,00 €.*"));
        assertEquals(13, cloud(GIULIA_ACCOUNT));

        tap(code.findViewById(R.id.codividi));
        // Sharing starts a chooser whose EXTRA_INTENT is the SEND intent, with text starting with
        // the issued code.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Comunica il codice all'esercente " + issued));
    }

    /** The Online tab (customers of type "F") joins FragmentIntermediate through "Converti buono cartaceo". */
    @Test
    public void convertPaperVouchersFromTheOnlineTab() {
        ActivityMain main = home("giulia.bianchi@example.com");
        main.findViewById(R.id.nav_bt_online).performClick();
        AppDriver.waitFor("the online tab", () -> AppDriver.current(main) instanceof Fragment_Online);
        assertTrue(AppDriver.texts(main).contains("Converti i tuoi buoni e spendili online sui siti partner"));
        // textView97C opens the conversion screen, while the Online navigation item stays checked.
        tap(main.findViewById(R.id.textView97C));
        assertTrue(AppDriver.current(main) instanceof FragmentIntermediate);
        assertTrue(main.getNavigation().getMenu().findItem(R.id.nav_bt_online).isChecked());

        tap(main.findViewById(R.id.textView49));
        scan(main, act_ScannerOnline.class, "PV-EP-000001");
        act_ResultScannedOnline first = next(main, act_ResultScannedOnline.class);
        assertTrue(AppDriver.texts(first).containsAll(List.of("1 BUONO", "PV-EP-000001")));
        // Closing the result screen keeps the scanned voucher, so the second scan shows both codes
        // joined by a space.
        tap(first.findViewById(R.id.chiudi));
        tap(main.findViewById(R.id.textView49));
        scan(main, act_ScannerOnline.class, "PV-EP-000002");
        act_ResultScannedOnline both = next(main, act_ResultScannedOnline.class);
        assertTrue(AppDriver.texts(both).toString(), AppDriver.texts(both).containsAll(List.of("2 BUONI", "PV-EP-000001 PV-EP-000002")));
        tap(both.findViewById(R.id.txt_prosegui));
        // Confirming converts the scanned vouchers; the screen finishes when done, and a toast
        // gives the count and total.
        AppDriver.waitFor("the conversion", both::isFinishing);
        assertEquals("2 buoni convertiti in buoni online per 12,29 €", ShadowToast.getTextOfLatestToast());
        // The state marks the first two paper vouchers converted, and the balance is requested
        // again afterwards.
        JSONArray paper = StandInServer.state().optJSONArray("paper_vouchers");
        assertTrue(paper.optJSONObject(0).optBoolean("converted") && paper.optJSONObject(1).optBoolean("converted"));
        assertTrue(StandInServer.requests().contains("GET /user_accounts/" + GIULIA_ACCOUNT + "/balance"));
        // Only the first 26 characters, the length of "Conversione buono cartaceo", are compared,
        // since the description goes on after them.
        assertEquals("Conversione buono cartaceo", lastTransaction(GIULIA_ACCOUNT).optString("description").substring(0, 26));
    }

    /** A refused voucher shows why, converts nothing and does not stay in the scanned list. */
    @Test
    public void aRefusedVoucherIsNotKept() {
        ActivityMain main = home("giulia.bianchi@example.com");
        main.findViewById(R.id.nav_bt_online).performClick();
        AppDriver.waitFor("the online tab", () -> AppDriver.current(main) instanceof Fragment_Online);
        tap(main.findViewById(R.id.textView97C));
        tap(main.findViewById(R.id.textView49));
        scan(main, act_ScannerOnline.class, "PV-TR-000009");
        act_ResultScannedOnline refused = next(main, act_ResultScannedOnline.class);
        // Confirming sends the voucher, and the refusal popup names it.
        tap(refused.findViewById(R.id.txt_prosegui));
        waitForPopup("Il buono PV-TR-000009 è già stato convertito");
        // After the refusal the list shows 0 BUONI and no longer holds the code.
        assertTrue(AppDriver.texts(refused).toString(), AppDriver.texts(refused).contains("0 BUONI")
                && !AppDriver.texts(refused).contains("PV-TR-000009"));
        tap(refused.findViewById(R.id.chiudi));

        tap(main.findViewById(R.id.textView49));
        // A new scan after closing starts from the emptied list, so only this voucher is counted.
        scan(main, act_ScannerOnline.class, "PV-TR-000001");
        act_ResultScannedOnline next = next(main, act_ResultScannedOnline.class);
        assertTrue(AppDriver.texts(next).toString(), AppDriver.texts(next).containsAll(List.of("1 BUONO", "PV-TR-000001")));
        tap(next.findViewById(R.id.txt_prosegui));
        AppDriver.waitFor("the conversion", next::isFinishing);
        // One voucher gives the singular wording and its own amount.
        assertEquals("1 buono convertito in buoni online per 8,00 €", ShadowToast.getTextOfLatestToast());
    }
}
