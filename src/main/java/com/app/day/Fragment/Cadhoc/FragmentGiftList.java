/*
 * Shows the gift card screen as two tabs. The ACQUISTA tab is a grid built locally from the cards
 * in Environment.structListPartnerCadHoc, filtered against the account's total and available
 * products. The UTILIZZA tab is a list of ordered gift cards fetched from the server one page at a
 * time, for a chosen year and partner and filtered by used state. modifyButtonSelector and
 * modifyFilterTop reset paging and request page 1, a scroll to the end calls loadMoreDate, and
 * every response goes through getGiftDetailsForDateNew into showGiftDetailsNew, which can chain
 * further pages. The paging flags and Environment.structLisDetailsGift are shared by all these
 * steps, and each request is posted with a one-second delay.
 */
package com.app.day.Fragment.Cadhoc;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.app.day.Activity.ActivityMain;
import com.app.day.Activity.BaseActivity;
import com.app.day.Adapter.Recycle_GiftCardCadHocDetails_Adapter;
import com.app.day.Adapter.Recycle_OnlineCadHoc_Adapter;
import com.app.day.Beans.GiftCard;
import com.app.day.Beans.GiftCardCadhoc.itemGiftBrand;
import com.app.day.Beans.GiftCardCadhoc.itemGiftBrandDetails;
import com.app.day.Engine.Alert;
import com.app.day.Engine.CallManager;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.Engine.MethodAccount;
import com.app.day.Engine.MethodDate;
import com.app.day.R;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pushwoosh.tags.TagsBundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentGiftList extends Fragment {
    TextView listEmptyAcquista;
    TextView listEmptyUtilizza;
    SwipeRefreshLayout pullToRefreshAcquista;
    SwipeRefreshLayout pullToRefreshUtilizza;
    RecyclerView recyclerViewAcquista;
    RecyclerView recyclerViewUtilizza;
    RecyclerView.Adapter recycleAdapterAcquista;
    RecyclerView.Adapter recycleAdapterUtilizza;
    TextView textView111;
    HorizontalScrollView selector_anno;
    HorizontalScrollView selector_brand;
    LinearLayout lnSelectorAnno;
    LinearLayout lnSelectorBrand;
    ConstraintLayout tabAcquista;
    ConstraintLayout tabUtilizza;
    /**
     * Partners returned for the selected year, in the same order as the brand labels after the
     * leading "Tutti i Partner" one; getUuidBrand looks them up by short description.
     */
    ArrayList<itemGiftBrand> structBrand = new ArrayList<>();
    /**
     * Starts at the current year, which the year row labels "Anno corrente" instead of with its
     * number.
     */
    int annoSelected = MethodDate.getYear();
    /**
     * An empty string means no partner has been chosen yet; the URL builders treat it the same as
     * "Tutti i Partner" and send no partner filter.
     */
    String brandSelected = "";
    /**
     * True from the moment loadMoreDate bumps the page until that response is handled or fails, so
     * scroll events can't start a second request for the same page.
     */
    boolean isLoading = false;
    /**
     * Set by showGiftDetailsNew when the server returns fewer than itemsPerPage rows, after which
     * no further page is requested until a filter change resets it.
     */
    boolean isFinish = false;
    /**
     * One-based page index of the UTILIZZA request; loadMoreDate increments it before sending, and
     * every filter change puts it back to 1.
     */
    int page = 1;
    /**
     * The server's page size: a shorter page is the last one, and a shorter list, as the filter
     * can leave it, asks for the next page at once.
     */
    private final int itemsPerPage = 20;
    /**
     * Brand labels in the order they appear, with "Tutti i Partner" first; updateBrandSelection
     * highlights the one whose text equals brandSelected.
     */
    ArrayList<TextView> arrayListBrandTextView;
    /**
     * Year labels, newest first; rebuilt by populateYearScrollView and read by
     * updateYearSelection.
     */
    ArrayList<TextView> arrayListYearTextView;

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_gift_list, container, false);

        ((ActivityMain) getActivity()).ShowActionBarWithText("Gift Card");
        ((ActivityMain) getActivity()).StartFirebaseLog(Environment.Fire_SClass_CH_GiftCard_Acq, Environment.Fire_SName_CH_ListaGift_Data_Dett);
        ((ActivityMain) getActivity()).getmFirebaseAnalytics().setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
        ((ActivityMain) getActivity()).getNavigation().getMenu().getItem(3).setChecked(true);

        // Reports the opening of this screen as a push-notification event tagged "open_Android".
        TagsBundle tag = new TagsBundle.Builder()
                .putString("esito", "open_Android")
                .build();
        Engine.PW_setEvent(Environment.PW_Event_CH_OpenTab_GiftcardCH, tag);

        pullToRefreshAcquista = rootView.findViewById(R.id.pullToRefreshAcquista);
        pullToRefreshUtilizza = rootView.findViewById(R.id.pullToRefreshUtilizza);
        listEmptyAcquista = rootView.findViewById(R.id.listEmptyAcquista);
        listEmptyUtilizza = rootView.findViewById(R.id.listEmptyUtilizza);
        recyclerViewAcquista = rootView.findViewById(R.id.recyclerViewAcquista);
        recyclerViewUtilizza = rootView.findViewById(R.id.recyclerViewUtilizza);
        tabAcquista = rootView.findViewById(R.id.tabAcquista);
        tabUtilizza = rootView.findViewById(R.id.tabUtilizza);
        selector_anno = rootView.findViewById(R.id.selector_anno);
        lnSelectorAnno = rootView.findViewById(R.id.ln_selector_anno);
        selector_brand = rootView.findViewById(R.id.selector_brand);
        lnSelectorBrand = rootView.findViewById(R.id.ln_selector_brand);
        TabLayout tab_layout = rootView.findViewById(R.id.tab_layout);
        textView111 = rootView.findViewById(R.id.textView111);

        // Resets brand state on each view creation so the UTILIZZA tab starts with no partner
        // chosen and an empty partner list.
        arrayListBrandTextView = new ArrayList<>();
        structBrand = new ArrayList<>();
        brandSelected = "";
        showMessage = true;

        // Only the ACQUISTA list has pull-to-refresh; the UTILIZZA list reloads through the year
        // and partner selectors and loads further pages by scrolling.
        pullToRefreshAcquista.setEnabled(true);
        pullToRefreshUtilizza.setEnabled(false);

        // The scroll listener casts the UTILIZZA layout manager to LinearLayoutManager. That list
        // gets a plain LinearLayoutManager here and again in showGiftDetailsNew.
        recyclerViewAcquista.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        recyclerViewUtilizza.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerViewAcquista.setHasFixedSize(true);
        recyclerViewUtilizza.setHasFixedSize(true);

        tab_layout.addTab(tab_layout.newTab().setText("ACQUISTA"));
        tab_layout.addTab(tab_layout.newTab().setText("UTILIZZA"));
        ((ActivityMain) getActivity()).setTipologiaBuoniUsati("");

        tab_layout.setSelectedTabIndicatorColor(getResources().getColor(R.color.color_arancio));
        tab_layout.setTabTextColors(
                getResources().getColor(R.color.tabTextColor),
                getResources().getColor(R.color.tabSelectedTextColor)
        );

        tabAcquista.setVisibility(View.VISIBLE);
        tabUtilizza.setVisibility(View.GONE);

        // Selecting the first tab before the listener below is added means the listener's
        // action-bar and visibility code does not run for this initial selection.
        TabLayout.Tab primoTab = tab_layout.getTabAt(0);
        primoTab.select();

        // Both tabs are filled now. The ACQUISTA list is built synchronously, while the UTILIZZA
        // list starts its delayed brand and page-1 requests.
        refreshGiftListAcquista();
        refreshGiftListUtilizza();

        pullToRefreshAcquista.setOnRefreshListener(() -> {
            refreshGiftListAcquista();
        });

        // When another screen posts a result under "requestKey", the UTILIZZA tab is selected and
        // the list is reloaded for the current year and all partners. The bundle's value does not
        // change what happens.
        getParentFragmentManager().setFragmentResultListener("requestKey", this, (requestKey, bundle) -> {
            Boolean openTabUtilizza = bundle.getBoolean("openTabUtilizza");

            TabLayout.Tab tabAt = tab_layout.getTabAt(1);
            if (tabAt != null) {
                tabAt.select();
                // modifyButtonSelector resets paging and reloads. The following
                // updateYearSelection repaints the year row, which modifyButtonSelector has
                // already done once.
                modifyButtonSelector(MethodDate.getYear(), "Tutti i Partner");
                updateYearSelection();
            }
        });

        tab_layout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The action bar is chosen by tab label, and the content visibility by tab
                // position; both depend on the tabs being added in the order ACQUISTA then
                // UTILIZZA.
                String tabText = tab.getText().toString();

                // Only the UTILIZZA tab gets the used/unused filter in the action bar, and the
                // fragment passes itself so that bar can reach it.
                if (tabText.equals("UTILIZZA")) {
                    ((ActivityMain) getActivity()).ShowActionBarUtilizzati(getResources().getString(R.string.gift_card), FragmentGiftList.this);
                }else{
                    ((ActivityMain) getActivity()).HideActionBarUtilizzati();
                }

                if (tab.getPosition() == 0) {
                    tabAcquista.setVisibility(View.VISIBLE);
                    tabUtilizza.setVisibility(View.GONE);
                } else {
                    tabAcquista.setVisibility(View.GONE);
                    tabUtilizza.setVisibility(View.VISIBLE);
                    textView111.setVisibility(View.GONE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        return rootView;
    }

    /**
     * Rebuilds the ACQUISTA list each time from the shared partner cards. The result is empty when
     * Environment.structListPartnerCadHoc is null.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void refreshGiftListAcquista() {
        ArrayList<GiftCard> arrayGiftCard = new ArrayList<>();

        if (Environment.structListPartnerCadHoc != null) {
            // With a zero total, premium accounts (or no balance data) see every card. Otherwise
            // only cards whose productsNotAllowed list exists and is empty are shown, so a null
            // list hides the card.
            if (MethodAccount.findTotaleCh().doubleValue() == 0) {
                if (Environment.structListSaldoBuoni == null || Environment.structListSaldoBuoni.isEmpty() ||
                        Environment.structListSaldoBuoni.get(0).getEnablePremium()) {
                    for (GiftCard gift : Environment.structListPartnerCadHoc) {
                        arrayGiftCard.add(gift);
                    }
                } else {
                    for (GiftCard gift : Environment.structListPartnerCadHoc) {
                        ArrayList<String> productsNotAllowedList = gift.getProductsNotAllowed();
                        boolean productCheck;
                        if (productsNotAllowedList == null) {
                            productCheck = false;
                        } else {
                            productCheck = productsNotAllowedList.isEmpty();
                        }

                        if (productCheck) {
                            arrayGiftCard.add(gift);
                        }
                    }
                }
            }else{
                /* VERIFICA lunghezza defaultAllowedProductCodeList */
                int defaultAllowedProductsLength = MethodAccount.findProductAvailable().size();

                // A card is dropped only when it has a productsNotAllowed list, one of its entries
                // is among the available products, and exactly one product is available. Example:
                // available ["A"] with not-allowed ["A"] drops the card, while available ["A","B"]
                // with not-allowed ["A"] keeps it. A card with a null list is always kept.
                for (GiftCard gift : Environment.structListPartnerCadHoc) {
                    boolean productCheck = false;
                    boolean productLegthEquals = false;
                    boolean longEquals = false;

                    ArrayList<String> productsNotAllowedList = gift.getProductsNotAllowed();
                    if (productsNotAllowedList == null) {
                        productCheck = false;
                    } else {
                        for (String productsNotAllowedItem : gift.getProductsNotAllowed()) {
                            if (MethodAccount.findProductAvailable().contains(productsNotAllowedItem)) {
                                productLegthEquals = true;
                                break;
                            }
                        }
                        productCheck = true;
                    }

                    // A single match only excludes the card when exactly one product is available
                    if(productLegthEquals){
                        if(defaultAllowedProductsLength == 1){
                            longEquals = true;
                        }
                    }

                    if(!productCheck || !longEquals){
                        arrayGiftCard.add(gift);
                    }
                }
            }
        }

        // Sorts the cards in reverse of GiftCard's natural ordering.
        Collections.sort(arrayGiftCard, Collections.<GiftCard>reverseOrder());

        if (arrayGiftCard.isEmpty()) {
            listEmptyAcquista.setVisibility(View.VISIBLE);
        } else {
            listEmptyAcquista.setVisibility(View.GONE);
        }

        // Both branches build a new adapter over the new list. The second branch also notifies and
        // makes the list visible, for cases where an earlier refresh left it hidden.
        if (recycleAdapterAcquista == null) {
            recycleAdapterAcquista = new Recycle_OnlineCadHoc_Adapter(arrayGiftCard, getActivity(), getFragmentManager());
            recyclerViewAcquista.setAdapter(recycleAdapterAcquista);
        } else {
            recycleAdapterAcquista = new Recycle_OnlineCadHoc_Adapter(arrayGiftCard, getActivity(), getFragmentManager());
            recyclerViewAcquista.setAdapter(recycleAdapterAcquista);
            recycleAdapterAcquista.notifyDataSetChanged();
            recyclerViewAcquista.setVisibility(View.VISIBLE);
        }
        // Stops the pull-to-refresh spinner, which matters when this method runs from the refresh
        // listener.
        pullToRefreshAcquista.setRefreshing(false);
    }

    /**
     * Drops the cached brands and rebuilds the year row. The reload through modifyButtonSelector
     * then fetches brands and page 1 again for the current year and partner.
     */
    public void refreshGiftListUtilizza() {
        structBrand = new ArrayList<>();
        arrayListBrandTextView = new ArrayList<>();

        populateYearScrollView();

        modifyButtonSelector(annoSelected, brandSelected);

        // Also called inside modifyButtonSelector. initScrollListener clears earlier listeners
        // first, so calling it twice leaves only one.
        initScrollListener();
    }

    private void populateYearScrollView() {
        lnSelectorAnno.removeAllViews();
        arrayListYearTextView = new ArrayList<>();

        // Lists years from the current one down to 2021, newest first. The current year is
        // labelled "Anno corrente", so with current year Y the row reads "Anno corrente", Y-1, …,
        // 2021.
        for (int i = MethodDate.getYear(); i >= 2021; i--) {
            final int currentYear = i;

            View yearView = LayoutInflater.from(getContext()).inflate(R.layout.item_year_scrollview, lnSelectorAnno, false);
            TextView anno = yearView.findViewById(R.id.textView127);
            View underlineView_year = yearView.findViewById(R.id.underline_view);

            arrayListYearTextView.add(anno);
            if (currentYear == annoSelected) {
                anno.setTextColor(ContextCompat.getColor(requireContext(), R.color.color_arancio));
                underlineView_year.setVisibility(View.VISIBLE);
            } else {
                anno.setTextColor(ContextCompat.getColor(requireContext(), R.color.color_grigioscuro));
                underlineView_year.setVisibility(View.INVISIBLE);
            }

            anno.setText(currentYear == MethodDate.getYear() ? "Anno corrente" : String.valueOf(currentYear));
            // Turns the label back into a year: "Anno corrente" maps to the current year, and any
            // other label is parsed as a number. Only a different year triggers a reload, and it
            // resets the partner to "Tutti i Partner" because partners are fetched per year.
            anno.setOnClickListener(v -> {
                int btnYear;
                if (anno.getText().toString().equals("Anno corrente")) {
                    btnYear = MethodDate.getYear();
                }else {
                    btnYear = Integer.parseInt(anno.getText().toString());
                }

                if (annoSelected != btnYear) {
                    annoSelected = btnYear;
                    brandSelected = "Tutti i Partner";
                    modifyButtonSelector(annoSelected, brandSelected);
                    updateYearSelection();
                }
            });
            lnSelectorAnno.addView(yearView);
        }
    }

    /**
     * Repaints the year row from annoSelected. The underline is found through each label's parent,
     * so the label must stay a direct child of the item_year_scrollview root.
     */
    @SuppressLint("ResourceAsColor")
    private void updateYearSelection() {
        for (TextView yearTextView : arrayListYearTextView) {
            View underlineView = ((View) yearTextView.getParent()).findViewById(R.id.underline_view);
            String yearTextViewString = yearTextView.getText().toString();
            boolean isSelected = false;

            // The current year appears only as "Anno corrente", so it cannot match by number and
            // is checked separately.
            if (yearTextViewString.equals("Anno corrente") && annoSelected == MethodDate.getYear()) {
                isSelected = true;
            } else if (yearTextViewString.equals(String.valueOf(annoSelected))) {
                isSelected = true;
            }

            if (isSelected) {
                yearTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.color_arancio));
                underlineView.setVisibility(View.VISIBLE);
            } else {
                yearTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.color_grigioscuro));
                underlineView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Matches labels to brandSelected by text. An empty brandSelected matches nothing, which is
     * why populateBrandsScrollView first replaces it with "Tutti i Partner".
     */
    @SuppressLint("ResourceAsColor")
    private void updateBrandSelection() {
        for (TextView brandTextView : arrayListBrandTextView) {
            View underlineView = ((View) brandTextView.getParent()).findViewById(R.id.underline_view);

            if (brandTextView.getText().toString().equals(brandSelected)) {
                brandTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.color_arancio));
                underlineView.setVisibility(View.VISIBLE);
            } else {
                brandTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.color_grigioscuro));
                underlineView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * annoSelected is read when the delayed task runs, not when it is posted, so a year change
     * within that second is picked up.
     */
    private void loadBrand() {
        // Usa un Handler per ritardare l'esecuzione del metodo di un secondo
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Chiamata asincrona dopo 1 secondo
                String url = Environment.API_GiftForBrand + Environment.UUID + "/order_partner_list?year=" + annoSelected;

                getBrands(url);
            }
        }, 1000); // Ritardo di 1 secondo (1000 millisecondi)
    }

    /**
     * Fetches the partner list with the session bearer token. A response that arrives after the
     * fragment has left its activity is dropped.
     */
    public void getBrands(String url) {
        Map<String, String> mapHeader = new HashMap<>();
        mapHeader.put("Authorization", "Bearer " + Environment.Token);

        final ActivityMain main = (ActivityMain) getActivity();
        CallManager.getMovimenti(getActivity(), new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                if (getActivity() == null) {
                    return;
                }
                populateBrandsScrollView(result);
            }

            @Override
            public void onError(String result) {
                Alert.PopUP_Errore(getActivity(), result);

                if (main != null)
                    main.showSpinner(false);
            }
        }, Engine.getContext(), mapHeader, url);
    }

    /**
     * Rebuilds the partner row from a JSON array of partners. It puts "Tutti i Partner" first and
     * then one label per partner in server order, and keeps structBrand aligned with those labels.
     */
    @SuppressLint({"UseCompatLoadingForDrawables", "NotifyDataSetChanged"})
    private void populateBrandsScrollView(String jsonResponse) {
        arrayListBrandTextView = new ArrayList<>();
        try {
            // Parsing comes before the clears, so a response that is not a JSON array leaves the
            // previous partner views and structBrand in place. arrayListBrandTextView has already
            // been replaced by an empty list, though.
            JSONArray brandsArray = new JSONArray(jsonResponse);

            structBrand.clear();
            arrayListBrandTextView.clear();
            lnSelectorBrand.removeAllViews();  // Rimuove tutti i TextView precedentemente aggiunti

            //prima cella
            View buttonView =  Engine.getLayoutInflater().inflate(R.layout.item_year_scrollview, lnSelectorBrand, false);
            TextView tuttiPartnerText = buttonView.findViewById(R.id.textView127);

            arrayListBrandTextView.add(tuttiPartnerText);
            tuttiPartnerText.setText("Tutti i Partner");
            tuttiPartnerText.setTextColor(Engine.getContext().getResources().getColor(R.color.color_grigioscuro));

            // Choosing "Tutti i Partner" reloads page 1 for the year with no partner filter.
            // modifyButtonSelector then also fetches the partner row again.
            tuttiPartnerText.setOnClickListener(v -> {
                brandSelected = "Tutti i Partner";
                page = 1;
                modifyButtonSelector(annoSelected, brandSelected);
                updateBrandSelection();
            });

            lnSelectorBrand.addView(buttonView);
            //fine prima cella

            for (int i = 0; i < brandsArray.length(); i++) {
                itemGiftBrand giftBrand = new GsonBuilder().create().fromJson(brandsArray.get(i).toString(), itemGiftBrand.class);
                structBrand.add(giftBrand);

                View itemView = Engine.getLayoutInflater().inflate(R.layout.item_year_scrollview, lnSelectorBrand, false);
                TextView nameTextView = itemView.findViewById(R.id.textView127);

                arrayListBrandTextView.add(nameTextView);
                nameTextView.setText(giftBrand.getShortDescription());
                nameTextView.setTextColor(Color.parseColor("#4a4a4a"));

                // The label's text is stored as brandSelected and later turned into a partner uuid
                // by getUuidBrand. Two partners with the same short description therefore resolve
                // to the last of them.
                nameTextView.setOnClickListener(v -> {
                    brandSelected = nameTextView.getText().toString();
                    page = 1;
                    modifyButtonSelector(annoSelected, brandSelected);
                    //selezione
                    updateBrandSelection();
                });

                lnSelectorBrand.addView(itemView);
            }

            // Runs after the labels exist, so on first load the "Tutti i Partner" label is
            // highlighted.
            if (brandSelected.trim().equals("")) {
                brandSelected = "Tutti i Partner";
            }

            updateBrandSelection();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies a new year and partner. It resets the paging flags, clears the shared list, and
     * drops the adapter so the next response builds a new one. Then it refreshes the year
     * highlight, schedules a brand reload, and schedules page 1 with the activity's current
     * used/unused filter.
     */
    private void modifyButtonSelector(int year, String brand) {
        ((ActivityMain) getActivity()).getSpinner().setVisibility(View.VISIBLE);
        annoSelected = year;
        brandSelected = brand;
        page = 1;
        isFinish = false;
        isLoading = false;

        if (Environment.structLisDetailsGift == null) {
            Environment.structLisDetailsGift = new ArrayList<>();
        } else {
            Environment.structLisDetailsGift.clear();
        }

        recycleAdapterUtilizza = null;
        updateYearSelection();

        loadBrand();

        startList(((ActivityMain) getActivity()).getTipologiaBuoniUsati());
    }

    /**
     * Reapplies the used/unused filter while keeping the year and partner. Unlike
     * modifyButtonSelector it does not reload the partner row, so structBrand stays valid for
     * getUuidBrand.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void modifyFilterTop(String tipologiaBuoniUsati) {
        page = 1;
        isFinish = false;
        isLoading = false;

        // The getters return these same fields, so these two assignments only matter for the
        // empty-brand default below.
        annoSelected = getAnnoSelected();
        brandSelected = getBrandSelected();
        if (brandSelected.equals("")) {
            brandSelected = "Tutti i Partner";
        }

        if (Environment.structLisDetailsGift == null) {
            Environment.structLisDetailsGift = new ArrayList<>();
        } else {
            Environment.structLisDetailsGift.clear();
        }

        recycleAdapterUtilizza = null;

        loadDate(tipologiaBuoniUsati);
    }

    public int getAnnoSelected() {
        return annoSelected;
    }

    public String getBrandSelected() {
        return this.brandSelected;
    }

    /**
     * Loads page 1 and makes sure exactly one scroll listener is attached for later pages.
     */
    private void startList(String tipologiaBuoniUsati) {
        loadDate(tipologiaBuoniUsati);
        initScrollListener();
    }

    /**
     * Clearing first stops repeated calls from stacking listeners that would each request the next
     * page.
     */
    private void initScrollListener() {
        recyclerViewUtilizza.clearOnScrollListeners();
        recyclerViewUtilizza.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                    // isLoading blocks new requests while one is pending; isFinish stops them
                    // after a short or empty page.
                    if (isLoading || isFinish || linearLayoutManager == null) {
                        return;
                    }

                    // Only a fully visible last row triggers loading. With 20 rows the last index
                    // is 19, so the next page is requested once row 19 is completely on screen and
                    // scrolling has stopped.
                    int lastVisibleItemPosition = linearLayoutManager.findLastCompletelyVisibleItemPosition();
                    int itemCount = linearLayoutManager.getItemCount();

                    // Itemcount - 1 perché l'ultimo ha index = numItems - 1
                    if (lastVisibleItemPosition == itemCount - 1) {
                        // Load the next page
                        loadMoreDate();
                    }
                }
            }
        });
    }

    /**
     * Increments page before the request so that the response is appended rather than replacing
     * the list. isLoading stays true until showGiftDetailsNew or the error callback clears it.
     */
    private void loadMoreDate() {
        if (isLoading || isFinish) {
            return;
        }

        //get data after - in this case we get data with a timeout
        isLoading = true;
        page++;

        final ActivityMain main = (ActivityMain) getActivity();
        main.getSpinner().setVisibility(View.VISIBLE);
        // Usa un Handler per ritardare l'esecuzione del metodo di un secondo
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Chiamata asincrona dopo 1 secondo
                String url;

                // If the fragment has left its activity when the delay ends, only the spinner is
                // hidden and no request is sent.
                if (getActivity() == null) {
                    main.getSpinner().setVisibility(View.GONE);
                    return;
                }
                // A partner filter is added only when a specific partner is chosen and found in
                // structBrand. If the lookup yields "", the request falls back to all partners for
                // the year.
                if (!brandSelected.trim().equals("") && !brandSelected.trim().equals("Tutti i Partner")) {
                    String uuidBrand = getUuidBrand(brandSelected);
                    if (uuidBrand.trim().equals("")) {
                        url = Environment.API_GiftForBrand + Environment.UUID + "/order_detail?order_year=" + annoSelected +
                                "&sort=order_date,order_id,order_row&desc=order_date,order_id,order_row&page=" + page;
                    } else {
                        url = Environment.API_GiftForBrand + Environment.UUID + "/order_detail?order_year=" + annoSelected +
                                "&partner.uuid=" + uuidBrand + "&sort=order_date,order_id,order_row&desc=order_date,order_id,order_row&page=" + page;
                    }
                } else {
                    url = Environment.API_GiftForBrand + Environment.UUID + "/order_detail?order_year=" + annoSelected +
                            "&sort=order_date,order_id,order_row&desc=order_date,order_id,order_row&page=" + page;
                }

                getGiftDetailsForDateNew(url, ((ActivityMain) getActivity()).getTipologiaBuoniUsati());
            }
        }, 1000); // Ritardo di 1 secondo (1000 millisecondi)
    }

    /**
     * On page 1 the shared list is emptied at once, so the old rows disappear during the
     * one-second delay and the network call. The URL carries the same parameters as in
     * loadMoreDate, in a different order.
     */
    private void loadDate(String tipologiaBuoniUsati) {
        if (page == 1) {
            if (Environment.structLisDetailsGift != null) {
                Environment.structLisDetailsGift.clear();
            } else {
                Environment.structLisDetailsGift = new ArrayList<>();
            }
        }

        // Usa un Handler per ritardare l'esecuzione del metodo di un secondo
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Chiamata asincrona dopo 1 secondo
                String url;

                // brandSelected and page are read when the task runs, so the latest selection made
                // during the delay is used.
                if (!brandSelected.trim().equals("") && !brandSelected.trim().equals("Tutti i Partner")) {
                    String uuidBrand = getUuidBrand(brandSelected);
                    if (uuidBrand.trim().equals("")) {
                        url = Environment.API_GiftForBrand + Environment.UUID + "/order_detail?order_year=" + annoSelected + "&page=" + page +
                                "&sort=order_date,order_id,order_row&desc=order_date,order_id,order_row";
                    } else {
                        url = Environment.API_GiftForBrand + Environment.UUID + "/order_detail?order_year=" + annoSelected + "&partner.uuid=" + uuidBrand +
                                "&page=" + page + "&sort=order_date,order_id,order_row&desc=order_date,order_id,order_row";
                    }
                } else {
                    url = Environment.API_GiftForBrand + Environment.UUID + "/order_detail?order_year=" + annoSelected + "&page=" + page +
                            "&sort=order_date,order_id,order_row&desc=order_date,order_id,order_row";
                }

                getGiftDetailsForDateNew(url, tipologiaBuoniUsati);
            }
        }, 1000); // Ritardo di 1 secondo (1000 millisecondi)
    }

    /**
     * Linear scan in which the last partner with an equal short description wins. It returns ""
     * when none matches, for example before the partner list for the year has arrived.
     */
    private String getUuidBrand(String text) {

        String uuid = "";

        for (itemGiftBrand brand : structBrand) {
            if (brand.getShortDescription().equals(text))
                uuid = brand.getUuid();
        }
        return uuid;
    }

    /**
     * Sends one page request with the bearer token; both the first-page and next-page paths come
     * through here.
     */
    public void getGiftDetailsForDateNew(String url, String tipologiaBuoniUsati) {
        if (getActivity() != null && getActivity() instanceof ActivityMain) {
            // The Firebase logging call is wrapped so that a NullPointerException from it does not
            // stop the data request.
            try {
                ((ActivityMain) getActivity()).StartFirebaseLog(Environment.Fire_SClass_CH_GiftCard_Acq, Environment.Fire_SName_CH_ListaGift_Data);
            } catch (NullPointerException n) {
                n.printStackTrace();
            }
        }

        Map<String, String> mapHeader = new HashMap<>();
        mapHeader.put("Authorization", "Bearer " + Environment.Token);

        final ActivityMain main = (ActivityMain) getActivity();
        CallManager.getMovimenti(getActivity(), new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                // showGiftDetailsNew returns at once when the screen is gone, so the spinner is
                // hidden here.
                if (getActivity() == null && main != null)
                    main.getSpinner().setVisibility(View.GONE);
                showGiftDetailsNew(result, tipologiaBuoniUsati);
            }

            @Override
            public void onError(String result) {
                // Clears isLoading on failure so that the next scroll can retry. The page counter
                // keeps its incremented value, so a retry asks for the following page.
                Alert.PopUP_Errore(getActivity(), result);
                isLoading = false;
                if (main != null)
                    main.getSpinner().setVisibility(View.GONE);
            }
        }, Engine.getContext(), mapHeader, url);
    }

    // Dichiarazione della variabile di classe showMessage
    Boolean showMessage = false;

    /**
     * The first page replaces the shared list's contents; later pages are appended to it. A short
     * or empty array marks the end of paging.
     */
    public void showGiftDetailsNew(String jsonResponse, String filter) {
        if (getActivity() == null) {
            return;
        }
        try {
            // A response that is not a JSON array throws here, before isFinish is touched. It goes
            // to the catch, which still hides the spinner and clears isLoading.
            JSONArray baseJsonResponse = new JSONArray(jsonResponse);
            JSONObject baseJsonObj;

            itemGiftBrandDetails dataObj;
            // Clearing again on page 1 means that when several page-1 responses arrive, for
            // example after quick filter changes, each replaces the list instead of appending to
            // it.
            if (page == 1 && Environment.structLisDetailsGift != null && Environment.structLisDetailsGift.size() > 0) {
                Environment.structLisDetailsGift.clear();
            }

            // isFinish is judged on the raw page size, before filtering. Example: a page of 20
            // rows keeps paging open even if the filter keeps none, while 12 rows ends it.
            isFinish = baseJsonResponse.length() < itemsPerPage;
            if (baseJsonResponse.length() > 0) {
                ArrayList<itemGiftBrandDetails> results = new ArrayList<>();

                for (int i = 0; i < baseJsonResponse.length(); i++) {
                    baseJsonObj = baseJsonResponse.optJSONObject(i);
                    Gson gson = new GsonBuilder().create();
                    dataObj = gson.fromJson(baseJsonObj.toString(), itemGiftBrandDetails.class);

                    // Filter "0" keeps rows whose gcUsed equals giftNonUtilizzata, "1" keeps those
                    // equal to giftUtilizzata, and "" keeps all. Any other filter value keeps no
                    // rows.
                    if (filter.equals("0") && dataObj.getGcUsed().equals(Environment.giftNonUtilizzata)) {
                        results.add(dataObj);
                    }
                    if (filter.equals("1") && dataObj.getGcUsed().equals(Environment.giftUtilizzata)) {
                        results.add(dataObj);
                    }
                    if (filter.equals("")) {
                        results.add(dataObj);
                    }
                }

                if (Environment.structLisDetailsGift != null) {
                    Environment.structLisDetailsGift.addAll(results);
                }
            }

            // A new adapter is built only after a filter change has set recycleAdapterUtilizza to
            // null. Later pages reuse it and just notify.
            if (recycleAdapterUtilizza == null) {
                recycleAdapterUtilizza = new Recycle_GiftCardCadHocDetails_Adapter(Environment.structLisDetailsGift, getActivity(), getParentFragmentManager());
                recyclerViewUtilizza.setLayoutManager(new LinearLayoutManager(getActivity()));
                recyclerViewUtilizza.setAdapter(recycleAdapterUtilizza);
            } else {
                recycleAdapterUtilizza.notifyDataSetChanged();
            }

            checkEmptyState();

            // The filter can leave the list too short to scroll: the next page is asked for at once.
            if (!isFinish && Environment.structLisDetailsGift.size() < itemsPerPage) {
                // Example: with filter "1" and 5 used cards in a full page of 20, the list holds 5
                // rows, so page 2 is requested at once. isLoading is cleared first so that
                // loadMoreDate's guard lets the call through, and the spinner stays visible for
                // it. This chaining continues until the list reaches 20 rows or a short page sets
                // isFinish.
                isLoading = false;
                loadMoreDate();
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
        isLoading = false;
    }

    /**
     * Shows the empty-list message for the UTILIZZA tab when the shared list is null or has no
     * rows.
     */
    private void checkEmptyState() {
        if (Environment.structLisDetailsGift == null || Environment.structLisDetailsGift.isEmpty()) {
            listEmptyUtilizza.setVisibility(View.VISIBLE);
        } else {
            listEmptyUtilizza.setVisibility(View.GONE);
        }
    }
}
