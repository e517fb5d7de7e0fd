/*
 * Robolectric tests that sign in, open the venues tab and check what the app sends to
 * StandInServer and what it shows. The phone position comes from a simulated GPS fix, and every
 * Geocoder answers from Places. device() resets the static search state and the Places lists
 * before each test, so no query or result carries over between tests. venuesNearDuomo is the
 * shared start: it returns only after the first page is listed. The other helpers read
 * StandInServer's request log or the view tree, and they wait through AppDriver.waitFor on
 * conditions that include a hidden spinner, so assertions run on a settled screen.
 */
package com.app.day;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.app.day.Activity.ActivityMain;
import com.app.day.Activity.Activity_ViewPagerImage;
import com.app.day.Engine.Environment;
import com.app.day.Fragment.Fragment_DettaglioLocaleRecensioni;
import com.app.day.Fragment.Locali.Fragment_DettaglioLocale;
import com.app.day.Fragment.Locali.Fragment_Locali;
import com.app.day.Fragment.Locali.Fragment_MappaSingoloLocale;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/** Venue search and venue detail, signed in, bottom tab "Locali". */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VenuesTest.Places.class, qualifiers = "w411dp-h891dp")
public class VenuesTest {

    /**
     * The device's geocoding service: every Geocoder the app creates answers with the place the test
     * sets, and the queries are kept.
     */
    @Implements(Geocoder.class)
    public static class Places {
        /**
         * Static, so the Places shadow of every Geocoder the app creates returns the same
         * addresses, and the test can fill them without holding a Geocoder.
         */
        static final List<Address> found = new ArrayList<>();
        /**
         * Queries in call order. A reverse lookup is logged with Java's double-to-string join, so
         * 45.4642 and 9.19 give "45.4642,9.19".
         */
        static final List<String> asked = new ArrayList<>();

        @Implementation
        protected static boolean isPresent() {
            // Reports a geocoder as present, so app code that checks Geocoder.isPresent() goes on
            // to geocode.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            asked.add(latitude + "," + longitude);
            // Each call returns a new list, so nothing the app does to the result changes found
            // for later calls.
            return new ArrayList<>(found);
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            asked.add(name);
            return new ArrayList<>(found);
        }
    }

    /**
     * The application's LocationManager, kept so venuesNearDuomo can push a position through its
     * shadow.
     */
    private LocationManager gps;

    @Before
    public void device() {
        AppDriver.startBackend();
        // a new process: no search done yet
        Environment.FiltroPerLocali = null;
        Environment.structListLocali = new ArrayList<>();
        // These lists are static and outlive a test, so without clearing them asked.get(0) could
        // be a query left by an earlier test.
        Places.found.clear();
        Places.asked.clear();
        // The single address every lookup returns. Its locality "Milano" fills the city field
        // after the reverse lookup. Its coordinates 45.4654, 9.1859 are the ones a filtered search
        // sends after geocoding the city.
        Address duomo = new Address(Locale.ITALIAN);
        duomo.setLocality("Milano");
        duomo.setAddressLine(0, "Via Dante 12, 20121 Milano MI, Italia");
        duomo.setLatitude(45.4654);
        duomo.setLongitude(9.1859);
        Places.found.add(duomo);
        // Both location permissions are granted up front, so the app's permission checks pass
        // without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Both providers are enabled, so either one the app listens on is active; simulateLocation
        // below delivers a GPS fix.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(gps).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /** Signed in, taps "Locali" and the phone reports its position near the Duomo. */
    private ActivityMain venuesNearDuomo(String user) {
        // The account chosen here decides the search endpoint: a cadhoc account searches
        // /cadhoc/shops instead of /pos.
        ActivityMain main = AppDriver.home(user);
        main.findViewById(R.id.nav_bt_locali).performClick();
        AppDriver.waitFor("the venues tab", () -> AppDriver.current(main) instanceof Fragment_Locali);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.4642);
        here.setLongitude(9.19);
        here.setTime(System.currentTimeMillis());
        shadowOf(gps).simulateLocation(here);
        // Returns only once there is an adapter with at least one row and the spinner is hidden,
        // so callers start from a fully loaded first page.
        AppDriver.waitFor("the venues near the position", () -> list(main).getAdapter() != null
                && list(main).getAdapter().getItemCount() > 0 && !main.getSpinner().isShown());
        return main;
    }

    private static String lastRequest() {
        List<String> log = StandInServer.requests();
        // The newest logged request. With an empty log, log.size() - 1 is -1 and get throws.
        return log.get(log.size() - 1);
    }

    private static List<String> searches() {
        List<String> l = new ArrayList<>();
        // Only venue searches: detail calls such as "GET /pos/<uuid>/reviews" have a slash, not
        // '?', after pos and are left out.
        for (String r : StandInServer.requests()) if (r.startsWith("GET /pos?")) l.add(r);
        return l;
    }

    private static RecyclerView list(Activity main) {
        return main.findViewById(R.id.rl_recicle);
    }

    private static void waitForList(ActivityMain main, int rows) {
        AppDriver.waitFor(rows + " venues", () -> list(main).getAdapter() != null
                && list(main).getAdapter().getItemCount() == rows && !main.getSpinner().isShown());
    }

    private static List<String> names() {
        List<String> names = new ArrayList<>();
        // Reads the app's static list rather than the rows on screen, so it also covers venues
        // scrolled out of view. A null element stays null, which lets callers detect gaps after a
        // page is added.
        for (com.app.day.Beans.LocaleBean.Locale l : Environment.structListLocali) names.add(l == null ? null : l.getName());
        return names;
    }

    /** Scrolls the list to its end, which asks for the next page. */
    private static void scrollToEnd(ActivityMain main, int rowsAfter) {
        // idle() between the jump and the scroll lets the jump's layout finish, so the extra 50 px
        // scroll runs at the end of the list.
        list(main).scrollToPosition(list(main).getAdapter().getItemCount() - 1);
        AppDriver.idle();
        list(main).scrollBy(0, 50);
        waitForList(main, rowsAfter);
    }

    /** A finger on the view: the touch goes to the nearest view that handles clicks. */
    static void tap(View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        // The loop above climbs parents until one has a click listener. That ancestor is clicked,
        // then idle() runs the posted work before the caller asserts.
        view.performClick();
        AppDriver.idle();
    }

    /** The shown text view under root with this text (null if none). */
    static TextView in(View root, String text) {
        // isShown() also checks every ancestor, so text inside a collapsed or hidden group is
        // never matched. Text is compared after trim, and the first match in depth-first child
        // order wins.
        if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString().trim()))
            return (TextView) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = in(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** "Ricerca avanzata" opens the slider with every filter group expanded. */
    private static ExpandableListView openSlider(ActivityMain main) {
        tap(main.findViewById(R.id.textView8));
        assertTrue(main.findViewById(R.id.rl_SliderRight).isShown());
        ExpandableListView groups = main.findViewById(R.id.expandableListView);
        // Every group is expanded so that its child rows exist and are shown; otherwise in()
        // cannot find the filter names.
        for (int g = 0; g < groups.getExpandableListAdapter().getGroupCount(); g++) groups.expandGroup(g);
        AppDriver.idle();
        return groups;
    }

    private static void filtra(ActivityMain main) {
        // The count is taken before the tap, so the wait needs at least one new request. It does
        // not check which request arrived.
        int before = StandInServer.requests().size();
        tap(main.findViewById(R.id.filtra));
        AppDriver.waitFor("the filtered search", () -> StandInServer.requests().size() > before && !main.getSpinner().isShown());
    }

    @Test
    public void venuesNearThePositionPageSearchAndFilter() {
        ActivityMain main = venuesNearDuomo("mario.rossi@example.com");
        // the position is reverse-geocoded into the fields and the nearest venues come first
        assertEquals("45.4642,9.19", Places.asked.get(0));
        assertEquals("Milano", ((EditText) main.findViewById(R.id.editText)).getText().toString());
        assertTrue(lastRequest(), lastRequest().startsWith("GET /pos?fields=uuid,id,name,rating,type,reviews_number,location("));
        // The first search asks for page 1 with 10 per page. It sends the coordinates of the fix,
        // not those of the geocoded address, and filters on card payment.
        assertTrue(lastRequest(), lastRequest().endsWith("&page=1&per_page=10&location.latitude=45.4642&location.longitude=9.19&payment_mode.card=ENABLED"));
        View first = list(main).getChildAt(0);
        assertEquals("Panetteria Duomo", ((TextView) first.findViewById(R.id.textView7)).getText().toString());
        assertEquals("0.21 km", ((TextView) first.findViewById(R.id.textView9)).getText().toString());
        assertEquals("Tavola calda", ((TextView) first.findViewById(R.id.textView11)).getText().toString());
        assertEquals("Via Torino 2, Milano", ((TextView) first.findViewById(R.id.textView10)).getText().toString());

        // the end of the list loads the next page: the twelve venues of Milano
        scrollToEnd(main, 12);
        // The second page brings 2 more venues, for 12 in all, and every element is filled.
        assertTrue(lastRequest(), lastRequest().contains("&page=2&per_page=10&"));
        assertFalse(names().contains(null));
        // each row shows its own rating in stars, also on rows the list reuses while scrolling
        for (int i = 0; i < list(main).getChildCount(); i++) {
            View row = list(main).getChildAt(i);
            String rating = ((TextView) row.findViewById(R.id.textView12)).getText().toString();
            int full = 0;
            for (int star : new int[] {R.id.star_1, R.id.star_2, R.id.star_3, R.id.star_4, R.id.star_5})
                if (shadowOf(((ImageView) row.findViewById(star)).getDrawable()).getCreatedFromResId() == R.mipmap.stellapiena) full++;
            // Full stars (stellapiena) must equal the integer part of the rating text: "4.5" gives
            // (int) 4.5 = 4 full stars. The rating text is the failure message.
            assertEquals(rating, (int) Double.parseDouble(rating), full);
        }

        // slider: type and service ticked in the groups, a name, "Filtra" geocodes the city and searches
        ExpandableListView groups = openSlider(main);
        tap(in(groups, "Ristorante"));
        tap(in(groups, "Wi-Fi"));
        ((EditText) main.findViewById(R.id.editText5)).setText("Green");
        filtra(main);
        // "Filtra" geocodes the city field plus country. The request then carries the address's
        // coordinates, the name wrapped in asterisks, the type code RIS and wifi=ENABLED.
        assertEquals("Milano, Italia, IT", Places.asked.get(Places.asked.size() - 1));
        assertTrue(lastRequest(), lastRequest().endsWith("&page=1&per_page=10&location.latitude=45.4654&location.longitude=9.1859"
                + "&search_tags=*Green*&type=*RIS*&wifi=ENABLED&payment_mode.card=ENABLED"));
        waitForList(main, 1);
        // A filtered search also closes the slider.
        assertFalse(main.findViewById(R.id.rl_SliderRight).isShown());
        List<String> seen = AppDriver.texts(main);
        assertTrue(seen.toString(), seen.contains("Green Bowl Milano") && seen.contains("Filtri attivi"));

        // a name nothing matches: the list empties and the app says so
        openSlider(main);
        ((EditText) main.findViewById(R.id.editText5)).setText("Nessuno");
        filtra(main);
        // An empty result shows this toast, clears the static list and hides the list view.
        assertEquals("La ricerca non ha prodotto nessun risultato", ShadowToast.getTextOfLatestToast());
        assertTrue(Environment.structListLocali.isEmpty());
        assertFalse(list(main).isShown());

        // a name with a space goes out encoded and finds its venue
        openSlider(main);
        ((EditText) main.findViewById(R.id.editText5)).setText("Green Bowl");
        filtra(main);
        // The space in the name is sent as %20.
        assertTrue(lastRequest(), lastRequest().contains("&search_tags=*Green%20Bowl*&"));
        waitForList(main, 1);

        // back to a search that finds them, then the map of the same results: the play-services map
        // cannot render here, so its markers callback never runs; the map takes the list's place
        openSlider(main);
        ((EditText) main.findViewById(R.id.editText5)).setText("");
        tap(main.findViewById(R.id.textView67));
        // After the tap on textView67, the ticked types are cleared: getTipologie() gives an empty
        // string.
        AppDriver.idle();
        assertEquals("", Environment.FiltroPerLocali.getTipologie());
        openSlider(main);
        ((EditText) main.findViewById(R.id.editText4)).setText("Milano");
        filtra(main);
        // A city name alone brings back a full first page of 10 rows.
        waitForList(main, 10);
        tap(main.findViewById(R.id.imageView3));
        // imageView3 switches between list and map; only one of the two is shown.
        assertTrue(main.findViewById(R.id.Rl_mapView).isShown());
        assertFalse(list(main).isShown());
    }

    @Test
    public void cadHocAccountsSearchShopsWithTheirOwnEndpoint() {
        ActivityMain main = venuesNearDuomo("anna.neri@example.com");
        // Cadhoc accounts use their own endpoint and field list. They filter with accept_ch=1
        // instead of a payment mode.
        assertTrue(lastRequest(), lastRequest().startsWith("GET /cadhoc/shops?fields=uuid,id,name,type,location("));
        assertTrue(lastRequest(), lastRequest().endsWith(",accept_ch,accept_ech&page=1&per_page=10"
                + "&location.latitude=45.4642&location.longitude=9.19&accept_ch=1"));
        assertTrue(names().toString(), names().contains("Libreria Aurora"));
        ExpandableListView groups = openSlider(main);
        assertEquals("cerca per nome negozio", ((EditText) main.findViewById(R.id.editText5)).getHint().toString());
        // For shops the slider has a single group, and the name field shows its own hint.
        assertEquals(1, groups.getExpandableListAdapter().getGroupCount());
        assertEquals("Tipologia negozio", groups.getExpandableListAdapter().getGroup(0));
        tap(in(groups, "Libreria"));
        filtra(main);
        // A ticked shop type goes out as a category code in asterisks, here LIB for "Libreria".
        assertTrue(lastRequest(), lastRequest().contains("&categories=*LIB*&accept_ch=1"));
        assertEquals("[Libreria Aurora]", names().toString());
    }

    /** The map's "Carica altri" adds the next page without dropping a venue; a new search starts again from the first page. */
    @Test
    public void morePagesFromTheMapAndAfterANewSearch() {
        ActivityMain main = venuesNearDuomo("mario.rossi@example.com");
        // This waits again for exactly 10 rows, so firstPage holds the whole first page before the
        // map is opened.
        waitForList(main, 10);
        List<String> firstPage = names();
        tap(main.findViewById(R.id.imageView3));
        tap(main.findViewById(R.id.textView54));
        // The wait accepts 11 or more filled names. The assertions below then require exactly 12,
        // with the first 10 in their original order, so the page was appended and nothing was
        // replaced.
        AppDriver.waitFor("the second page", () -> names().size() >= 11 && !names().contains(null) && !main.getSpinner().isShown());
        assertTrue(lastRequest(), lastRequest().contains("&page=2&per_page=10&"));
        assertEquals(12, names().size());
        assertEquals(firstPage, names().subList(0, 10));

        // back to the list, a new search from the slider starts again from page 1 and 2
        tap(main.findViewById(R.id.imageView3));
        openSlider(main);
        filtra(main);
        // A new search starts over: the list is back to 10 rows, and reaching its end asks for
        // page 2 again.
        waitForList(main, 10);
        scrollToEnd(main, 12);
        assertTrue(lastRequest(), lastRequest().contains("&page=2&per_page=10&"));
    }

    /** Coming back to the list searches with the payment choice it shows ("Card"), not with the earlier app choice. */
    @Test
    public void thePaymentChoiceComesBackAsShown() {
        ActivityMain main = venuesNearDuomo("mario.rossi@example.com");
        // app_accepted switches the search to app payment; the wait confirms that search has
        // finished.
        tap(AppDriver.current(main).getView().findViewById(R.id.app_accepted));
        AppDriver.waitFor("the app search", () -> lastRequest().endsWith("&payment_mode.app=ENABLED") && !main.getSpinner().isShown());
        tap(in(list(main), "Trattoria da Nino"));
        AppDriver.waitFor("the venue", () -> AppDriver.current(main) instanceof Fragment_DettaglioLocale);
        // The number of searches before going back. searches().get(searches) below is then the
        // first search made after the back press.
        int searches = searches().size();
        main.onBackPressed();
        AppDriver.waitFor("the list again", () -> AppDriver.current(main) instanceof Fragment_Locali && searches().size() > searches);
        String again = searches().get(searches);
        assertTrue(again, again.endsWith("&location.longitude=9.19&payment_mode.card=ENABLED"));
    }

    @Test
    public void venueDetailMenusContactsPhotosMapAndReviews() {
        ActivityMain main = venuesNearDuomo("mario.rossi@example.com");
        tap(in(list(main), "Trattoria da Nino"));
        AppDriver.waitFor("the venue", () -> AppDriver.current(main) instanceof Fragment_DettaglioLocale
                && ((LinearLayout) main.findViewById(R.id.ln_stars)).isShown());
        // The reviews request may be the last one or an earlier one, so either case passes.
        assertTrue(lastRequest().startsWith("GET /pos/f0000000-0000-4000-8000-000000000001/reviews")
                || StandInServer.requests().contains("GET /pos/f0000000-0000-4000-8000-000000000001/reviews"));
        List<String> seen = AppDriver.texts(main);
        for (String text : new String[] {"Trattoria da Nino", "Ristorante", "4.5", "2 RECENSIONI", "Via Dante 12, Milano",
                "02 5550001", "Menu completo: primo, secondo, contorno", "Menu veloce: piatto unico e bevanda"})
            assertTrue(text + " in " + seen, seen.contains(text));

        tap(main.findViewById(R.id.textView79));
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent carries the number as shown, space included.
        assertEquals("tel:02 5550001", dial.getData().toString());

        // the second photo opens the pager over the venue's photos, on that photo
        tap(((ViewGroup) main.findViewById(R.id.ln_gallery)).getChildAt(1).findViewById(R.id.imageView11));
        Intent photos = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Activity_ViewPagerImage.class.getName(), photos.getComponent().getClassName());
        ViewPager pager = AppDriver.launch(photos).findViewById(R.id.view_pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(StandInServer.baseUrl() + "img/pos/1/2.png", ((List<?>) photos.getSerializableExtra("element")).get(1));

        // the map icon of the top bar: the single-venue map (its markers need the map renderer)
        View map = main.findViewById(R.id.menu);
        assertTrue(map.isShown());
        tap(map);
        assertTrue(AppDriver.current(main) instanceof Fragment_MappaSingoloLocale);
        // The map counts as ready once the map view has children.
        AppDriver.waitFor("the map view", () -> ((ViewGroup) main.findViewById(R.id.mapView)).getChildCount() > 0);
        assertEquals("Trattoria da Nino", ((TextView) main.findViewById(R.id.titololocale)).getText().toString());
        main.onBackPressed();
        // This waits until the rating has its click listener again, so the tap below takes effect.
        AppDriver.waitFor("the venue again", () -> AppDriver.current(main) instanceof Fragment_DettaglioLocale
                && main.findViewById(R.id.rating_txt).hasOnClickListeners());

        // the big rating opens the reviews
        tap(main.findViewById(R.id.rating_txt));
        assertTrue(AppDriver.current(main) instanceof Fragment_DettaglioLocaleRecensioni);
        seen = AppDriver.texts(main);
        assertTrue(seen.toString(), seen.contains("Sara L.") && seen.contains("Paolo T.") && seen.contains("Recensioni"));
        // Sara's row reused for Paolo's review shows his three stars, not her four
        RecyclerView reviews = main.findViewById(R.id.rl_recicle);
        RecyclerView.ViewHolder reused = reviews.getChildViewHolder(reviews.getChildAt(0));
        // Binding the first row's holder to position 1 copies what recycling does. The count of
        // stellacolorata stars must then follow Paolo's review, not the one the holder showed
        // before.
        reviews.getAdapter().bindViewHolder(reused, 1);
        int full = 0;
        for (int star : new int[] {R.id.star_1, R.id.star_2, R.id.star_3, R.id.star_4, R.id.star_5})
            if (shadowOf(((ImageView) reused.itemView.findViewById(star)).getDrawable()).getCreatedFromResId() == R.mipmap.stellacolorata) full++;
        assertEquals(3, full);
        // the screen survives the activity saving its state (rotation, leaving the app)
        Bundle state = new Bundle();
        // performSaveInstanceState is not public, so it is called by reflection. writeToParcel
        // below throws if a saved value cannot be written, so reaching marshall() shows the saved
        // state can be parcelled.
        ReflectionHelpers.callInstanceMethod(Activity.class, main, "performSaveInstanceState",
                ReflectionHelpers.ClassParameter.from(Bundle.class, state));
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        assertNotNull(parcel.marshall());
    }
}
