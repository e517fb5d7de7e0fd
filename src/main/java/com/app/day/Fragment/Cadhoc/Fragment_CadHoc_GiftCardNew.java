/*
 * Shows a paged list of gift card order details for one year and, optionally, one partner, with a
 * row of year buttons and a row of partner buttons above it. A selection change goes through
 * modifyButtonSelector, which resets paging, raises requestGeneration and empties the shared
 * Environment.structLisDetailsGift. It then requests the partner list and the first page, each
 * after a one second delay. Each page response goes through getGiftDetailsForDateNew to
 * showGiftDetailsNew, which filters it by the activity's used or unused type and appends it to the
 * shared list behind the adapter. Scrolling to the last item while idle asks loadMoreDate for the
 * next page until an empty page sets isFinish, and page responses from an older generation are
 * dropped.
 */
package com.app.day.Fragment.Cadhoc;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.day.Activity.ActivityMain;
import com.app.day.Activity.BaseActivity;
import com.app.day.Adapter.Recycle_GiftCardCadHocDetails_Adapter;
import com.app.day.Beans.GiftCardCadhoc.itemGiftBrand;
import com.app.day.Beans.GiftCardCadhoc.itemGiftBrandDetails;
import com.app.day.Engine.Alert;
import com.app.day.Engine.CallManager;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.Engine.MethodDate;
import com.app.day.R;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_CadHoc_GiftCardNew extends Fragment implements BaseActivity.VolleyCallback {
    /**
     * True from the moment loadMoreDate asks for a page until its response or error is handled;
     * while set, no further page is requested.
     */
    boolean isLoading = false;
    /**
     * Page number sent to the server, starting at 1; the delayed runnables read it when they run,
     * not when they are posted.
     */
    int page = 1;
    RecyclerView recyclerView;
    RecyclerView.Adapter RecycleAdapter;
    private int selectedYearIndex = -1;
    private int selectedBrandIndex = -1;
    /**
     * Raised by every reset of the list; a page response whose captured value differs from the
     * current one is ignored, so a slow response for an old year or partner cannot land in the new
     * list.
     */
    private int requestGeneration = 0;

    HorizontalScrollView selector_anno;
    LinearLayout lnSelectorAnno;

    ArrayList<TextView> arrayListYearTextView;
    /**
     * Year sent as order_year and year in the request URLs; it starts at the current year.
     */
    int annoSelected = MethodDate.getYear();

    HorizontalScrollView selector_brand;
    LinearLayout lnSelectorBrand;
    /**
     * Short description of the chosen partner, compared with button text; an empty value and
     * "Tutti i Partner" both mean no partner filter.
     */
    String brandSelected = "";
    ArrayList<TextView> arrayListBrandTextView = new ArrayList<>();
    /**
     * Partners from the last partner response, in server order; getUuidBrand searches it to turn
     * brandSelected into a uuid.
     */
    ArrayList<itemGiftBrand> structBrand = new ArrayList<>();

    View view;
    /**
     * Set once a page comes back as an empty array, and blocks load-more until the next reset
     * clears it.
     */
    boolean isFinish = false;
    /**
     * Minimum item count for load-more; with fewer items in the adapter the scroll listener never
     * requests another page.
     */
    private int itemsPerPage = 20;
    /**
     * Set true on first inflation so the first empty result shows no popup; that first empty
     * result clears it, and later empty results show the popup.
     */
    Boolean showMessage = false;

    /**
     * Runs on every call and configures the host: first menu item checked, bottom navigation
     * hidden, title and analytics set; the host must be ActivityMain or the casts throw
     * ClassCastException.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((ActivityMain) requireActivity()).getNavigation().getMenu().getItem(0).setChecked(true);
        ((ActivityMain) getActivity()).getNavigation().setVisibility(View.GONE);
        ((ActivityMain) getActivity()).ShowActionBarWithText("Gift Card");
        ((ActivityMain) getActivity()).StartFirebaseLog("", "Gift Card");
        ((ActivityMain) getActivity()).getmFirebaseAnalytics().setCurrentScreen(getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());


        // The inflated view is kept across view recreation. State is reset, selectors are built
        // and the first load started only when it is inflated, so year buttons are never added
        // twice and a return keeps the loaded pages.
        if (view == null) {
            arrayListBrandTextView = new ArrayList<>();
            structBrand = new ArrayList<>();

            brandSelected = "";
            showMessage = true;

            page = 1;
            view = Engine.getLayoutInflater().inflate(R.layout.layout_fragment_cadhoc_giftcard, container, false);
            recyclerView = view.findViewById(R.id.rl_recicle);

            selector_anno = view.findViewById(R.id.selector_anno);
            lnSelectorAnno = view.findViewById(R.id.ln_selector_anno);

            selector_brand = view.findViewById(R.id.selector_brand);
            lnSelectorBrand = view.findViewById(R.id.ln_selector_brand);

            populateYearScrollView();
            // An empty brand makes the first load unfiltered; populateBrandsScrollView later turns
            // the empty value into "Tutti i Partner" so that button is highlighted.
            modifyButtonSelector(MethodDate.getYear(), brandSelected);
            initScrollListener();
        } else if (RecycleAdapter != null) {
            // onDestroyView detached the adapter, so reattaching it shows the pages already held
            // in the shared list without a new request.
            recyclerView.setAdapter(RecycleAdapter);
        }

        return view;
    }

    // Carica la pagina successiva quando la lista si ferma sull'ultimo elemento
    private void initScrollListener() {
        // startList calls this on every reload, so clearing first keeps a single listener attached
        // instead of stacking one per reset.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    LinearLayoutManager l = (LinearLayoutManager) recyclerView.getLayoutManager();

                    if (!isLoading && !isFinish) {
                        if (l != null) {
                            int pos = l.findLastCompletelyVisibleItemPosition();
                            int numItems = l.getItemCount();

                            // Example: with 20 items, positions 0 to 19, a page is requested only
                            // when position 19 is fully visible; with 15 items nothing is
                            // requested because the count is below itemsPerPage.
                            if (numItems >= itemsPerPage && (pos == numItems - 1)) {
                                loadMoreDate();
                            }
                        }
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    /**
     * Function per recuperare il json , che verrà passato alla funzione di gestione e creazione
     * dei pulsanti dei brand
     */
    public void getBrands(String api) {
        Map<String, String> valueToPass = new HashMap<>();
        // The bearer token from Environment.Token goes in the Authorization header; page requests
        // build the same header.
        valueToPass.put("Authorization", "Bearer " + Environment.Token);
        CallManager.getMovimenti(getActivity(), new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                // Responses can arrive after the fragment has left its activity, where
                // requireContext in the button builder would throw, so they are dropped then.
                if (!isAdded())
                    return;
                populateBrandsScrollView(result);
            }

            @Override
            public void onError(String result) {
                if (!isAdded())
                    return;
                Alert.PopUP_Errore(getActivity(), result);
                ((ActivityMain)getActivity()).getSpinner().setVisibility(View.GONE);
            }
        }, Engine.getContext(), valueToPass, api);
    }

    /**
     * Funzione responsabile per la modifica dei pulsanti, della scrollview, selezionato e deselezionati
     * @param anno
     * @param brand
     */
    private void modifyButtonSelector(int anno, String brand) {

        ((ActivityMain)getActivity()).getSpinner().setVisibility(View.VISIBLE);

        // The reset steps must come before startList: page 1 makes loadDate clear the list, and
        // the raised generation makes responses still in flight for the previous selection be
        // ignored.
        this.annoSelected = anno;
        this.brandSelected= brand;


        page = 1;
        isFinish = false;
        isLoading = false;
        requestGeneration++;


        if (Environment.structLisDetailsGift == null)
            Environment.structLisDetailsGift = new ArrayList<>();
        else
            Environment.structLisDetailsGift.clear();



        // With no adapter, the next non-empty page builds a new adapter and layout manager instead
        // of notifying the old one.
        RecycleAdapter = null;

        updateYearSelection();

        // Partners are reloaded on each selection because the partner request carries the year;
        // the reload rebuilds every partner button.
        loadBrand();
        startList(((ActivityMain)getActivity()).getTipologiaBuoniUsati());

    }

    /**
     * Restarts loading for the current year and partner. Unlike modifyButtonSelector it keeps the
     * existing adapter, which loadDate then notifies of the cleared list, and it does not show the
     * spinner.
     */
    public void refreshList()
    {
        page = 1;
        requestGeneration++;
        isFinish = false;
        isLoading = false;

        if (Environment.structLisDetailsGift != null) {
            Environment.structLisDetailsGift.clear();
        }

        updateYearSelection();

        loadBrand();
        startList(((ActivityMain)getActivity()).getTipologiaBuoniUsati());

    }

    /**
     * Funzione responsabile per la creazione dei pulsanti della scrollview per l'anno
     */
    private void populateYearScrollView() {
        arrayListYearTextView = new ArrayList<>();
        // Buttons run from the current year down to startYear inclusive, newest first; if the
        // current year is three past startYear there are four buttons, the first labelled "Anno
        // corrente". A current year before startYear gives no buttons.
        int startYear = 2021;
        int currentYear = MethodDate.getYear();
        for (int i = currentYear; i >= startYear; i--) {
            View button = Engine.getLayoutInflater().inflate(R.layout.item_year_scrollview, lnSelectorAnno, false);
            TextView textView127 = button.findViewById(R.id.textView127);
            View underlineView = button.findViewById(R.id.underline_view);

            arrayListYearTextView.add(textView127);

            if (i == annoSelected) {
                textView127.setTextColor(ContextCompat.getColor(requireContext(), R.color.color_arancio));
                underlineView.setVisibility(View.VISIBLE);
            } else {
                textView127.setTextColor(ContextCompat.getColor(requireContext(), R.color.color_grigioscuro));
                underlineView.setVisibility(View.INVISIBLE);
            }
            if(i == MethodDate.getYear())
                textView127.setText("Anno corrente");
            else
                textView127.setText(String.valueOf(i));

            textView127.setOnClickListener(view -> {
                int selectedYear;
                // The year is read back from the label, so this literal must match the label set
                // above and the one tested in updateYearSelection; every other label must parse as
                // an integer.
                if(textView127.getText().toString().equals("Anno corrente"))
                    selectedYear = MethodDate.getYear();
                else
                    selectedYear = Integer.parseInt(textView127.getText().toString());

                // Clicking the year already selected does nothing; a new year resets the partner
                // to "Tutti i Partner", because the partner list is fetched per year.
                if(annoSelected != selectedYear) {
                    annoSelected = selectedYear;
                    brandSelected = "Tutti i Partner";
                    modifyButtonSelector(selectedYear, "Tutti i Partner");
                }
            });

            lnSelectorAnno.addView(button);
        }
    }

    /**
     * Funzione di aggiornamento della selezione del bottone per l'anno
     */
    private void updateYearSelection() {
        for (int j = 0; j < arrayListYearTextView.size(); j++) {
            TextView textView = arrayListYearTextView.get(j);
            // The underline is looked up from the label's parent, so underline_view must sit
            // inside that parent in item_year_scrollview.
            View underlineView = ((View) textView.getParent()).findViewById(R.id.underline_view);
            String year = textView.getText().toString();

            // The "Anno corrente" label holds no number, so it matches through the current year
            // instead of through its text.
            if ((year.equals("Anno corrente") && (annoSelected == MethodDate.getYear())) ||
                    (year.equals(String.valueOf(annoSelected)))) {
                textView.setTextColor(ContextCompat.getColor(requireContext(), R.color.color_arancio));
                underlineView.setVisibility(View.VISIBLE);
            } else {
                textView.setTextColor(ContextCompat.getColor(requireContext(), R.color.color_grigioscuro));
                underlineView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Funzione responsabile della creazione dei pulsanti che rappresentano i Brand
     * @param jsonText
     */
    private void populateBrandsScrollView(String jsonText) {
    arrayListBrandTextView = new ArrayList<>();
    try {
        // The text is parsed before anything is cleared, so a malformed response throws here and
        // leaves lnSelectorBrand and structBrand as they were.
        JSONArray jsonArray = new JSONArray(jsonText);

        // Svuota le liste esistenti e rimuovi le viste dalla lnSelectorBrand
        structBrand.clear();
        arrayListBrandTextView.clear();
        lnSelectorBrand.removeAllViews();

        // Crea e aggiungi il pulsante "Tutti i Partner"
        View buttonTutti = Engine.getLayoutInflater().inflate(R.layout.item_year_scrollview, lnSelectorBrand, false);
        TextView textViewTutti = buttonTutti.findViewById(R.id.textView127);
        arrayListBrandTextView.add(textViewTutti);
        textViewTutti.setText("Tutti i Partner");
        textViewTutti.setTextColor(ContextCompat.getColor(requireContext(), R.color.color_grigioscuro));
        // "Tutti i Partner" is added first and has no entry in structBrand; loadDate and
        // loadMoreDate recognise it by text and skip the uuid lookup.
        textViewTutti.setOnClickListener(view -> {
            brandSelected = "Tutti i Partner";
            page = 1;
            modifyButtonSelector(annoSelected, "Tutti i Partner");
            updateBrandSelection();
        });
        lnSelectorBrand.addView(buttonTutti);

        // Aggiungi gli altri pulsanti per i brand
        for (int i = 0; i < jsonArray.length(); i++) {
            // Each array element must map onto itemGiftBrand; its short description becomes both
            // the button label and the key getUuidBrand searches for.
            itemGiftBrand brand = new GsonBuilder().create().fromJson(jsonArray.get(i).toString(), itemGiftBrand.class);
            structBrand.add(brand);

            View button = Engine.getLayoutInflater().inflate(R.layout.item_year_scrollview, lnSelectorBrand, false);
            TextView textView127 = button.findViewById(R.id.textView127);
            arrayListBrandTextView.add(textView127);
            textView127.setText(brand.getShortDescription());
            textView127.setTextColor(ContextCompat.getColor(requireContext(), R.color.color_grigioscuro));
            textView127.setOnClickListener(view -> {
                // The click stores the label, not the uuid; the page requests resolve it later
                // through getUuidBrand, which needs structBrand to hold the matching entry.
                brandSelected = textView127.getText().toString();
                page = 1;
                modifyButtonSelector(annoSelected, brandSelected);
                // Highlights at once; modifyButtonSelector also reloads the partners, and the
                // rebuilt row reapplies the highlight from brandSelected about a second later.
                updateBrandSelection();
            });
            lnSelectorBrand.addView(button);
        }

        // A blank selection becomes "Tutti i Partner" so the first button is highlighted on the
        // initial load.
        if (brandSelected.trim().equals(""))
            brandSelected = "Tutti i Partner";

        updateBrandSelection();

    } catch (JSONException e) {
        e.printStackTrace();
    }
}

    /**
     * Matches by exact text, so partners that share a short description are highlighted together.
     */
    private void updateBrandSelection() {
        for (TextView textView : arrayListBrandTextView) {
            View underlineView = ((View) textView.getParent()).findViewById(R.id.underline_view);
            String brand = textView.getText().toString();

            if (brand.equals(brandSelected)) {
                textView.setTextColor(ContextCompat.getColor(requireContext(), R.color.color_arancio));
                underlineView.setVisibility(View.VISIBLE);
            } else {
                textView.setTextColor(ContextCompat.getColor(requireContext(), R.color.color_grigioscuro));
                underlineView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * The partner list request waits one second and reads annoSelected when it runs, so a year
     * change within that second is picked up.
     */
    private void loadBrand() {
        // Gift For Brand
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (!isAdded())
                    return;
                getBrands(Environment.API_GiftForBrand + Environment.UUID + "/order_partner_list?year=" + annoSelected);
            }
        }, 1000L);
    }

    /**
     * Linear search that returns the uuid of the last partner whose short description equals
     * brand, or an empty string when none matches, which callers treat as no partner filter.
     */
    private String getUuidBrand(String brand) {
        String uuid = "";

        for (itemGiftBrand item : structBrand) {
            if (item.getShortDescription().equals(brand))
                uuid = item.getUuid();
        }

        return uuid;
    }
         /**
          * usedInt is the activity's used or unused type; it is passed through to the response
          * filter in showGiftDetailsNew.
          */
         public void startList(String usedInt) {
        loadDate(usedInt);
        initScrollListener();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The fragment keeps RecycleAdapter after detaching it here, and onCreateView reattaches
        // it to the kept view.
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }
    }

    private void loadMoreDate() {
        if (!isLoading && !isFinish) {
            // isLoading is set and page advanced before the delay, so another idle scroll during
            // that second cannot request the same page twice.
            isLoading = true;
            page++;
            ((ActivityMain)getActivity()).getSpinner().setVisibility(View.VISIBLE);
            final String usedInt = ((ActivityMain)getActivity()).getTipologiaBuoniUsati();
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    String api;

                    // Builds the same URLs as loadDate with the parameters in another order; a
                    // partner whose uuid is not found falls back to the unfiltered URL.
                    if (brandSelected.trim().equals("") || brandSelected.trim().equals("Tutti i Partner")) {
                        api = Environment.API_GiftForBrand + Environment.UUID + "/order_detail?order_year=" + annoSelected + "&sort=order_date,order_id,order_row&desc=order_date,order_id,order_row&page=" + page;
                    } else {
                        String uuidBrand = getUuidBrand(brandSelected);
                        if (uuidBrand.trim().equals("")) {
                            api = Environment.API_GiftForBrand + Environment.UUID + "/order_detail?order_year=" + annoSelected + "&sort=order_date,order_id,order_row&desc=order_date,order_id,order_row&page=" + page;
                        } else {
                            api = Environment.API_GiftForBrand + Environment.UUID + "/order_detail?order_year=" + annoSelected + "&partner.uuid=" + uuidBrand + "&sort=order_date,order_id,order_row&desc=order_date,order_id,order_row&page=" + page;
                        }
                    }

                    // Load-more pages use the same used or unused filter as the first page.
                    getGiftDetailsForDateNew(api, usedInt);
                }
            }, 1000L);
        }
    }

    private void loadDate(String usedInt) {
        // Only the first page clears the shared list and tells an existing adapter; later pages
        // append to it.
        if (page == 1) {
            if (Environment.structLisDetailsGift != null)
                Environment.structLisDetailsGift.clear();
            else
                Environment.structLisDetailsGift = new ArrayList<>();

            if (RecycleAdapter != null)
                RecycleAdapter.notifyDataSetChanged();
        }

        // After the one second delay the runnable reads brandSelected, annoSelected and page as
        // they are at that moment.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                String api;

                if (brandSelected.trim().equals("") || brandSelected.trim().equals("Tutti i Partner")) {
                    api = Environment.API_GiftForBrand + Environment.UUID + "/order_detail?order_year=" + annoSelected + "&page=" + page + "&sort=order_date,order_id,order_row&desc=order_date,order_id,order_row";
                } else {
                    String uuidBrand = getUuidBrand(brandSelected);

                    if (uuidBrand.trim().equals("")) {
                        api = Environment.API_GiftForBrand + Environment.UUID + "/order_detail?order_year=" + annoSelected + "&page=" + page + "&sort=order_date,order_id,order_row&desc=order_date,order_id,order_row";
                    } else {
                        api = Environment.API_GiftForBrand + Environment.UUID + "/order_detail?order_year=" + annoSelected + "&partner.uuid=" + uuidBrand + "&page=" + page + "&sort=order_date,order_id,order_row&desc=order_date,order_id,order_row";
                    }
                }

                getGiftDetailsForDateNew(api, usedInt);
            }
        }, 1000L);
    }

    public void getGiftDetailsForDateNew(String api, String usedInt) {
        if (getActivity() != null && getActivity() instanceof ActivityMain) {
            try {
                ((ActivityMain) getActivity()).StartFirebaseLog(Environment.Fire_SClass_CH_GiftCard_Acq, Environment.Fire_SName_CH_ListaGift_Data);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        Map<String, String> valueToPass = new HashMap<String, String>();
        valueToPass.put("Authorization", "Bearer " + Environment.Token);
        // The generation is captured when the request is sent, after the posting delay; if a reset
        // happens meanwhile, both callbacks return without touching isLoading or the spinner,
        // leaving those to the newer request.
        final int generation = requestGeneration;
        // The activity is captured now so the error path can hide the spinner even if getActivity
        // later returns null.
        final ActivityMain main = (ActivityMain) getActivity();

        CallManager.getMovimenti(getActivity(), new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                if (generation != requestGeneration)
                    return;
                showGiftDetailsNew(result, usedInt);
            }

            @Override
            public void onError(String result) {
                if (generation != requestGeneration)
                    return;
                Alert.PopUP_Errore(getActivity(), result);
                isLoading = false;
                if (main != null)
                    main.getSpinner().setVisibility(View.GONE);
            }
        }, Engine.getContext(), valueToPass, api);
    }

    public void showGiftDetailsNew(String result, String usedInt) {
        // Nothing is touched once the fragment is detached; isLoading keeps its value until the
        // next reset clears it.
        if (!isAdded())
            return;

        if (getActivity() instanceof ActivityMain) {
            try {
                ((ActivityMain) getActivity()).StartFirebaseLog(Environment.Fire_SClass_CH_GiftCard_Acq, Environment.Fire_SName_CH_ListaGift_Data_Dett);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        itemGiftBrandDetails giftDetailsItem;

        try {
            JSONArray list = new JSONArray(result);

            // An empty array means no more pages: isFinish stops further load-more requests and
            // the list stays as it is.
            if (list.length() == 0) {
                isFinish = true;
            } else {
                int sizeBefore = Environment.structLisDetailsGift.size();
                for (int i = 0; i < list.length(); i++) {
                    JSONObject jsonObject = list.optJSONObject(i);
                    // A null getGcUsed throws NullPointerException, which is caught below and ends
                    // the handling of this page at that item.
                    giftDetailsItem = new GsonBuilder().create().fromJson(jsonObject.toString(), itemGiftBrandDetails.class);

                    // A usedInt of "0" keeps only giftNonUtilizzata items and "1" keeps only
                    // giftUtilizzata items. Any other value keeps every item.
                    if (usedInt.equals("0")) {
                        if (giftDetailsItem.getGcUsed().equals(Environment.giftNonUtilizzata))
                            Environment.structLisDetailsGift.add(giftDetailsItem);
                    } else if (usedInt.equals("1")) {
                        if (giftDetailsItem.getGcUsed().equals(Environment.giftUtilizzata))
                            Environment.structLisDetailsGift.add(giftDetailsItem);
                    } else {
                        Environment.structLisDetailsGift.add(giftDetailsItem);
                    }
                }

                if (RecycleAdapter == null) {
                    // The first non-empty page after a reset builds the adapter over the shared
                    // list itself, so later pages only need a notification.
                    RecycleAdapter = new Recycle_GiftCardCadHocDetails_Adapter(Environment.structLisDetailsGift, requireActivity(), getParentFragmentManager());
                    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                    recyclerView.setAdapter(RecycleAdapter);
                } else {
                    // The insert range starts at the list size before this page and covers the
                    // items actually added. For example, a size of 40 after 20 added items gives
                    // start 20 and count 20.
                    RecycleAdapter.notifyItemRangeInserted(sizeBefore, Environment.structLisDetailsGift.size() - sizeBefore);
                }
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }

        ((ActivityMain)getActivity()).getSpinner().setVisibility(View.GONE);

        // The check covers the whole shared list, not this page: after filtering, a page can add
        // nothing while earlier items remain, and then no popup appears.
        if (Environment.structLisDetailsGift.isEmpty()) {
            if (!showMessage) {
                Alert.PopUP_Errore(getActivity(), "Nessuna Gift da mostrare");
            } else {
                showMessage = false;
            }
        }

        // Cleared last, so load-more is possible again after an empty page or a parse failure as
        // well.
        isLoading = false;
    }



    /**
     * Rebuilds the shared list by type: "1" keeps items that are not giftNonUtilizzata, "0" keeps
     * giftNonUtilizzata items, and anything else keeps all. The filtered items then fill
     * Environment.structLisDetailsGift.
     */
    public void getList(String type) {
        // The current items are copied before the shared list is cleared, because the same list is
        // then refilled.
        ArrayList<itemGiftBrandDetails> source = new ArrayList<>();
        if (Environment.structLisDetailsGift != null) {
            source.addAll(Environment.structLisDetailsGift);
            Environment.structLisDetailsGift.clear();
        }

        ArrayList<itemGiftBrandDetails> newList = new ArrayList<>();

        // Example: with five items of which two are giftNonUtilizzata, type "0" leaves two and
        // type "1" leaves three; filtered-out items are gone from the shared list until pages are
        // loaded again.
        if (type.equals("1")) {
            for (itemGiftBrandDetails item : source) {
                if (!item.getGcUsed().equals(Environment.giftNonUtilizzata)) {
                    newList.add(item);
                }
            }
        } else if (type.equals("0")) {
            for (itemGiftBrandDetails item : source) {
                if (item.getGcUsed().equals(Environment.giftNonUtilizzata)) {
                    newList.add(item);
                }
            }
        } else {
            newList.addAll(source);
        }

        // The adapter keeps a reference to the list it was created with, so the filtered items are
        // copied into the existing list instead of replacing it.
        if (Environment.structLisDetailsGift != null)
            Environment.structLisDetailsGift.addAll(newList);
        else
            Environment.structLisDetailsGift = newList;

        if (RecycleAdapter == null) {
            RecycleAdapter = new Recycle_GiftCardCadHocDetails_Adapter(Environment.structLisDetailsGift, requireActivity(), getParentFragmentManager());
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setAdapter(RecycleAdapter);
        } else {
            RecycleAdapter.notifyDataSetChanged();
        }

        // Uses the same showMessage gate as showGiftDetailsNew, so whichever of the two first
        // finds nothing stays silent.
        if (newList.isEmpty()) {
            if (!showMessage) {
                Alert.PopUP_Errore(getActivity(), "Nessun buono da mostrare");
            } else {
                showMessage = false;
            }
        }

    }

    /**
     * Empty implementation required by BaseActivity.VolleyCallback; responses in this class are
     * handled by the anonymous callbacks in getBrands and getGiftDetailsForDateNew.
     */
    @Override
    public void onSuccess(String result) {

    }

    @Override
    public void onError(String result) {

    }
}
