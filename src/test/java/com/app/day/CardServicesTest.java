/*
 * Robolectric tests drive the main activity from its home menu rows through the card screens
 * (transactions, recharges, availability, cloud percentage and card blocking) and compare what the
 * views show with the JSON state and request log held by StandInServer. Each test logs in with
 * AppDriver.home, opens a screen with open(), acts on it by tapping, typing, touching or pulling,
 * and then waits with AppDriver.waitFor for the asynchronous answers. Most expected values are
 * read from StandInServer.state() when they are checked, through expectedMovements, residue,
 * account, card and recharge, so the assertions follow the server data instead of fixed figures.
 */
package com.app.day;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.app.day.Activity.ActivityMain;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.Fragment.Account.Fragment_Account;
import com.app.day.Fragment.FragmentDettaglioRicarica;
import com.app.day.Fragment.FragmentRiepilogoRicarica;
import com.app.day.Fragment.Fragment_BloccoCard;
import com.app.day.Fragment.Fragment_Economy;
import com.app.day.Fragment.Fragment_GestisciCloud;
import com.app.day.Fragment.Fragment_IndirizzoConsegnaCard;
import com.app.day.Fragment.Fragment_ModificaIndirizzoCard;
import com.app.day.Fragment.Fragment_Movimenti;
import com.app.day.Fragment.Fragment_Ricariche;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** The card services of an electronic account, from the home menu rows. */
@RunWith(RobolectricTestRunner.class)
public class CardServicesTest {

    /**
     * Login names passed to AppDriver.home.
     */
    private static final String MARIO = "mario.rossi@example.com";
    private static final String GIULIA = "giulia.bianchi@example.com";
    /**
     * Account uuids that go with the two logins: MARIO's session is checked against MARIO_E and
     * GIULIA's against GIULIA_E in account(), card() and recharge().
     */
    private static final String MARIO_E = "e0000000-0000-4000-8000-000000000001";
    private static final String GIULIA_E = "e0000000-0000-4000-8000-000000000002";

    @Before
    public void backend() {
        // The later assertions read balances, renew status and card_blacklist, which the tests
        // themselves change, so each test relies on the backend as startBackend leaves it.
        AppDriver.startBackend();
        // what a new app process holds: nothing cached from an earlier test's session
        Environment.structListMovimenti = new ArrayList<>();
        Environment.structListRicariche = null;
        Engine.setBlockCardCheck(false);
    }

    /**
     * Opens MARIO's transactions and requires month labels for the current and previous three
     * months. It then compares the list with the server's transactions for one month: unfiltered,
     * with the card filter, after a pull, with the cloud filter, and finally cleared.
     */
    @Test
    public void transactionsByMonthWithTheCardCloudFilter() throws Exception {
        ActivityMain main = AppDriver.home(MARIO);
        Fragment_Movimenti movimenti = open(main, R.id.ln_movimenti, Fragment_Movimenti.class);
        LocalDate today = LocalDate.now();
        // The return values are discarded, so the loop only needs withText to find each of the
        // four labels, back = 0 to 3.
        for (int back = 0; back < 4; back++) {
            AppDriver.withText(main, monthName(today.minusMonths(back)));
        }
        assertEquals(expectedMovements(today, ""), rows(main));

        // Twenty-five days back falls in the previous month when today is day 25 or earlier, and
        // in the current month from day 26 on; the existing comment expects that month to hold
        // both card and cloud payments.
        LocalDate month = today.minusDays(25); // a month with card and cloud payments
        AppDriver.withText(main, monthName(month)).performClick();
        assertEquals(expectedMovements(month, ""), rows(main));

        filter(main, R.id.ln_filter_card, "Card");
        // The filter reaches the server as a type query parameter; the whole request log is
        // searched, not just the newest entry.
        assertTrue(StandInServer.requests().contains("GET /user_accounts/" + MARIO_E + "/transactions?type=card"));
        assertEquals(expectedMovements(month, "card"), rows(main));

        // the pull asks again with the filter on
        refresh(movimenti);
        // last() is the newest request, so this proves the pull repeated the card query and did
        // not drop the filter.
        assertTrue(last().endsWith("/transactions?type=card"));
        assertEquals(expectedMovements(month, "card"), rows(main));

        filter(main, R.id.ln_filter_cloud, "Cloud");
        assertEquals(expectedMovements(month, "cloud"), rows(main));
        // tapping the ticked row again clears the filter
        filter(main, R.id.ln_filter_cloud, "Filtra");
        // Clearing the filter sends the plain transactions path, with no type parameter.
        assertTrue(last().endsWith("/transactions"));
        assertEquals(expectedMovements(month, ""), rows(main));
        // The spinner has to be hidden after the whole chain of reloads.
        assertEquals(View.GONE, main.getSpinner().getVisibility());
    }

    /**
     * With the server's access tokens expired the pull still sends its request; after it fails,
     * the indicator stops and the rows shown before are unchanged.
     */
    @Test
    public void failedPullStopsTheIndicatorAndKeepsTheList() throws Exception {
        ActivityMain main = AppDriver.home(MARIO);
        Fragment_Movimenti movimenti = open(main, R.id.ln_movimenti, Fragment_Movimenti.class);
        List<String> shown = rows(main);
        StandInServer.expireAccessTokens();
        refresh(movimenti);
        assertTrue(last().endsWith("/transactions"));
        assertEquals(shown, rows(main));
    }

    /**
     * For GIULIA, moves the vouchers of recharge RIC-2001 from cloud to card and back. It checks
     * the confirmation texts, the server's per-part residues, the home counters and the list
     * counters.
     */
    @Test
    public void rechargesDetailAndMoveFromCloudToCard() {
        ActivityMain main = AppDriver.home(GIULIA);
        open(main, R.id.ln_ricariche, Fragment_Ricariche.class);
        assertTrue(shows(main, "Ricarica RIC-2001") && shows(main, "Ricarica RIC-1990"));
        AppDriver.withText(main, "Attive").performClick();
        // The Attive choice must keep RIC-2001 and hide RIC-1990.
        AppDriver.waitFor("the active ones", () -> shows(main, "Ricarica RIC-2001") && !shows(main, "Ricarica RIC-1990"));
        row(main, "Ricarica RIC-2001").performClick();
        AppDriver.waitFor("the detail", () -> AppDriver.current(main) instanceof FragmentDettaglioRicarica && shows(main, "RIC-2001"));
        // The detail of an active recharge offers no Rinnova action.
        assertFalse(shows(main, "Rinnova"));
        AppDriver.withText(main, "SPOSTA SU CARD").performClick();
        AppDriver.waitFor("the summary", () -> AppDriver.current(main) instanceof FragmentRiepilogoRicarica);
        assertTrue(AppDriver.texts(main).containsAll(Arrays.asList("Ricarica RIC-2001", "Sposta i Buoni sulla tua Card", "14", "buoni su Card")));

        AppDriver.withText(main, "Conferma").performClick();
        assertEquals("Stai per trasferire i buoni da Cloud a Card.", dialog());
        press(AlertDialog.BUTTON_POSITIVE);
        AppDriver.waitFor("the answer", () -> dialog().startsWith("Hai trasferito 14 buoni"));
        // residue is quantity minus used for one part, so after the move the card part has 14 left
        // and the cloud part none.
        assertEquals(14, residue(GIULIA_E, "RIC-2001", "card"));
        assertEquals(0, residue(GIULIA_E, "RIC-2001", "cloud"));
        press(AlertDialog.BUTTON_POSITIVE);
        AppDriver.waitFor("the home", () -> AppDriver.current(main) instanceof Fragment_Account
                && main.getSpinner().getVisibility() == View.GONE);
        // After the home reloads, its two counters must match the new residues, 14 and 0.
        assertEquals("14", ((TextView) main.findViewById(R.id.textView22)).getText().toString());
        assertEquals("0", ((TextView) main.findViewById(R.id.textView23)).getText().toString());

        open(main, R.id.ln_ricariche, Fragment_Ricariche.class);
        // The test only requires both counter strings to appear somewhere in the list.
        AppDriver.waitFor("the moved vouchers in the list", () -> shows(main, "14/14") && shows(main, "0/6"));

        // and back from card to cloud
        row(main, "Ricarica RIC-2001").performClick();
        AppDriver.waitFor("the detail", () -> AppDriver.current(main) instanceof FragmentDettaglioRicarica && shows(main, "SPOSTA SU CLOUD"));
        AppDriver.withText(main, "SPOSTA SU CLOUD").performClick();
        AppDriver.waitFor("the summary", () -> shows(main, "Sposta i Buoni in Cloud") && shows(main, "buoni su Cloud"));
        AppDriver.withText(main, "Conferma").performClick();
        assertEquals("Stai per trasferire i buoni da Card a Cloud.", dialog());
        press(AlertDialog.BUTTON_POSITIVE);
        AppDriver.waitFor("the answer", () -> dialog().startsWith("Hai trasferito 14 buoni"));
        // The reverse move must be the newest request once its answer dialog shows.
        assertTrue(last().equals("POST /orders/move_to_cloud"));
        assertEquals(0, residue(GIULIA_E, "RIC-2001", "card"));
        assertEquals(14, residue(GIULIA_E, "RIC-2001", "cloud"));
    }

    /**
     * The expired RIC-1990 offers renewal. The first request succeeds and is recorded on the
     * server. A second request is refused, its message is shown, and the spinner is hidden.
     */
    @Test
    public void renewOnlyWhereTheRechargeOffersIt() {
        ActivityMain main = AppDriver.home(GIULIA);
        open(main, R.id.ln_ricariche, Fragment_Ricariche.class);
        row(main, "Ricarica RIC-1990").performClick();
        AppDriver.waitFor("the detail", () -> AppDriver.current(main) instanceof FragmentDettaglioRicarica && shows(main, "RIC-1990"));
        assertFalse(shows(main, "SPOSTA SU CARD")); // expired: nothing to move
        AppDriver.withText(main, "Rinnova").performClick();
        AppDriver.waitFor("the answer", () -> dialog().startsWith("Rinnovo della ricarica RIC-1990 effettuato"));
        // The server's recharge record must read renewed after the first request.
        assertEquals("renewed", recharge(GIULIA_E, "RIC-1990").optString("renew_status"));
        press(AlertDialog.BUTTON_POSITIVE);
        // asked again, the stand-in refuses and the screen says why
        AppDriver.withText(main, "Rinnova").performClick();
        AppDriver.waitFor("the refusal", () -> dialog().equals("Il rinnovo della ricarica è già stato richiesto"));
        assertEquals(View.GONE, main.getSpinner().getVisibility());
    }

    /**
     * Reads MARIO's availability grid from the flattened list of texts on screen, in display
     * order.
     */
    @Test
    public void availabilityOfAnEmployeeAccount() {
        ActivityMain main = AppDriver.home(MARIO);
        open(main, R.id.ln_disponibilita, Fragment_Economy.class);
        List<String> texts = AppDriver.texts(main);
        // The grid is found through the position of the LUN label. The three time bands are the
        // three texts just before it, and each day label is followed by three values, so seven
        // days of four texts give 28 entries. For example, with LUN at index 10 the bands are at
        // indexes 7 to 9 and the days at 10 to 37.
        int lun = texts.indexOf("LUN");
        assertEquals(Arrays.asList("08:00 11:30", "11:30 15:00", "15:00 22:00"), texts.subList(lun - 3, lun));
        assertEquals(Arrays.asList("LUN", "1", "2", "8", "MAR", "1", "2", "8", "MER", "1", "2", "8", "GIO", "1", "2", "8",
                "VEN", "1", "2", "8", "SAB", "-", "-", "-", "DOM", "-", "-", "-"), texts.subList(lun, lun + 28));
        assertEquals(View.GONE, main.getSpinner().getVisibility());
    }

    /**
     * For GIULIA, sets the cloud share on the arc and saves it, then reopens the screen to check
     * that the label shows the saved value. It then saves again while the activity is recreated
     * and requires the balances to reload anyway.
     */
    @Test
    public void cloudPercentageSetOnTheArcSavedAndShownAgain() {
        ActivityMain main = AppDriver.home(GIULIA);
        open(main, R.id.ln_cloud, Fragment_GestisciCloud.class);
        TextView label = main.findViewById(R.id.seekArcProgress);
        assertEquals("100%", label.getText().toString());
        touchArc(main.findViewById(R.id.seekArc), 47); // the label snaps to tens: 47 -> 50
        assertEquals("50%", label.getText().toString());
        AppDriver.withText(main, "Conferma").performClick();
        AppDriver.waitFor("the answer", () -> dialog().startsWith("Dalla prossima ricarica il 50%"));
        // The server stores the percentage as the snapped value, 50.
        assertEquals("50", account(GIULIA_E).optString("cloud_percentage"));
        assertEquals(View.GONE, main.getSpinner().getVisibility());
        press(AlertDialog.BUTTON_POSITIVE);

        back(main);
        open(main, R.id.ln_cloud, Fragment_GestisciCloud.class);
        assertEquals("50%", ((TextView) main.findViewById(R.id.seekArcProgress)).getText().toString());

        // the phone is turned while the answers are on their way: the balances still come back
        touchArc(main.findViewById(R.id.seekArc), 72);
        // The current list reference is kept so that the wait below can tell a newly loaded list
        // from the old one.
        List<?> balances = Environment.structListSaldoBuoni;
        AppDriver.withText(main, "Conferma").performClick();
        // recreate() runs right after the tap, before the answers are handled, so they arrive at a
        // new activity instance.
        main.recreate();
        // != compares references, so a fresh list counts even if its contents are equal, while the
        // old list never does.
        AppDriver.waitFor("the balances", () -> Environment.structListSaldoBuoni != balances && !Environment.structListSaldoBuoni.isEmpty());
        // 72 snaps to 70 in the same way that 47 snapped to 50.
        assertEquals("70", account(GIULIA_E).optString("cloud_percentage"));
    }

    /**
     * Blocks MARIO's card after passing through the delivery address screen. A four-digit CAP is
     * refused before an edited address is accepted, and the server address changes only when the
     * block is confirmed.
     */
    @Test
    public void blockCardAfterCheckingAndEditingTheDeliveryAddress() {
        ActivityMain main = AppDriver.home(MARIO);
        open(main, R.id.ln_bloccocard, Fragment_BloccoCard.class);
        // A slide over the full track opens the first confirmation.
        slide(main, 1f);
        assertEquals("Sei sicuro di voler bloccare la tua card associata al prodotto corrente?", dialog());
        press(AlertDialog.BUTTON_POSITIVE);
        // shows() trims the expected address and turns its newlines into spaces before looking it
        // up.
        AppDriver.waitFor("the address", () -> AppDriver.current(main) instanceof Fragment_IndirizzoConsegnaCard
                && shows(main, "Mario Rossi\nVia Roma 1, 20121 Milano(MI)\n Note: Ufficio personale"));

        AppDriver.withText(main, "Modifica").performClick();
        AppDriver.waitFor("the form", () -> AppDriver.current(main) instanceof Fragment_ModificaIndirizzoCard);
        ((TextView) main.findViewById(R.id.input_mod_addr_via)).setText("Via Verdi 3");
        ((TextView) main.findViewById(R.id.input_mod_addr_cap)).setText("2012");
        AppDriver.withText(main, "Salva").performClick();
        // The four-digit CAP 2012 is refused with a dialog and the form stays open, so the
        // five-digit 20122 is entered next.
        assertEquals("Inserire un CAP corretto", dialog());
        press(AlertDialog.BUTTON_POSITIVE);
        ((TextView) main.findViewById(R.id.input_mod_addr_cap)).setText("20122");
        AppDriver.withText(main, "Salva").performClick();
        AppDriver.waitFor("the address again", () -> AppDriver.current(main) instanceof Fragment_IndirizzoConsegnaCard
                && shows(main, "Mario Rossi\nVia Verdi 3, 20122 Milano(MI)\n Note: Ufficio personale"));
        // Saving the form only changes what the screen shows: the server still holds the old
        // street at this point.
        assertEquals("Via Roma 1", account(MARIO_E).optJSONObject("delivery_address").optJSONObject("street_address").optString("street_name"));

        AppDriver.withText(main, "Conferma").performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        AppDriver.waitFor("the blocked card", () -> AppDriver.current(main) instanceof Fragment_BloccoCard
                && shows(main, "Card bloccata") && dialog().equals("Card bloccata con successo"));
        JSONObject saved = account(MARIO_E).optJSONObject("delivery_address");
        assertEquals("Via Verdi 3", saved.optJSONObject("street_address").optString("street_name"));
        assertEquals("20122", saved.optString("post_code"));
        // card_blacklist set to S on the server's card record is what this test counts as blocked.
        assertEquals("S", card(MARIO_E).optString("card_blacklist"));
        press(AlertDialog.BUTTON_POSITIVE);

        homeReloadsAndTheCardReadsBlocked(main);
    }

    /**
     * GIULIA's card was issued recently and she goes through no address screen. A short slide does
     * nothing, and a full slide leads through three confirmations before the block.
     */
    @Test
    public void blockARecentCardWithoutHomeDelivery() {
        ActivityMain main = AppDriver.home(GIULIA);
        open(main, R.id.ln_bloccocard, Fragment_BloccoCard.class);
        slide(main, 0.5f); // let go short: nothing starts
        // An empty string means that no dialog is showing.
        assertEquals("", dialog());
        slide(main, 1f);
        // The issue date is expected to be five days before today, in the day/month/year form the
        // dialog prints.
        String issued = LocalDate.now().minusDays(5).format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        assertTrue(dialog().startsWith("Stai chiedendo di bloccare una card emessa in data: " + issued));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Sei sicuro di voler bloccare la tua card associata al prodotto corrente?", dialog());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(dialog().startsWith("Stai per bloccare la card associata al prodotto corrente in maniera definitiva."));
        press(AlertDialog.BUTTON_POSITIVE);
        AppDriver.waitFor("the blocked card", () -> shows(main, "Card bloccata") && dialog().equals("Card bloccata con successo"));
        assertEquals("S", card(GIULIA_E).optString("card_blacklist"));
        press(AlertDialog.BUTTON_POSITIVE);

        homeReloadsAndTheCardReadsBlocked(main);
    }

    /**
     * Goes back to the home, which must reload the account list, then reopens the block screen,
     * which must show the card as already blocked with no slider.
     */
    private static void homeReloadsAndTheCardReadsBlocked(ActivityMain main) {
        // The request count is taken before going back, so only the requests made by the return
        // are searched for /account_list.
        int before = StandInServer.requests().size();
        main.onBackPressed();
        AppDriver.waitFor("the home reloaded", () -> AppDriver.current(main) instanceof Fragment_Account
                && StandInServer.requests().subList(before, StandInServer.requests().size()).stream().anyMatch(r -> r.endsWith("/account_list"))
                && main.getSpinner().getVisibility() == View.GONE);
        open(main, R.id.ln_bloccocard, Fragment_BloccoCard.class);
        assertTrue(shows(main, "Card già bloccata"));
        // isShown() is false if the slider or any of its ancestors is not visible.
        assertFalse(main.findViewById(R.id.slider1).isShown());
    }

    // ---------------------------------------------------------------- helpers

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T open(ActivityMain main, int row, Class<T> screen) {
        // Taps a home row and waits until the current fragment has the given class, is resumed and
        // the spinner is gone. The isInstance check in the wait makes the unchecked cast below
        // hold.
        main.findViewById(row).performClick();
        AppDriver.waitFor(screen.getSimpleName(), () -> screen.isInstance(AppDriver.current(main))
                && AppDriver.current(main).isResumed() && main.getSpinner().getVisibility() == View.GONE);
        return (T) AppDriver.current(main);
    }

    /** The list row (a RecyclerView item) that shows the text. */
    private static View row(ActivityMain main, String text) {
        // Climbs from the view that shows the text up to the direct child of a RecyclerView. If
        // the text is not inside one, the climb goes past the root and fails with an exception.
        View v = AppDriver.withText(main, text);
        while (!(v.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    private static void back(ActivityMain main) {
        // Waits for the home fragment to be resumed, so the next open() taps a live row.
        main.onBackPressed();
        AppDriver.waitFor("the home", () -> AppDriver.current(main) instanceof Fragment_Account && AppDriver.current(main).isResumed());
    }

    private static boolean shows(ActivityMain main, String text) {
        // Only exact matches count: the text is trimmed and its newlines become spaces before it
        // is compared with AppDriver.texts.
        return AppDriver.texts(main).contains(text.trim().replace('\n', ' '));
    }

    /** The message of the dialog on screen, "" when none is. */
    private static String dialog() {
        // Idling first lets pending dialogs appear. Only the latest dialog is read, and a
        // dismissed one yields "".
        AppDriver.idle();
        Dialog d = ShadowDialog.getLatestDialog();
        // A dialog without a standard message view also yields "".
        TextView message = d == null || !d.isShowing() ? null : d.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /**
     * The latest dialog must be an AlertDialog that has the button; idling afterwards lets the
     * click's follow-up work run.
     */
    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        AppDriver.idle();
    }

    /**
     * The request log must not be empty; otherwise get(-1) throws.
     */
    private static String last() {
        List<String> r = StandInServer.requests();
        return r.get(r.size() - 1);
    }

    /**
     * Fixing the year and day 1 leaves only the month to vary. The name uses the default locale
     * and is upper-cased, so a day in March gives MARCH under an English locale.
     */
    private static String monthName(LocalDate day) {
        Calendar c = Calendar.getInstance();
        c.set(2019, day.getMonthValue() - 1, 1);
        return c.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()).toUpperCase();
    }

    /** The filter dialog from the action bar: tap a row, wait for the title it sets. */
    private static void filter(ActivityMain main, int row, String title) {
        // Opens the filter dialog from the action bar, taps the given row of the latest dialog,
        // then waits for textView57 to show the title and the spinner to hide.
        main.findViewById(R.id.filtro).performClick();
        AppDriver.idle();
        ShadowDialog.getLatestDialog().findViewById(row).performClick();
        TextView titolo = main.findViewById(R.id.textView57);
        AppDriver.waitFor("the filter " + title, () -> title.equals(titolo.getText().toString())
                && main.getSpinner().getVisibility() == View.GONE);
    }

    /** The pull gesture of the transaction list: its refresh listener, with the indicator on. */
    private static void refresh(Fragment_Movimenti movimenti) throws Exception {
        // Emulates a pull. The listener that the fragment registered is read from
        // SwipeRefreshLayout's private mListener field, and the indicator is switched on first, as
        // a real gesture does.
        SwipeRefreshLayout pull = movimenti.getView().findViewById(R.id.pullToRefresh);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        int before = StandInServer.requests().size();
        pull.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        // Done only when at least one new request is logged and the indicator is off again, on
        // failure as well.
        AppDriver.waitFor("the refresh", () -> StandInServer.requests().size() > before && !pull.isRefreshing());
    }

    /** Each group of the expandable list as shown: date, description, amount. */
    private static List<String> rows(ActivityMain main) {
        // Builds each group view afresh from the adapter, with no view to reuse, and joins date,
        // description and amount in the same format as expectedMovements.
        ExpandableListView list = main.findViewById(R.id.lista_movimenti);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            View row = adapter.getGroupView(i, false, null, list);
            out.add(((TextView) row.findViewById(R.id.data_buono)).getText() + " " + ((TextView) row.findViewById(R.id.operazione_buono)).getText()
                    + " " + ((TextView) row.findViewById(R.id.importo)).getText());
        }
        return out;
    }

    /** Mario's movements of the month of the given day at the stand-in, newest first, on the given channel (all when ""). */
    private static List<String> expectedMovements(LocalDate month, String channel) throws Exception {
        // The transactions' datetime starts with year, month and day as digits, so a yyyyMM prefix
        // selects one month; month 3 gives the four-digit year followed by 03.
        String prefix = String.format("%04d%02d", month.getYear(), month.getMonthValue());
        List<JSONObject> found = new ArrayList<>();
        JSONArray all = account(MARIO_E).optJSONArray("transactions");
        for (int i = 0; i < all.length(); i++) {
            JSONObject t = all.optJSONObject(i);
            if (t.optString("datetime").startsWith(prefix) && (channel.isEmpty() || channel.equals(t.optString("channel")))) {
                found.add(t);
            }
        }
        // Descending string order is newest first, because the datetime is fixed-width and starts
        // with the year.
        found.sort((a, b) -> b.optString("datetime").compareTo(a.optString("datetime")));
        List<String> out = new ArrayList<>();
        for (JSONObject t : found) {
            // The first eight characters are reparsed from yyyyMMdd and printed as dd/MM/yyyy.
            String day = new SimpleDateFormat("dd/MM/yyyy").format(new SimpleDateFormat("yyyyMMdd").parse(t.optString("datetime").substring(0, 8)));
            // sum chooses the sign, and the amount gets two decimals in the default locale: 5.2
            // with sum false gives -5.20 €.
            out.add(day + " " + t.optString("description") + " " + (t.optBoolean("sum") ? "+" : "-") + String.format("%.2f", t.optDouble("amount")) + " €");
        }
        return out;
    }

    /**
     * Looks the uuid up in the server's accounts and fails the test with an AssertionError when
     * none matches.
     */
    private static JSONObject account(String uuid) {
        JSONArray accounts = StandInServer.state().optJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (uuid.equals(accounts.optJSONObject(i).optString("uuid"))) {
                return accounts.optJSONObject(i);
            }
        }
        throw new AssertionError("no account " + uuid);
    }

    private static JSONObject card(String uuid) {
        // Follows customer, person and card; a missing level gives a NullPointerException.
        return account(uuid).optJSONObject("customer").optJSONObject("person").optJSONObject("card");
    }

    /**
     * The first recharge whose code matches is returned; no match fails the test.
     */
    private static JSONObject recharge(String uuid, String code) {
        JSONArray recharges = account(uuid).optJSONArray("recharges");
        for (int i = 0; i < recharges.length(); i++) {
            if (code.equals(recharges.optJSONObject(i).optString("code"))) {
                return recharges.optJSONObject(i);
            }
        }
        throw new AssertionError("no recharge " + code);
    }

    /** Vouchers of the recharge's part (card or cloud) not yet used, at the stand-in. */
    private static int residue(String uuid, String code, String type) {
        // Uses the first part whose type matches. For example, quantity 20 with 6 used gives 14.
        JSONArray parts = recharge(uuid, code).optJSONArray("vouchers");
        for (int i = 0; i < parts.length(); i++) {
            if (type.equals(parts.optJSONObject(i).optString("type"))) {
                return parts.optJSONObject(i).optInt("quantity") - parts.optJSONObject(i).optInt("used");
            }
        }
        throw new AssertionError("no " + type + " part");
    }

    /** A finger on the ring at the angle of the given value (0 at the top, clockwise), then lifted. */
    private static void touchArc(View arc, int value) {
        // Maps 0–100 onto a full turn, 3.6 degrees per unit, so 47 gives 169.2°. The point lies on
        // a circle of a third of the width around the centre; y subtracts the cosine because
        // screen y grows downward, so 25 lands r to the right of the centre.
        double angle = Math.toRadians(value * 3.6);
        float r = arc.getWidth() / 3f;
        float x = (float) (arc.getWidth() / 2f + r * Math.sin(angle));
        float y = (float) (arc.getHeight() / 2f - r * Math.cos(angle));
        touch(arc, MotionEvent.ACTION_DOWN, x, y);
        touch(arc, MotionEvent.ACTION_UP, x, y);
    }

    /** Drags the slide-to-block handle from its start by the given part of the track, then lets go. */
    private static void slide(ActivityMain main, float part) {
        // The handle is taken to be the slider's first child. The drag starts at the handle's
        // centre and travels part of the free track (track width minus handle width), so 0.5 stops
        // halfway, with a move at the midpoint between.
        View slider = main.findViewById(R.id.slider1);
        View handle = ((android.view.ViewGroup) slider).getChildAt(0);
        float y = slider.getHeight() / 2f;
        float x = handle.getWidth() / 2f;
        float to = x + part * (slider.getWidth() - handle.getWidth());
        touch(slider, MotionEvent.ACTION_DOWN, x, y);
        touch(slider, MotionEvent.ACTION_MOVE, (x + to) / 2, y);
        touch(slider, MotionEvent.ACTION_UP, to, y);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Each event has the current uptime as its down and event time and no meta state. It is
        // recycled after dispatch, and the idle lets any handlers the touch posted run.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        AppDriver.idle();
    }
}
