/*
 * Drives the gift card screens of ActivityMain under Robolectric against the server started by
 * AppDriver.startBackend, then checks results on screen and in the server's own state. Each test
 * first arranges data by calling the server directly as the same user through buy, call and
 * completeProfile, as another device would. It then signs in with giftList or AppDriver.home and
 * taps views by id. Expected counts are read back from the server with cards and cardsOfThisYear
 * rather than written as constants, so they hold whatever the seeded data and the current year
 * are. Dialogs are found with shown and answered with press.
 */
package com.app.day;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.day.Activity.ActivityMain;
import com.app.day.Beans.GiftCard;
import com.app.day.Fragment.Cadhoc.FragmentGiftList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** CadHoc gift cards: the hub and paging, the purchase, a purchased card. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class GiftCardTest {

    /**
     * Email of the main test user; uuid() and profile() find the user by this exact string.
     */
    static final String ANNA = "anna.neri@example.com";
    /**
     * Partner uuids as the server knows them; buy sends one as partner.uuid and the tests match
     * them in request queries and order records.
     */
    static final String AURORA = "d0000000-0000-4000-8000-000000000001";
    static final String SPORT = "d0000000-0000-4000-8000-000000000002";
    static final String VIAGGI = "d0000000-0000-4000-8000-000000000003";

    @Before
    public void backend() {
        // Runs before every test, since giftList and all the helpers talk to this backend.
        AppDriver.startBackend();
    }

    // Both tabs; "UTILIZZA" pages 20 at a time, later pages are added to the list and keep the filter.
    @Test
    public void giftCardsListedTwentyAPageKeepingTheFilter() throws Exception {
        // another device buys a card of Sport Vetta and 25 one-euro cards (5 orders of 5), and marks the oldest of these used
        buy(ANNA, SPORT, new JSONArray(), 1, 1, 1);
        // order_uuid of the first order is kept, because giftcards/use names a card by order_uuid
        // plus order_row.
        String first = buy(ANNA, AURORA, new JSONArray(), 5, 1, 5).getString("order_uuid");
        // Four more orders of five bring the one-euro cards to 25, enough that this year's unused
        // cards spill past one page of 20.
        for (int i = 0; i < 4; i++) buy(ANNA, AURORA, new JSONArray(), 5, 1, 5);
        call(ANNA, "POST", "giftcards/use", new JSONObject().put("order_uuid", first).put("order_row", "1").put("operation", "used"));

        ActivityMain main = giftList(ANNA);
        // The ACQUISTA grid shows four partners before the tab is switched.
        assertEquals(4, ((RecyclerView) main.findViewById(R.id.recyclerViewAcquista)).getAdapter().getItemCount());
        tab(main, "UTILIZZA");
        assertTrue(AppDriver.texts(main).containsAll(List.of("Anno corrente", "Tutti i Partner", "Libreria Aurora", "Sport Vetta")));

        // "Utilizzata": page 1 holds no used card, so the app goes on to the next pages until the server's pages end
        RecyclerView list = main.findViewById(R.id.recyclerViewUtilizza);
        // Counted from the server, not fixed; the count is copied into the effectively final
        // usedCards so the waitFor lambda can capture it.
        int used = 0;
        for (JSONObject c : cardsOfThisYear(ANNA)) if (c.getString("gc_used").equals("1")) used++;
        int usedCards = used;
        filter(main, R.id.ln_filter_cloud);
        // getAdapter is null until the list is first filled, so it is checked before getItemCount.
        AppDriver.waitFor("every used card", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == usedCards);

        filter(main, R.id.ln_filter_card);
        assertEquals("Gift card Valida", ((TextView) main.findViewById(R.id.textView57)).getText().toString());
        // the chatbot button stays at the top bar's right end, clear of the filter label
        View chat = main.findViewById(R.id.butt_right);
        // A right edge equal to the parent's width means the button sits flush at the right end of
        // its parent.
        assertEquals(((View) chat.getParent()).getWidth(), chat.getRight());
        // With more than 20 unused cards, the first page stops at exactly 20 rows.
        AppDriver.waitFor("the first page", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 20);

        int unused = 0;
        for (JSONObject c : cardsOfThisYear(ANNA)) if (c.getString("gc_used").equals("0")) unused++;
        // Counted before the first card is marked used; that card stays in the list with its new
        // label, so the full list still totals this count.
        int expected = unused;
        // the first card is marked used, then the list is scrolled to its end and back
        list.getChildAt(0).findViewById(R.id.rl_used).performClick();
        AppDriver.waitFor("the answer", () -> shown() != null);
        press(shown(), DialogInterface.BUTTON_POSITIVE);
        // Position 19 is the last row of page 1, and reaching it is what must make the list ask
        // for page 2.
        list.smoothScrollToPosition(19);
        // StandInServer.requests() holds each request the server received; an order_detail request
        // with &page=2 shows the next page was fetched by number.
        AppDriver.waitFor("the second page", () -> StandInServer.requests().stream().anyMatch(r -> r.contains("order_detail") && r.contains("&page=2")));
        // Page 2 is appended to page 1, not swapped for it, so the count reaches every unused card
        // of the year.
        AppDriver.waitFor("the second page added", () -> list.getAdapter().getItemCount() == expected);
        // Confirms a second page was needed at all, or the page-2 wait above would prove nothing.
        assertTrue(unused > 20);
        list.smoothScrollToPosition(0);
        AppDriver.waitFor("the top", () -> list.getChildAdapterPosition(list.getChildAt(0)) == 0);
        // After paging, the row marked earlier still reads UTILIZZATA, so appending kept its
        // updated state.
        assertEquals("UTILIZZATA", ((TextView) list.getChildAt(0).findViewById(R.id.textView125)).getText().toString());
        // The app pages only by page number and never sends per_page, so page size is left to the
        // server.
        assertFalse(StandInServer.requests().stream().anyMatch(r -> r.contains("order_detail") && r.contains("per_page")));

        // one partner, then the year before
        AppDriver.withText(main, "Sport Vetta").performClick();
        // Picking a partner shows in the query as partner.uuid followed by that partner's uuid.
        AppDriver.waitFor("the partner's cards", () -> StandInServer.requests().stream().anyMatch(r -> r.contains("partner.uuid=" + SPORT)));
        int sport = 0;
        // Only SPORT's unused cards of this year count, the partner filter together with the
        // valid-card filter still chosen.
        for (JSONObject c : cardsOfThisYear(ANNA)) if (c.getJSONObject("partner").getString("uuid").equals(SPORT) && c.getString("gc_used").equals("0")) sport++;
        int sportCards = sport;
        AppDriver.waitFor("the partner's cards", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == sportCards);
        // LocalDate.now() follows the system clock, so the year label tapped moves with the run
        // date.
        String year = String.valueOf(java.time.LocalDate.now().getYear() - 1);
        AppDriver.withText(main, year).performClick();
        // Changing year restarts paging: the request carries order_year and page=1 together.
        AppDriver.waitFor("the year before", () -> StandInServer.requests().stream().anyMatch(r -> r.contains("order_year=" + year + "&page=1")));
        int before = 0;
        // cards() is used instead of cardsOfThisYear because the order_date prefix must match the
        // previous year; the count covers every partner.
        for (JSONObject c : cards(ANNA)) if (c.getString("order_date").startsWith(year) && c.getString("gc_used").equals("0")) before++;
        int beforeCards = before;
        // The empty-list view must be visible exactly when that year has no unused cards.
        AppDriver.waitFor("the year's cards", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == beforeCards
                && main.findViewById(R.id.listEmptyUtilizza).isShown() == (beforeCards == 0));
    }

    // Without CadHoc vouchers the popup says so, and "Continua" opens the gift cards all the same.
    @Test
    public void withoutVouchersThePopupSaysSoAndContinuaGoesOn() throws Exception {
        // luca completes his profile and enables CadHoc on another device, and has loaded no vouchers yet
        String luca = "luca.verdi@example.com";
        // The profile fields go as one JSON body to users/<uuid>/update_user, the same call
        // completeProfile makes.
        call(luca, "POST", "users/" + uuid(luca) + "/update_user", new JSONObject().put("fiscal_code", "VRDLCU80A01F205J")
                .put("address", "Via Po 3").put("city", "Milano").put("zip_code", "20121").put("province", "MI"));
        // account_type "H" is the same value account() later looks for.
        call(luca, "POST", "users/" + uuid(luca) + "/enable_cadhoc", new JSONObject().put("account_type", "H"));
        ActivityMain main = AppDriver.home(luca);
        // nav_bt_online is the tab giftList also taps to reach the gift cards.
        main.findViewById(R.id.nav_bt_online).performClick();
        AppDriver.waitFor("the popup", () -> shown() != null);
        assertTrue(texts(shown()).contains("Per potere acquistare le Giftcard devi avere dei buoni in Wallet"));
        // BUTTON_POSITIVE is the popup's continue button.
        press(shown(), DialogInterface.BUTTON_POSITIVE);
        AppDriver.waitFor("the gift cards", () -> AppDriver.current(main) instanceof FragmentGiftList);
        // With no vouchers loaded the ACQUISTA grid still offers the four partners.
        assertEquals(4, ((RecyclerView) main.findViewById(R.id.recyclerViewAcquista)).getAdapter().getItemCount());
    }

    // The partners offered follow the credit left (its products, and the zero balance), also after a purchase.
    @Test
    public void partnersOfferedFollowTheCreditLeft() throws Exception {
        // The profile is complete beforehand, so the purchase below is not stopped by the profile
        // check that buyAFixedAmountCardWithVouchersAndWallet goes through.
        completeProfile(ANNA);
        // the CadHoc credit is spent on another device: only welfare vouchers and wallet are left
        buy(ANNA, SPORT, new JSONArray().put(new JSONObject().put("amount", 10).put("quantity", 4)), 20, 60, 1);
        ActivityMain main = giftList(ANNA);
        // List equality is order-sensitive, and partners() returns the adapter's own order.
        assertEquals(List.of("Libreria Aurora", "Viaggi Orizzonte", "Casa Bella"), partners(main));

        // the rest is spent here: with nothing left only the partners that exclude no product stay
        open(main, "Viaggi Orizzonte");
        amount(main, "70");
        // switch_tec_online accepts the terms; without it the purchase button only shows the terms
        // message checked in refusedAmountsAndPurchases.
        main.findViewById(R.id.switch_tec_online).performClick();
        // textView117 is the purchase button.
        main.findViewById(R.id.textView117).performClick();
        AppDriver.waitFor("the purchase", () -> shown() != null && texts(shown()).get(0).startsWith("Acquisto completato"));
        press(shown(), DialogInterface.BUTTON_POSITIVE);
        // isResumed keeps the check from running before the list fragment is back in front after
        // the dialog.
        AppDriver.waitFor("the gift cards", () -> AppDriver.current(main) instanceof FragmentGiftList && AppDriver.current(main).isResumed());
        tab(main, "ACQUISTA");
        // Compared with the list before this purchase, one partner has dropped out.
        assertEquals(List.of("Libreria Aurora", "Casa Bella"), partners(main));
    }

    // A fixed-amount card paid with vouchers and wallet; the missing profile data are completed in the bottom sheet.
    @Test
    public void buyAFixedAmountCardWithVouchersAndWallet() throws Exception {
        ActivityMain main = giftList(ANNA);
        open(main, "Sport Vetta");
        // this partner takes no welfare credit: 4 vouchers of 10 and 20 of wallet are usable
        assertTrue(AppDriver.texts(main).containsAll(List.of("40,00 €", "20,00 €")));
        ((RecyclerView) main.findViewById(R.id.rl_elenco_gift)).getChildAt(0).findViewById(R.id.bt_plus).performClick();
        // Lets the tap take effect before the totals are read.
        AppDriver.idle();
        // Worked split after one bt_plus tap: the card totals 50,00, of which 40,00 comes from the
        // four vouchers and the remaining 10,00 from wallet.
        assertEquals("40,00 €", text(main, R.id.textView97_imp));
        assertEquals("10,00 €", text(main, R.id.textView97_imp3));
        assertEquals("50,00 €", text(main, R.id.textView115_gift));

        // The terms are accepted first, so the stop on the next tap can only be the profile check.
        main.findViewById(R.id.switch_tec_online).performClick();
        main.findViewById(R.id.textView117).performClick();
        AppDriver.waitFor("the profile check", () -> shown() != null);
        // The missing-profile message is the first text of the dialog the purchase tap opens.
        assertTrue(texts(shown()).get(0).startsWith("Per emettere la ricevuta di acquisto mancano alcuni dati al tuo profilo"));
        press(shown(), DialogInterface.BUTTON_POSITIVE);
        // The positive answer opens the profile sheet as the newest dialog; its reference is kept
        // so the next dialog can be told apart from it.
        Dialog sheet = shown();
        ((TextView) sheet.findViewById(R.id.input_cf)).setText("NRENNA85M41H501P");
        ((TextView) sheet.findViewById(R.id.input_indirizzo)).setText("Via Po 3");
        ((TextView) sheet.findViewById(R.id.input_citta)).setText("Roma");
        ((TextView) sheet.findViewById(R.id.input_provicia)).setText("RM");
        ((TextView) sheet.findViewById(R.id.input_cap)).setText("00184");
        sheet.findViewById(R.id.textView121).performClick();
        // Saving the profile shows a further dialog, so shown() stops being the sheet.
        AppDriver.waitFor("the profile saved", () -> shown() != sheet);
        press(shown(), DialogInterface.BUTTON_POSITIVE);
        // Confirming that dialog leaves the sheet closed as well.
        assertFalse(sheet.isShowing());

        // The purchase must be tapped again after the profile save, since saving did not buy.
        main.findViewById(R.id.textView117).performClick();
        AppDriver.waitFor("the purchase", () -> shown() != null && texts(shown()).get(0).startsWith("Acquisto completato"));
        press(shown(), DialogInterface.BUTTON_POSITIVE);
        // Counted after the purchase, so it includes the new card.
        int cards = cardsOfThisYear(ANNA).size();
        AppDriver.waitFor("the new card under UTILIZZA", () -> AppDriver.current(main) instanceof FragmentGiftList
                && main.findViewById(R.id.tabUtilizza).isShown() && AppDriver.texts(main).contains("50€")
                && ((RecyclerView) main.findViewById(R.id.recyclerViewUtilizza)).getAdapter().getItemCount() == cards);

        // last() relies on the newest order being the final entry of orders.
        JSONObject order = last(account(ANNA).getJSONArray("orders"));
        assertEquals(SPORT, order.getString("partner_uuid"));
        // The server keeps amounts as two-decimal strings with a point, such as "50.00".
        assertEquals("50.00", order.getJSONArray("rows").getJSONObject(0).getString("gc_amount"));
        // The fiscal code typed in the sheet reached the server's profile.
        assertEquals("NRENNA85M41H501P", profile(ANNA).getString("fiscal_code"));
        // the balance dropped by the 50 spent: 40 of CadHoc vouchers and 10 of CadHoc wallet
        main.findViewById(R.id.nav_bt_account).performClick();
        AppDriver.waitFor("the home", () -> AppDriver.texts(main).contains("TOTALE DISPONIBILE"));
        // Passing all texts as the message shows what was on screen if the check fails.
        assertTrue(AppDriver.texts(main).toString(), AppDriver.texts(main).containsAll(List.of("50,00 €", "30,00 €", "80,00 €")));
    }

    // The purchase's errors: an amount above the credit, the terms, and a purchase the server refuses (nothing changes).
    @Test
    public void refusedAmountsAndPurchases() throws Exception {
        completeProfile(ANNA);
        ActivityMain main = giftList(ANNA);
        open(main, "Viaggi Orizzonte");
        // 130,00 is the credit shown as usable with this partner, so 131 is one euro above it.
        assertTrue(AppDriver.texts(main).contains("130,00"));
        amount(main, "131");
        // texts() walks views in tree order, so the message precedes the Chiudi button.
        assertEquals(List.of("Hai inserito un importo superiore alla tua disponibilità", "Chiudi"), texts(shown()));
        press(shown(), DialogInterface.BUTTON_POSITIVE);
        // After the refusal the purchase button stays disabled.
        assertFalse(main.findViewById(R.id.textView117).isEnabled());

        // A decimal comma is accepted as typed.
        amount(main, "45,50");
        assertEquals("45,50 €", text(main, R.id.textView115));
        // Worked split: 45,50 goes 45,00 on vouchers and the remaining 0,50 on wallet.
        assertEquals("45,00 €", text(main, R.id.textView97_imp));
        assertEquals("0,50 €", text(main, R.id.textView97_imp3));
        // the vouchers' list opened, the amount typed again: the list opens again with its vouchers
        main.findViewById(R.id.layoutBuoni_C).performClick();
        amount(main, "45,50");
        main.findViewById(R.id.layoutBuoni_C).performClick();
        AppDriver.idle();
        // A height above zero means the voucher list was laid out open.
        assertTrue(main.findViewById(R.id.rl_elenco_buoni).getHeight() > 0);
        main.findViewById(R.id.textView117).performClick();
        // With the switch off the purchase is stopped with the terms message.
        assertEquals(List.of("Accetta Termini e Condizioni per proseguire", "Chiudi"), texts(shown()));
        press(shown(), DialogInterface.BUTTON_POSITIVE);

        // meanwhile the welfare vouchers are spent on another device
        buy(ANNA, VIAGGI, new JSONArray().put(new JSONObject().put("amount", 25).put("quantity", 2)), 0, 50, 1);
        // Snapshot of the account before the purchase the server will refuse, compared afterwards
        // as JSON text.
        JSONObject before = account(ANNA);
        main.findViewById(R.id.switch_tec_online).performClick();
        main.findViewById(R.id.textView117).performClick();
        AppDriver.waitFor("the answer", () -> shown() != null);
        // The refusal names the voucher value that ran short, formatted Italian style.
        assertEquals("Buoni insufficienti da 25,00 €", texts(shown()).get(0));
        // Identical text shows the refused purchase left the account record unchanged.
        assertEquals(before.toString(), account(ANNA).toString());
    }

    // Open a purchased card (PDF file or its link), mark it used (it moves to the used filter), download its receipt.
    @Test
    public void purchasedCardOpenMarkUsedReceipt() throws Exception {
        // order_id, not order_uuid, names this card's PDF and its receipt file.
        String aurora = buy(ANNA, AURORA, new JSONArray(), 25, 25, 1).getString("order_id");
        buy(ANNA, SPORT, new JSONArray(), 15, 15, 1);
        // order_uuid of the voucher-paid card, from which its page URL is built.
        String viaggi = buy(ANNA, VIAGGI, new JSONArray().put(new JSONObject().put("amount", 10).put("quantity", 1)), 0, 10, 1).getString("order_uuid");
        ActivityMain main = giftList(ANNA);
        tab(main, "UTILIZZA");
        RecyclerView first = main.findViewById(R.id.recyclerViewUtilizza);
        // Three orders give at least three rows; rows are addressed by position, newest first: 0
        // is VIAGGI's card, 1 SPORT's, 2 AURORA's.
        AppDriver.waitFor("the cards", () -> first.getChildCount() >= 3);

        // a card that is a web link opens its page in the app
        first.getChildAt(0).findViewById(R.id.rl_item_locale_list).performClick();
        AppDriver.waitFor("the card's page", () -> AppDriver.current(main) instanceof com.app.day.Fragment.Fragment_WebUrl);
        // The WebView is the first child of the webview container.
        android.webkit.WebView page = (android.webkit.WebView) ((ViewGroup) main.findViewById(R.id.webview)).getChildAt(0);
        // The page URL is the server's base URL plus pages/giftcard/, the order_uuid, and _1 for
        // row 1.
        assertEquals(StandInServer.baseUrl() + "pages/giftcard/" + viaggi + "_1", shadowOf(page).getLastLoadedUrl());
        main.onBackPressed();
        AppDriver.waitFor("the gift cards", () -> AppDriver.current(main) instanceof FragmentGiftList && AppDriver.current(main).isResumed());
        // UTILIZZA is chosen again after coming back, before its rows are read.
        tab(main, "UTILIZZA");
        RecyclerView cards = main.findViewById(R.id.recyclerViewUtilizza);
        AppDriver.waitFor("the cards", () -> cards.getChildCount() >= 3);

        // a PDF card opens its link in a PDF viewer
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        cards.getChildAt(1).findViewById(R.id.rl_item_locale_list).performClick();
        Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        // Only the file name's ending is checked: _1.pdf for row 1.
        assertTrue(viewer.getDataString().endsWith("_1.pdf"));

        // a card with a code is downloaded as a PDF file and opened
        cards.getChildAt(2).findViewById(R.id.rl_item_locale_list).performClick();
        // The downloaded file is named giftcard_, the order_id, the row and .pdf.
        assertPdf(main, "giftcard_" + aurora + "_1.pdf");

        cards.getChildAt(2).findViewById(R.id.rl_used).performClick();
        AppDriver.waitFor("the answer", () -> shown() != null);
        assertEquals("Gift card segnata come utilizzata", texts(shown()).get(0));
        press(shown(), DialogInterface.BUTTON_POSITIVE);
        // The row's label changes in place without leaving the list.
        assertEquals("UTILIZZATA", ((TextView) cards.getChildAt(2).findViewById(R.id.textView125)).getText().toString());
        // The server's order row confirms gc_used became "1".
        assertEquals("1", order(aurora).getJSONArray("rows").getJSONObject(0).getString("gc_used"));

        filter(main, R.id.ln_filter_cloud);
        int used = 0;
        for (JSONObject c : cardsOfThisYear(ANNA)) if (c.getString("gc_used").equals("1")) used++;
        int expected = used;
        AppDriver.waitFor("the used cards", () -> cards.getAdapter() != null && cards.getAdapter().getItemCount() == expected && cards.getChildCount() > 0);
        // Row 0 of the used filter shows the 25€ card just marked.
        assertEquals("25€", ((TextView) cards.getChildAt(0).findViewById(R.id.textView123)).getText().toString());
        assertEquals("UTILIZZATA", ((TextView) cards.getChildAt(0).findViewById(R.id.textView125)).getText().toString());

        // its purchase receipt, from the CadHoc movements of this month
        main.findViewById(R.id.nav_bt_account).performClick();
        AppDriver.waitFor("the home", () -> AppDriver.texts(main).contains("Movimenti"));
        main.findViewById(R.id.ln_movimentiCadhoc).performClick();
        AppDriver.waitFor("the movements", () -> main.findViewById(R.id.lista_movimenti) != null
                && ((android.widget.ExpandableListView) main.findViewById(R.id.lista_movimenti)).getExpandableListAdapter() != null);
        android.widget.ExpandableListView movements = main.findViewById(R.id.lista_movimenti);
        View receipt = null;
        // Groups are expanded one at a time and collapsed again when they hold no match, so
        // getChildAt only has to search the rows of the expanded group.
        for (int g = 0; g < movements.getExpandableListAdapter().getGroupCount() && receipt == null; g++) {
            movements.expandGroup(g);
            AppDriver.idle();
            for (int c = 0; c < movements.getChildCount(); c++)
                if (texts(movements.getChildAt(c)).contains("Ordine n. " + aurora))
                    receipt = movements.getChildAt(c).findViewById(R.id.ricevuta_acquisto_button);
            if (receipt == null) movements.collapseGroup(g);
        }
        // If no group held the order, receipt is still null and this line fails the test.
        receipt.performClick();
        // The receipt file is named ricevuta_ordine_ plus the order_id plus .pdf.
        assertPdf(main, "ricevuta_ordine_" + aurora + ".pdf");
    }

    // ---------------------------------------------------------------- helpers

    /** Signs in and opens the "online" tab, which for a CadHoc account is the gift cards. */
    static ActivityMain giftList(String user) {
        ActivityMain main = AppDriver.home(user);
        main.findViewById(R.id.nav_bt_online).performClick();
        AppDriver.waitFor("the gift cards", () -> AppDriver.current(main) instanceof FragmentGiftList);
        // Ensures the UTILIZZA adapter exists before callers read its counts.
        AppDriver.waitFor("the purchased cards", () -> ((RecyclerView) main.findViewById(R.id.recyclerViewUtilizza)).getAdapter() != null);
        return main;
    }

    /** The partners offered under "ACQUISTA", in order. */
    static List<String> partners(ActivityMain main) {
        try {
            // Reads the adapter's private arrayList by reflection, so the order is the adapter's
            // data rather than whatever rows happen to be laid out.
            java.lang.reflect.Field f = com.app.day.Adapter.Recycle_OnlineCadHoc_Adapter.class.getDeclaredField("arrayList");
            f.setAccessible(true);
            List<String> out = new ArrayList<>();
            for (Object g : (List<?>) f.get(((RecyclerView) main.findViewById(R.id.recyclerViewAcquista)).getAdapter()))
                out.add(((GiftCard) g).getShortDescription());
            return out;
        } catch (ReflectiveOperationException e) {
            // A renamed field fails the test as an AssertionError instead of needing throws
            // clauses in every caller.
            throw new AssertionError(e);
        }
    }

    /** Taps a partner's logo under "ACQUISTA". */
    static void open(ActivityMain main, String partner) {
        RecyclerView grid = main.findViewById(R.id.recyclerViewAcquista);
        // Assumes grid child positions match the adapter list; an unknown partner gives indexOf
        // -1, and getChildAt(-1) returns null, failing here.
        grid.getChildAt(partners(main).indexOf(partner)).findViewById(R.id.imageView18).performClick();
        AppDriver.waitFor("the purchase screen", () -> AppDriver.current(main) instanceof com.app.day.Fragment.Cadhoc.Fragment_Online_CadHocW_Dettaglio);
    }

    /** Types a free amount and presses the keyboard's Done. */
    static void amount(ActivityMain main, String value) {
        android.widget.EditText field = main.findViewById(R.id.textView132);
        field.performClick();
        field.setText(value);
        // IME_ACTION_DONE runs the field's Done handling as the keyboard would, after the text is
        // set.
        field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        AppDriver.idle();
    }

    static String text(ActivityMain main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Waits for the app to save the named PDF and start a viewer on it. */
    static void assertPdf(ActivityMain main, String name) throws IOException {
        // peek leaves the intent queued, so getNextStartedActivity can take it on the next line.
        AppDriver.waitFor(name, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertTrue(viewer.getDataString(), viewer.getDataString().endsWith("/" + name));
        // The file is read from the app's external Downloads folder and must start with the %PDF
        // header; ISO-8859-1 maps each byte to one char, so binary content cannot break decoding.
        java.io.File file = new java.io.File(main.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), name);
        assertTrue(new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
    }

    static void tab(ActivityMain main, String name) {
        ((View) AppDriver.withText(main, name).getParent()).performClick();
        AppDriver.idle();
    }

    /** The top bar's "Filtri" and one row of its dialog. */
    static void filter(ActivityMain main, int row) {
        main.findViewById(R.id.filtro).performClick();
        AppDriver.idle();
        // shown() is the filter dialog the tap opened; row is the id of one of its options.
        shown().findViewById(row).performClick();
        AppDriver.idle();
    }

    /** The dialog on screen, if any. */
    static Dialog shown() {
        Dialog d = ShadowDialog.getLatestDialog();
        // getLatestDialog still returns a dismissed dialog, so isShowing decides; null means no
        // dialog is up.
        return d != null && d.isShowing() ? d : null;
    }

    static List<String> texts(Dialog d) {
        return texts(d.getWindow().getDecorView());
    }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // Hidden views and their subtrees are skipped, so only what is on screen is listed.
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().length() > 0)
            out.add(((TextView) v).getText().toString().trim().replace('\n', ' '));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    static void press(Dialog d, int which) {
        // Handles both AlertDialog classes; any other Dialog here throws ClassCastException.
        if (d instanceof androidx.appcompat.app.AlertDialog) ((androidx.appcompat.app.AlertDialog) d).getButton(which).performClick();
        else ((android.app.AlertDialog) d).getButton(which).performClick();
        AppDriver.idle();
    }

    /** A purchase made at the stand-in by another device of the user: quantity cards of amount, paid with these vouchers and wallet. */
    static JSONObject buy(String user, String partner, JSONArray vouchers, double wallet, double amount, int quantity) throws Exception {
        // Worked example: with vouchers of 4 x 10, wallet 20, amount 60 and quantity 1, the order
        // pays 40 plus 20 for one 60 card.
        return call(user, "POST", "giftcards/purchase", new JSONObject().put("user.uuid", uuid(user)).put("partner.uuid", partner)
                .put("payment", new JSONObject().put("vouchers", vouchers).put("wallet", new JSONArray().put(new JSONObject().put("amount", wallet))))
                .put("purchase", new JSONArray().put(new JSONObject().put("amount", amount).put("quantity", quantity))));
    }

    /** The user completes the profile on another device. */
    static void completeProfile(String user) throws Exception {
        // The same values the profile sheet test types in by hand.
        call(user, "POST", "users/" + uuid(user) + "/update_user", new JSONObject().put("fiscal_code", "NRENNA85M41H501P")
                .put("address", "Via Po 3").put("city", "Roma").put("zip_code", "00184").put("province", "RM"));
    }

    /** The user's gift cards as the stand-in keeps them, oldest first. */
    static List<JSONObject> cards(String user) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        // order_detail is called without page parameters, and its answer is parsed as one JSON
        // array.
        JSONArray rows = new JSONArray(get(user, "giftcards/" + uuid(user) + "/order_detail"));
        for (int i = 0; i < rows.length(); i++) out.add(rows.getJSONObject(i));
        return out;
    }

    static List<JSONObject> cardsOfThisYear(String user) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        String year = String.valueOf(java.time.LocalDate.now().getYear());
        // An order belongs to this year when its order_date starts with the four-digit year.
        for (JSONObject c : cards(user)) if (c.getString("order_date").startsWith(year)) out.add(c);
        return out;
    }

    /** The user's CadHoc account as the stand-in keeps it. */
    static JSONObject account(String user) throws Exception {
        // Read from StandInServer.state() directly, not over HTTP.
        JSONArray accounts = StandInServer.state().getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject a = accounts.getJSONObject(i);
            // Matches on the owner's uuid and account_type "H"; with no match an AssertionError
            // names the user.
            if (a.getString("owner").equals(uuid(user)) && a.getString("account_type").equals("H")) return a;
        }
        throw new AssertionError(user);
    }

    static JSONObject order(String orderId) throws Exception {
        // Looks only in the main test user's account.
        JSONArray orders = account(ANNA).getJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) if (orders.getJSONObject(i).getString("order_id").equals(orderId)) return orders.getJSONObject(i);
        throw new AssertionError(orderId);
    }

    static JSONObject last(JSONArray a) throws Exception {
        // On an empty array the index is -1 and getJSONObject throws JSONException.
        return a.getJSONObject(a.length() - 1);
    }

    static JSONObject profile(String user) throws Exception {
        JSONArray users = StandInServer.state().getJSONArray("users");
        for (int i = 0; i < users.length(); i++)
            if (users.getJSONObject(i).getString("email").equals(user)) return users.getJSONObject(i).getJSONObject("profile");
        throw new AssertionError(user);
    }

    static String uuid(String user) throws Exception {
        JSONArray users = StandInServer.state().getJSONArray("users");
        for (int i = 0; i < users.length(); i++)
            if (users.getJSONObject(i).getString("email").equals(user)) return users.getJSONObject(i).getString("uuid");
        throw new AssertionError(user);
    }

    static String get(String user, String path) throws Exception {
        return request(user, "GET", path, null);
    }

    static JSONObject call(String user, String method, String path, JSONObject body) throws Exception {
        return new JSONObject(request(user, method, path, body));
    }

    private static String request(String user, String method, String path, JSONObject body) throws IOException {
        // Signs in afresh on every request; optString avoids an exception when the sign-in answer
        // has no access_token.
        String token = StandInServer.signIn(user, "Password1").optString("access_token");
        HttpURLConnection c = (HttpURLConnection) new URL(StandInServer.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // getResponseCode sends the request; codes of 400 and above are read from getErrorStream,
        // because getInputStream throws for them.
        int status = c.getResponseCode();
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // The \A delimiter makes next() return the whole body at once; hasNext guards an empty
            // body.
            String text = s.useDelimiter("\\A").hasNext() ? s.next() : "";
            // Any error status becomes an AssertionError carrying method, path, status and body,
            // so a failing setup call stops the test.
            if (status >= 400) throw new AssertionError(method + " " + path + ": " + status + " " + text);
            return text;
        }
    }
}
