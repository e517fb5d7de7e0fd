/*
 * Robolectric end-to-end tests for the CadHoc screens, driven through AppDriver against
 * StandInServer. Before every test the backend is reset, so voucher statuses and balances start
 * from the same data. Each test signs ANNA in, moves through the screens with clicks, and checks
 * two things: the texts on screen, and the backend's stored state read through cadhoc() and
 * voucher(). The backend's request log is read through transactionRequests(). otherDevice posts
 * straight to the backend to model the same user acting on another phone. Dialogs are read and
 * tapped through the latest showing dialog, using dialogTexts and press.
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
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.app.day.Activity.ActivityMain;
import com.app.day.Activity.Scanner.act_ResultScannedCadHoc;
import com.app.day.Activity.Scanner.act_ScannerQrCodeCadHoc;
import com.app.day.Beans.Item_Account_SaldoBuoni;
import com.app.day.Engine.Environment;
import com.app.day.Engine.MethodSelectorCh;
import com.app.day.Fragment.Account.Fragment_Account;
import com.app.day.Fragment.Cadhoc.FragmentCadHocList;
import com.app.day.Fragment.Cadhoc.Fragment_CadHoc_AddBuoniCloud;
import com.app.day.Fragment.Cadhoc.Fragment_CadHoc_BuoniInCredito;
import com.app.day.Fragment.Cadhoc.Fragment_CadHoc_Movimenti;
import com.app.day.Fragment.Cadhoc.pagaCadHoc.Fragment_EsitoPagamentoCadhoc;
import com.app.day.Fragment.Cadhoc.pagaCadHoc.Fragment_Paga_CadHocWallet;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.Code128Reader;
import com.pushwoosh.Pushwoosh;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ActivityReflector;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Reflector;

import standin.StandInServer;

/** CadHoc pay, movements, loading vouchers, voucher and wallet lists, activation. */
@RunWith(RobolectricTestRunner.class)
public class CadHocTest {

    private static final String ANNA = "anna.neri@example.com";
    /**
     * This must match the "owner" field of her accounts at the backend, because cadhoc() finds her
     * CadHoc account by it.
     */
    private static final String ANNA_UUID = "a0000000-0000-4000-8000-000000000004";

    @Before
    public void backend() {
        AppDriver.startBackend();
    }

    // ------------------------------------------------------------------ pay with vouchers and wallet

    @Test
    public void payGivesBarcodesAndCancelGivesTheVouchersBack() throws Exception {
        // The total of 130 € is 90 € in vouchers plus 40 € in the wallet.
        ActivityMain main = pay();
        assertEquals("130,00 €", text(main, R.id.textViewAmount));
        assertEquals("90,00 €", text(main, R.id.textView97_imp2));
        assertEquals("40,00 €", text(main, R.id.textView97_imp4));

        // For 35 €, vouchers alone cover the amount: 35 € from vouchers, 0 € from the wallet, 35 €
        // in all.
        amount(main, "35");
        assertEquals("35,00 €", text(main, R.id.textView97_imp));
        assertEquals("0,00 €", text(main, R.id.textView97_imp3));
        assertEquals("35,00 €", text(main, R.id.textView100));
        // textView98 is the pay button, and it leads to the barcode cards.
        main.findViewById(R.id.textView98).performClick();
        AppDriver.waitFor("the barcodes", () -> AppDriver.current(main) instanceof Fragment_EsitoPagamentoCadhoc);

        // the earliest expiring voucher (25 €) and one of 10 €, one swipeable card each
        assertEquals("used", voucher("CH0000205").optString("status"));
        // Both vouchers are marked used at the backend as soon as the barcodes are issued.
        assertEquals("used", voucher("CH0000201").optString("status"));
        // The counter shows the shown card's position out of the card count.
        assertEquals("1/2", text(main, R.id.textView110));
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(1);
        AppDriver.idle();
        assertEquals("2/2", text(main, R.id.textView110));
        // The card is picked by its code text, and its drawn barcode must decode to that same
        // code.
        assertEquals("2000000000205", barcode(main, "2000000000205"));
        assertTrue(AppDriver.texts(main).contains("25,00€"));
        // The CH_ActionPagaCount push tag counts payments, and this is the first one.
        assertEquals(1, Pushwoosh.getInstance().getRecordedTags().get("CH_ActionPagaCount"));

        main.findViewById(R.id.textView133).performClick();
        assertTrue(dialogTexts().contains("Si vuole annullare l'operazione?"));
        // Confirming the cancel hands both vouchers back at the backend and returns to the pay
        // screen with the amount field cleared.
        press("SI");
        AppDriver.waitFor("the pay screen", () -> AppDriver.current(main) instanceof Fragment_Paga_CadHocWallet);
        assertEquals("available", voucher("CH0000205").optString("status"));
        assertEquals("available", voucher("CH0000201").optString("status"));
        assertEquals("130,00 €", text(main, R.id.textViewAmount));
        assertEquals("", text(main, R.id.textView132));
    }

    @Test
    public void afterAVoucherPaymentThePayScreenShowsTheNewBalance() {
        ActivityMain main = pay();
        amount(main, "35");
        main.findViewById(R.id.textView98).performClick();
        AppDriver.waitFor("the barcodes", () -> AppDriver.current(main) instanceof Fragment_EsitoPagamentoCadhoc);
        // Going back from the barcodes reloads the balance: 130 − 35 = 95 in all, and 90 − 35 = 55
        // in vouchers.
        main.getOnBackPressedDispatcher().onBackPressed();
        AppDriver.waitFor("the new balance", () -> AppDriver.current(main) instanceof Fragment_Paga_CadHocWallet
                && text(main, R.id.textViewAmount).equals("95,00 €"));
        assertEquals("55,00 €", text(main, R.id.textView97_imp2));

        // the refreshed vouchers are the ones left: 55 € more go through at the stand-in
        amount(main, "55");
        main.findViewById(R.id.textView98).performClick();
        AppDriver.waitFor("the barcodes", () -> AppDriver.current(main) instanceof Fragment_EsitoPagamentoCadhoc);
        // Paying the remaining 55 € gives four cards, and the payment tag reaches 2.
        assertEquals(4, ((ViewPager) main.findViewById(R.id.viewPager)).getAdapter().getCount());
        assertEquals(2, Pushwoosh.getInstance().getRecordedTags().get("CH_ActionPagaCount"));
    }

    @Test
    public void amountOverTheBalanceOrEmptyIsRefusedAndTheChoiceCanBeChanged() throws Exception {
        ActivityMain main = pay();
        // 200 € is over the 130 € available, so it is refused. An empty amount is refused with its
        // own message, and Pay stays disabled.
        amount(main, "200");
        assertTrue(dialogTexts().contains("Hai inserito un importo superiore alla tua disponibilità"));
        press("Chiudi");
        amount(main, "");
        assertTrue(dialogTexts().contains("E' stato inserito un importo non corretto"));
        press("Chiudi");
        assertFalse(main.findViewById(R.id.textView98).isEnabled());

        // 35 € = 25 + 10; one more 10 € goes over the amount and asks first; one 25 € less is
        // covered by the wallet
        amount(main, "35");
        main.findViewById(R.id.layoutBuoni_C).performClick();
        AppDriver.idle();
        RecyclerView list = main.findViewById(R.id.rl_elenco_buoni);
        // Row 0 holds the 10 € vouchers. One more pushes the chosen vouchers to 25 + 10 + 10 = 45
        // €, so the app asks first.
        row(list, 0).findViewById(R.id.bt_plus).performClick();
        AppDriver.idle();
        assertTrue(dialogTexts().contains("Il valore Cadhoc erogabile è differente dal valore inserito. Sei sicuro di volere continuare?"));
        press("CONTINUA");
        assertEquals("45,00 €", text(main, R.id.textView100));
        // Removing the 25 € voucher in row 1 leaves 20 € in vouchers. The wallet then supplies the
        // 15 € still missing, for a total of 35 €.
        row(list, 1).findViewById(R.id.bt_meno).performClick();
        AppDriver.idle();
        assertEquals("20,00 €", text(main, R.id.textView97_imp));
        assertEquals("15,00 €", text(main, R.id.textView97_imp3));
        assertEquals("35,00 €", text(main, R.id.textView100));

        main.findViewById(R.id.textView98).performClick();
        AppDriver.waitFor("the barcodes", () -> AppDriver.current(main) instanceof Fragment_EsitoPagamentoCadhoc);
        // The backend records one payment of "35.00" with two vouchers, and the 25 € voucher it
        // was not given stays available.
        JSONObject payment = cadhoc().getJSONArray("payments").getJSONObject(0);
        assertEquals(2, payment.getJSONArray("vouchers").length());
        assertEquals("35.00", payment.optString("amount"));
        assertEquals("available", voucher("CH0000205").optString("status"));
        assertEquals(3, ((ViewPager) main.findViewById(R.id.viewPager)).getAdapter().getCount());
    }

    @Test
    public void aRefusedPaymentShowsItsMessageAndChangesNothing() throws Exception {
        // the wallet is spent on another phone: no voucher makes 5 €, Pay waits for one chosen by hand
        otherDevice("cadhoc/pay_barcode", "{\"payment\":{\"vouchers\":[],\"wallet\":[{\"amount\":\"40.0\"}]}}");
        ActivityMain main = pay();
        amount(main, "5");
        assertFalse(main.findViewById(R.id.textView98).isEnabled());
        main.findViewById(R.id.layoutBuoni_C).performClick();
        AppDriver.idle();
        RecyclerView list = main.findViewById(R.id.rl_elenco_buoni);
        row(list, 0).findViewById(R.id.bt_plus).performClick();
        AppDriver.idle();
        press("CONTINUA");
        // Once the user accepts the higher 10 € choice, Pay is enabled; removing that voucher
        // disables it again.
        assertTrue(main.findViewById(R.id.textView98).isEnabled());
        row(list, 0).findViewById(R.id.bt_meno).performClick();
        AppDriver.idle();
        assertFalse(main.findViewById(R.id.textView98).isEnabled());

        // the two 25 € vouchers are spent elsewhere (another phone) after the screen was opened
        otherDevice("cadhoc/pay_barcode", "{\"payment\":{\"vouchers\":[{\"amount\":\"25.0\",\"quantity\":2}],\"wallet\":[]}}");
        // The backend state is saved as text so the test can show that the refused payment changed
        // nothing.
        String before = cadhoc().toString();
        amount(main, "25");
        main.findViewById(R.id.textView98).performClick();
        // The backend's refusal for the missing 25 € vouchers appears in an "Errore" dialog, and
        // the pay screen stays open.
        AppDriver.waitFor("the refusal", () -> dialogTexts().contains("Buoni insufficienti da 25,00 €"));
        assertTrue(dialogTexts().contains("Errore"));
        assertTrue(AppDriver.current(main) instanceof Fragment_Paga_CadHocWallet);
        assertEquals(before, cadhoc().toString());
    }

    /** Vouchers of 5,10 € that make up the amount exactly pay it alone, with nothing from the wallet. */
    @Test
    public void vouchersThatMakeUpTheAmountNeedNoWallet() throws Exception {
        // The static balance list is filled directly, so scegliRisorse runs without any screen.
        Environment.structListSaldoBuoni = new ArrayList<>();
        Environment.structListSaldoBuoni.add(new Item_Account_SaldoBuoni(new JSONObject("{\"type\":\"cadhoc\","
                + "\"balance_expiry\":[{\"amount\":\"5.10\",\"quantity\":\"3\",\"expiry_date\":\"2027-12-31\"}],"
                + "\"wallet_expiry\":[{\"amount\":\"5.00\",\"expiry_date\":\"2027-12-31\"}]}")));
        // Three vouchers of 5,10 € make 15,30 € exactly, so all three are chosen and nothing comes
        // from the wallet.
        MethodSelectorCh.Result chosen = MethodSelectorCh.scegliRisorse(15.30);
        assertEquals(3, chosen.getFirstValue().size());
        assertTrue(chosen.getSecondValue().isEmpty());
    }

    // ------------------------------------------------------------------ movements

    @Test
    public void movementsByMonthWithTheirReceipt() throws Exception {
        ActivityMain main = AppDriver.home(ANNA);
        main.findViewById(R.id.ln_movimentiCadhoc).performClick();
        // Waiting for the first request and for the refresh spinner to stop makes sure the current
        // month has loaded.
        AppDriver.waitFor("the movements", () -> AppDriver.current(main) instanceof Fragment_CadHoc_Movimenti
                && transactionRequests() == 1 && !((SwipeRefreshLayout) main.findViewById(R.id.pullToRefresh)).isRefreshing());
        LinearLayout months = main.findViewById(R.id.ln_selector_mese);
        // There are twelve month tabs, and tab 0 is the current month.
        assertEquals(12, months.getChildCount());
        assertEquals("MESE CORRENTE", text(months.getChildAt(0), R.id.textView127));

        // the gift card bought 20 days ago, in its month
        LocalDate now = LocalDate.now(), then = now.minusDays(20);
        // The tab index is the number of months back. For example, on 5 January "then" is 16
        // December: 1×12 + 1 − 12 = 1. When "then" falls in the current month, the index is 0 and
        // no click is needed.
        int tab = (now.getYear() - then.getYear()) * 12 + now.getMonthValue() - then.getMonthValue();
        if (tab > 0) {
            months.getChildAt(tab).findViewById(R.id.textView127).performClick();
            AppDriver.waitFor("the month", () -> transactionRequests() == 2
                    && !((SwipeRefreshLayout) main.findViewById(R.id.pullToRefresh)).isRefreshing());
        }
        ExpandableListView list = main.findViewById(R.id.lista_movimenti);
        int group = -1;
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            // Groups are matched by their date string in yyyyMMdd form.
            if (then.format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE).equals(
                    ((com.app.day.Beans.GiftCardCadhoc.itemMovimentiDetails) list.getExpandableListAdapter().getGroup(g)).getDate())) {
                group = g;
            }
        }
        list.expandGroup(group);
        list.setSelectedGroup(group);
        AppDriver.idle();
        assertTrue(AppDriver.texts(main).contains("Ordine n. 1001"));
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the home's own requests (notification permission) are not the receipt
        }
        // Tapping the receipt saves "ricevuta_ordine_1001.pdf" in the app's Downloads folder. It
        // then starts a viewer for the PDF type, and the saved file must not be empty.
        AppDriver.withText(main, "Ricevuta acquisto").performClick();
        AppDriver.waitFor("the receipt", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals("application/pdf", viewer.getType());
        File pdf = new File(main.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "ricevuta_ordine_1001.pdf");
        assertTrue(pdf.length() > 0);

        // one request a month: the two months shown (this one and the last) are not asked for again
        for (int again : new int[] {1, 0, 1}) {
            months.getChildAt(again).findViewById(R.id.textView127).performClick();
            AppDriver.waitFor("the month", () -> transactionRequests() == 2
                    && !((SwipeRefreshLayout) main.findViewById(R.id.pullToRefresh)).isRefreshing());
        }
        assertEquals(2, transactionRequests());

        // a pull asks for the month shown again: a payment made meanwhile on another phone shows
        months.getChildAt(0).findViewById(R.id.textView127).performClick();
        AppDriver.idle();
        int shown = list.getExpandableListAdapter().getGroupCount();
        // A payment made after the current month was shown adds one group, but only once the pull
        // asks again.
        otherDevice("cadhoc/pay_barcode", "{\"payment\":{\"vouchers\":[{\"amount\":\"25.0\",\"quantity\":1}],\"wallet\":[]}}");
        pull(main, R.id.pullToRefresh);
        AppDriver.waitFor("the month again", () -> transactionRequests() == 3
                && !((SwipeRefreshLayout) main.findViewById(R.id.pullToRefresh)).isRefreshing());
        assertEquals(shown + 1, list.getExpandableListAdapter().getGroupCount());
    }

    // ------------------------------------------------------------------ load vouchers as credit

    @Test
    public void aScannedVoucherIsLoadedAndTheBalanceGrows() throws Exception {
        ActivityMain main = loadScreen();
        main.findViewById(R.id.textView49).performClick();
        AppDriver.idle();
        // the first scan asks for the camera; the person allows it
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent scan = shadowOf(main).getNextStartedActivity();
        assertEquals(act_ScannerQrCodeCadHoc.class.getName(), scan.getComponent().getClassName());
        // the camera reads the voucher: zxing's result goes back to ActivityMain
        Intent read = new Intent().putExtra("SCAN_RESULT", "CH-1000-0001").putExtra("SCAN_RESULT_FORMAT", "CODE_128");
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, read);
        Activity result = AppDriver.next(main);
        assertTrue(result instanceof act_ResultScannedCadHoc);
        assertTrue(AppDriver.texts(result).contains("CH-1000-0001"));
        result.findViewById(R.id.txt_prosegui).performClick();
        AppDriver.waitFor("the voucher loaded", result::isFinishing);
        // The voucher is now "available" at the backend, and the toast names its value.
        assertEquals("Buono da 25,00 € caricato nel tuo credito CadHoc", ShadowToast.getTextOfLatestToast());
        assertEquals("available", voucher("CH-1000-0001").optString("status"));

        backTo(main);
        AppDriver.waitFor("the home", () -> AppDriver.current(main) instanceof Fragment_Account);
        // The home shows the 25 € added: 90 + 25 = 115 in vouchers, and 130 + 25 = 155 in all.
        assertTrue(AppDriver.texts(main).contains("115,00 €"));
        assertTrue(AppDriver.texts(main).contains("155,00 €"));
    }

    @Test
    public void aTypedSerialAlreadyLoadedOrUnknownIsRefused() throws Exception {
        ActivityMain main = loadScreen();
        String before = cadhoc().toString();
        // One serial was already loaded and one is unknown. Each is refused with its own dialog,
        // and the result screen stays open until "chiudi" is tapped.
        for (String[] serial : new String[][] {{"CH-0999-0009", "Il buono è già stato caricato"},
                {"CH-1234-5678", "Buono non riconosciuto: controlla il numero di serie"}}) {
            main.findViewById(R.id.textView92).performClick();
            AppDriver.idle();
            assertTrue(dialogTexts().contains("Inserisci il N° Serie"));
            ((MaterialDialog) dialog()).getInputEditText().setText(serial[0]);
            press("OK");
            Activity result = AppDriver.next(main);
            result.findViewById(R.id.txt_prosegui).performClick();
            AppDriver.waitFor("the refusal", () -> dialogTexts().contains(serial[1]));
            assertFalse(result.isFinishing());
            press("Chiudi");
            result.findViewById(R.id.chiudi).performClick();
        }
        // Neither refusal changes the account at the backend, and the app ends on the load screen.
        assertEquals(before, cadhoc().toString());
        backTo(main);
        assertTrue(AppDriver.current(main) instanceof Fragment_CadHoc_BuoniInCredito);
    }

    // ------------------------------------------------------------------ voucher and wallet lists

    @Test
    public void voucherAndWalletListsWithFiltersAndRefresh() throws Exception {
        ActivityMain main = AppDriver.home(ANNA);
        main.findViewById(R.id.ln_buoni_cadhoc).performClick();
        AppDriver.waitFor("the lists", () -> AppDriver.current(main) instanceof FragmentCadHocList);
        ExpandableListView vouchers = main.findViewById(R.id.lista_movimenti);
        // The 10 vouchers split by filter into 6 valid, 3 used and 1 expired.
        assertEquals(10, vouchers.getExpandableListAdapter().getGroupCount());
        filter(main, "Validi");
        assertEquals(6, vouchers.getExpandableListAdapter().getGroupCount());
        assertEquals("Validi", text(main, R.id.textView57));
        filter(main, "Utilizzati");
        assertEquals(3, vouchers.getExpandableListAdapter().getGroupCount());
        filter(main, "Scaduti");
        assertEquals(1, vouchers.getExpandableListAdapter().getGroupCount());
        vouchers.expandGroup(0);
        AppDriver.idle();
        assertTrue(AppDriver.texts(main).contains("Numero: CH0000210"));

        // loaded elsewhere: a pull shows it
        filter(main, "Validi");
        // A voucher loaded through the backend appears only after a pull, raising the valid count
        // from 6 to 7.
        otherDevice("users/" + ANNA_UUID + "/add_cadhoc_voucher", "{\"voucher.code\":\"CH-1000-0002\"}");
        pull(main, R.id.pullToRefresh_buoni);
        AppDriver.waitFor("the new voucher", () -> vouchers.getExpandableListAdapter().getGroupCount() == 7);

        AppDriver.withText(main, "Wallet").performClick();
        RecyclerView wallet = main.findViewById(R.id.rl_view_wallet);
        // The wallet list has 3 entries: 2 valid and 1 expired. The "Wallet scaduto" label
        // disappears under the "Validi" filter.
        AppDriver.waitFor("the wallet", () -> wallet.getAdapter() != null && wallet.getAdapter().getItemCount() == 3);
        assertTrue(AppDriver.texts(main).contains("Wallet scaduto"));
        filter(main, "Validi");
        assertEquals(2, wallet.getAdapter().getItemCount());
        assertFalse(AppDriver.texts(main).contains("Wallet scaduto"));
        filter(main, "Scaduti");
        assertEquals(1, wallet.getAdapter().getItemCount());
    }

    // ------------------------------------------------------------------ activate vouchers

    @Test
    public void activatedVouchersShowInTheWallet() throws Exception {
        ActivityMain main = AppDriver.home(ANNA);
        main.findViewById(R.id.Ln_Attiva_CH).performClick();
        AppDriver.waitFor("activate", () -> AppDriver.current(main) instanceof Fragment_CadHoc_AddBuoniCloud);
        // Tapping Attiva with no count chosen shows the error and sends nothing.
        main.findViewById(R.id.txt_prosegui).performClick();
        AppDriver.idle();
        assertTrue(dialogTexts().contains("Devi selezionare almeno 1 buono"));
        press("Chiudi");

        RecyclerView list = main.findViewById(R.id.rl_recicle);
        // Two taps on row 0 select two 10 € vouchers, so the total reads 20,00 €.
        row(list, 0).findViewById(R.id.bt_plus).performClick();
        row(list, 0).findViewById(R.id.bt_plus).performClick();
        AppDriver.idle();
        assertEquals("20,00 €", text(main, R.id.totale));
        main.findViewById(R.id.txt_prosegui).performClick();
        AppDriver.waitFor("the home", () -> AppDriver.current(main) instanceof Fragment_Account && AppDriver.current(main).isResumed());
        assertTrue(dialogTexts().contains("Hai trasferito 2 buoni nel wallet per un totale di 20,00 €"));
        press("Chiudi");
        // The home shows the move: vouchers drop from 90 to 70, and the wallet rises from 40 to
        // 60.
        assertTrue(AppDriver.texts(main).contains("70,00 €"));
        assertTrue(AppDriver.texts(main).contains("60,00 €"));

        main.findViewById(R.id.ln_buoni_cadhoc).performClick();
        AppDriver.waitFor("the lists", () -> AppDriver.current(main) instanceof FragmentCadHocList);
        AppDriver.withText(main, "Wallet").performClick();
        RecyclerView wallet = main.findViewById(R.id.rl_view_wallet);
        // After the move the wallet list has 4 entries, and exactly two vouchers at the backend
        // have status "wallet".
        AppDriver.waitFor("the wallet", () -> wallet.getAdapter() != null && wallet.getAdapter().getItemCount() == 4);
        int moved = 0;
        for (int i = 0; i < cadhoc().getJSONArray("vouchers").length(); i++) {
            moved += "wallet".equals(cadhoc().getJSONArray("vouchers").getJSONObject(i).optString("status")) ? 1 : 0;
        }
        assertEquals(2, moved);
    }

    // ------------------------------------------------------------------ helpers

    private static ActivityMain pay() {
        ActivityMain main = AppDriver.home(ANNA);
        main.findViewById(R.id.nav_bt_paga).performClick();
        AppDriver.waitFor("the pay screen", () -> AppDriver.current(main) instanceof Fragment_Paga_CadHocWallet);
        return main;
    }

    private static ActivityMain loadScreen() {
        ActivityMain main = AppDriver.home(ANNA);
        main.findViewById(R.id.ln_wallet).performClick();
        AppDriver.waitFor("the load screen", () -> AppDriver.current(main) instanceof Fragment_CadHoc_BuoniInCredito);
        return main;
    }

    /** Types the amount and presses the keyboard's DONE. */
    private static void amount(ActivityMain main, String text) {
        EditText amount = main.findViewById(R.id.textView132);
        amount.setText(text);
        // The amount is checked only when DONE is sent, so setText alone would not trigger the
        // app's checks.
        amount.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppDriver.idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The list row at a position, scrolled into view. */
    private static View row(RecyclerView list, int position) {
        // Scrolling first makes sure the row has a bound view holder. Without it,
        // findViewHolderForAdapterPosition could return null.
        list.scrollToPosition(position);
        AppDriver.idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The top bar's filter, then the choice in its dialog. */
    private static void filter(ActivityMain main, String choice) {
        main.findViewById(R.id.filtro).performClick();
        AppDriver.idle();
        // The filter's choices appear in a dialog, so the choice is tapped through press.
        press(choice);
    }

    private static void pull(ActivityMain main, int id) throws Exception {
        SwipeRefreshLayout pull = main.findViewById(id);
        // The spinner is set to refreshing first, so waits on isRefreshing see it stop only after
        // the reload.
        pull.setRefreshing(true);
        // The listener is read from the private field and called directly, which runs the same
        // reload a finger pull would.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
    }

    /** The barcode drawn on the card with this code, read back as a scanner at the till would. */
    private static String barcode(ActivityMain main, String code) throws Exception {
        ViewPager pager = main.findViewById(R.id.viewPager);
        View card = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The last pager child whose code text matches is kept.
            card = code.equals(text(pager.getChildAt(i), R.id.desc)) ? pager.getChildAt(i) : card;
        }
        ImageView image = card.findViewById(R.id.imageView47);
        // The barcode image is set later, so the test waits for a drawable before reading it.
        AppDriver.waitFor("the barcode", () -> image.getDrawable() != null);
        Bitmap bmp = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        // The drawn bitmap is read back with ZXing's Code 128 reader, as a till scanner would read
        // it.
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), pixels)));
        return new Code128Reader().decode(binary).getText();
    }

    /** The app comes back to the front after an activity it started has finished. */
    private static void backTo(ActivityMain main) {
        // These lifecycle calls replay pause, stop, restart and resume on ActivityMain, so its
        // resume code runs as it would after another activity closes.
        ActivityReflector activity = Reflector.reflector(ActivityReflector.class, main);
        activity.performPause();
        activity.performStop(false, "stop");
        activity.performRestart(true);
        activity.performResume(false, "resume");
        AppDriver.idle();
    }

    /** The user's CadHoc account at the stand-in. */
    private static JSONObject cadhoc() throws Exception {
        JSONArray accounts = StandInServer.state().getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject a = accounts.getJSONObject(i);
            // The CadHoc account is the one owned by ANNA whose account_type is "H".
            if (ANNA_UUID.equals(a.optString("owner")) && "H".equals(a.optString("account_type"))) {
                return a;
            }
        }
        throw new AssertionError("no CadHoc account");
    }

    private static JSONObject voucher(String number) throws Exception {
        JSONArray vouchers = cadhoc().getJSONArray("vouchers");
        for (int i = 0; i < vouchers.length(); i++) {
            // Vouchers are matched by their "number" field, and an unknown number fails the test.
            if (number.equals(vouchers.getJSONObject(i).optString("number"))) {
                return vouchers.getJSONObject(i);
            }
        }
        throw new AssertionError("no voucher " + number);
    }

    private static int transactionRequests() {
        int n = 0;
        for (String r : StandInServer.requests()) {
            // Only requests for the monthly movements list are counted. The movement tests use
            // this count to tell new requests from cached months.
            n += r.contains("/cadhoc_transactions_list") ? 1 : 0;
        }
        return n;
    }

    /** The same user acting from another phone, straight at the backend. */
    private static void otherDevice(String path, String body) throws Exception {
        // The token comes from a separate sign-in at the backend, so the app's own session is left
        // untouched.
        String token = StandInServer.signIn(ANNA, "Password1").getString("access_token");
        HttpURLConnection c = (HttpURLConnection) new URL(StandInServer.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Bearer " + token);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // The call must return 200, otherwise the change made on the other device did not happen.
        assertEquals(200, c.getResponseCode());
    }

    private static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dialog that was dismissed counts as no dialog, so texts from a closed popup are not
        // read.
        return d != null && d.isShowing() ? d : null;
    }

    private static List<String> dialogTexts() {
        List<String> out = new ArrayList<>();
        if (dialog() != null) {
            // A null text matches no view, so this call only collects texts.
            find(dialog().getWindow().getDecorView(), null, out, new ArrayList<>());
        }
        return out;
    }

    /** Taps the dialog's button or row with this text. */
    private static void press(String text) {
        List<View> found = new ArrayList<>();
        find(dialog().getWindow().getDecorView(), text, new ArrayList<>(), found);
        assertFalse("no \"" + text + "\" in " + dialogTexts(), found.isEmpty());
        View tap = found.get(0);
        // The matched label may not be clickable itself, so the tap goes to the nearest ancestor
        // that has a click listener.
        while (!tap.hasOnClickListeners() && tap.getParent() instanceof View) {
            tap = (View) tap.getParent();
        }
        tap.performClick();
        AppDriver.idle();
    }

    private static void find(View view, String text, List<String> texts, List<View> found) {
        // Hidden views and everything under them are skipped, so only texts a person can see are
        // read or tapped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
            texts.add(((TextView) view).getText().toString().trim());
            if (((TextView) view).getText().toString().trim().equals(text)) {
                found.add(view);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), text, texts, found);
            }
        }
    }
}
