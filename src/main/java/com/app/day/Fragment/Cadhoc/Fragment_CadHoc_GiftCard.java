/*
 * Shows the user's purchased gift cards in one of two modes: grouped by brand in a two-column
 * grid, or as a list by order date filtered by year, with page-by-page loading. onCreateView
 * builds the view once, fills the year strip and calls modifyButtonSelector(0, ...) to load
 * brands; tapping a year calls modifyButtonSelector(1, year), which resets paging and requests
 * page 1 of that year. Responses from CallManager.getMovimenti callbacks are parsed with Gson into
 * static lists on Environment (structListBrandGift, structListDateGift, structLisDetailsGift),
 * which the adapters read. In date mode, scrolling to the last row requests the next page until an
 * empty page arrives, and dateRequestId drops responses from an earlier year choice. Picking an
 * item fetches its details and opens the detail fragment with the selection in a Bundle.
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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.day.Activity.ActivityMain;
import com.app.day.Activity.BaseActivity;
import com.app.day.Adapter.Recycle_GiftCardCadHoc_Adapter;
import com.app.day.Adapter.Recycle_GiftCardDateCadHoc_Adapter;
import com.app.day.Beans.GiftCardCadhoc.itemGiftBrand;
import com.app.day.Beans.GiftCardCadhoc.itemGiftBrandDetails;
import com.app.day.Beans.GiftCardCadhoc.itemGiftDate;
import com.app.day.Engine.Alert;
import com.app.day.Engine.CallManager;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.Engine.MethodDate;
import com.app.day.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_CadHoc_GiftCard extends Fragment implements BaseActivity.VolleyCallback{

    TextView btBrand, btData;
    /**
     * Year strip container: hidden in brand mode and shown in date mode by modifyButtonSelector.
     */
    HorizontalScrollView selector_anno;
    LinearLayout lnSelectorAnno;
    /**
     * One label per year, kept so ridefineColorButton can recolor them all when a year is picked.
     */
    ArrayList<TextView> arrayListYearTextView;
    RecyclerView recyclerView;
    /**
     * The adapter currently on the list; showGiftForDate checks its type to choose between
     * building a new date adapter and just notifying the existing one.
     */
    RecyclerView.Adapter RecycleAdapter;
    /**
     * True while a next-page date request is in flight, so the scroll listener does not fire
     * another one; cleared when the page arrives or, with a page rollback, when it fails.
     */
    boolean isLoading =false;
    /**
     * Incremented each time a year is chosen, so date responses from an earlier choice are ignored.
     */
    int dateRequestId = 0;
    /**
     * Guards against adding the listener again, since modifyButtonSelector calls
     * initScrollListener on every mode or year switch.
     */
    boolean scrollListenerAdded = false;

    /**
     * Cached root view: later onCreateView calls return it as is, so the list and the selected
     * year survive returning to this fragment without a new request.
     */
    View view;
    /**
     * True in brand mode; the scroll listener then never loads more pages.
     */
    boolean isFromBrand=false ;
    /**
     * Set once a date page comes back empty, which stops further paging; cleared when a year is
     * chosen.
     */
    boolean isFinishDate = false;
    /**
     * 1-based page number of the date list; loadMoreDate increments it and a failed load-more
     * rolls it back.
     */
    int page = 1;
    /**
     * Year used by loadMoreDate for the next page; updated by the year labels' click handler.
     */
    int annoSelected = MethodDate.getYear();
    /**
     * Stored before the details request and passed to the detail fragment under "partnerbrand".
     */
    itemGiftBrand giftSelected = null;
    /**
     * Stored before the details request and passed to the detail fragment under "partnerdate".
     */
    itemGiftDate giftDateSelected = null;

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState){

        // requireNonNull throws a NullPointerException here if the fragment is not attached,
        // before the unchecked casts below run.
        Objects.requireNonNull((ActivityMain) getActivity()).getNavigation().getMenu().getItem(0).setChecked(true);
        ((ActivityMain) getActivity()).ShowActionBarWithText("Gift Card");
        ((ActivityMain) getActivity()).StartFirebaseLog("", "Gift Card");
        ((ActivityMain) getActivity()).getmFirebaseAnalytics().setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
        // Only the first call inflates and requests data; navigation, action bar and analytics
        // above run on every call.
        if( view == null ) {
            this.page = 1;

            view = Engine.getLayoutInflater().inflate( R.layout.layout_fragment_cadhoc_giftcard, container, false );
            recyclerView =view.findViewById(R.id.rl_recicle);
            selector_anno = view.findViewById(R.id.selector_anno);
            lnSelectorAnno = view.findViewById(R.id.ln_selector_anno);
            populateYearScrollView();
            // Position 0 selects brand mode, so the brand grid is shown first; the year argument
            // is not read in that branch.
            modifyButtonSelector(0, MethodDate.getYear());
        }
        return view;
    }
    /**
     * Adds one listener that pages the date list; in brand mode it is present but isFromBrand
     * stops it from acting.
     */
    private void initScrollListener() {
        if (scrollListenerAdded) return;
        scrollListenerAdded = true;

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The cast works in both modes because GridLayoutManager, used for the brand grid,
                // extends LinearLayoutManager.
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (!isLoading) {
                    if(!isFromBrand) {
                        if (Environment.structListDateGift != null && !Environment.structListDateGift.isEmpty()) {
                            // Triggers only when the last row is fully visible, e.g. with 20
                            // loaded items, when position 19 is completely on screen.
                            if (linearLayoutManager != null && linearLayoutManager.findLastCompletelyVisibleItemPosition() == Environment.structListDateGift.size() - 1) {
                                if(!isFinishDate){
                                    // Set before the request so the many scroll events that follow
                                    // cannot start a duplicate load.
                                    isLoading = true;
                                    loadMoreDate();
                                }
                            }
                        }
                    }
                }
            }
        });
    }
    /**
     * Requests the brand list, rebuilds structListBrandGift from the JSON array and shows it
     * through startGiftBrand.
     */
    public void getGiftCard(int page){

        final Map<String, String> Params  = new HashMap<>();
        Params.put("Authorization", "Bearer " + Environment.Token);
        CallManager.getMovimenti(getActivity(), new BaseActivity.VolleyCallback(){
            @Override
            public void onSuccess(String result){
                try {

                    // A fresh list replaces the old one, so repeated calls do not duplicate
                    // brands.
                    Environment.structListBrandGift  = new ArrayList<>();
                    JSONArray jsonArray = new JSONArray(result);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.optJSONObject(i);
                        Gson gson = new GsonBuilder().create();
                        itemGiftBrand mBean  = gson.fromJson(jsonObject.toString(), itemGiftBrand.class);
                        Environment.structListBrandGift.add(mBean);
                    }
                    startGiftBrand();
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onError(String result){
                Alert.PopUP_Errore(Fragment_CadHoc_GiftCard.this.getActivity(), result);
                // The spinner call is wrapped because getActivity() returns null if the fragment
                // was detached before the error arrived.
                try {
                    ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
                } catch(NullPointerException e){
                    e.printStackTrace();
                }
            }
        }, Engine.getContext(), Params, Environment.API_GiftForBrand + Environment.UUID + "/order_partner_list" );
    }

    /**
     * Captures the current dateRequestId; if a new year is chosen before the reply, the id moves
     * on and this reply is dropped. Example: pick 2023 (id 1), then 2022 (id 2); the late 2023
     * reply has id 1, which differs from 2, so it is ignored.
     */
    public void getGiftForDate(String url){
        final int requestId = dateRequestId;
        final Map<String, String> Params  = new HashMap<>();
        Params.put("Authorization", "Bearer " + Environment.Token);
        CallManager.getMovimenti(getActivity(), new BaseActivity.VolleyCallback(){
            @Override
            public void onSuccess(String result){
                if (requestId != dateRequestId) return;
                showGiftForDate(result);
            }
            @Override
            public void onError(String result){
                if (requestId != dateRequestId) return;
                Alert.PopUP_Errore(Fragment_CadHoc_GiftCard.this.getActivity(), result);
                ((ActivityMain)getActivity()).getSpinner().setVisibility(View.GONE);
                // Only a failed load-more sets isLoading, so page is rolled back just then, e.g.
                // from 3 to 2, letting the next scroll to the end retry page 3.
                if (isLoading) {
                    isLoading = false;
                    page--;
                }
            }
        }, Engine.getContext(), Params, url  );
    }
    /**
     * Remembers the chosen brand, logs the screen and fetches its details; success goes to
     * showGiftDetails in brand mode.
     */
    public void getGiftDetailsForBrand(String url, itemGiftBrand giftBrandSelected){
        this.giftSelected = giftBrandSelected;
        ((ActivityMain) getActivity()).StartFirebaseLog(Environment.Fire_SClass_CH_GiftCard_Acq, Environment.Fire_SName_CH_ListaGift_Brand);
        final Map<String, String> Params = new HashMap<>();
        Params.put("Authorization", "Bearer " + Environment.Token);
        CallManager.getMovimenti(getActivity(), new BaseActivity.VolleyCallback(){
            @Override
            public void onSuccess(String result){
                showGiftDetails(result, true);
            }
            @Override
            public void onError(String result){
                Alert.PopUP_Errore(Fragment_CadHoc_GiftCard.this.getActivity(), result);
                ((ActivityMain)getActivity()).getSpinner().setVisibility(View.GONE);
            }
        }, Engine.getContext(), Params, url  );
    }

    /**
     * Same flow as the brand variant, but remembers a dated order and calls showGiftDetails in
     * date mode.
     */
    public void getGiftDetailsForDate(String url, itemGiftDate giftDate){
        this.giftDateSelected = giftDate;
        ((ActivityMain) getActivity()).StartFirebaseLog(Environment.Fire_SClass_CH_GiftCard_Acq, Environment.Fire_SName_CH_ListaGift_Data);
        final Map<String, String> Params = new HashMap<>();
        Params.put("Authorization", "Bearer " + Environment.Token);
        CallManager.getMovimenti(getActivity(), new BaseActivity.VolleyCallback(){
            @Override
            public void onSuccess(String result){
                showGiftDetails(result, false);
            }
            @Override
            public void onError(String result){
                Alert.PopUP_Errore(Fragment_CadHoc_GiftCard.this.getActivity(), result);
                ((ActivityMain)getActivity()).getSpinner().setVisibility(View.GONE);
            }
        }, Engine.getContext(), Params, url  );
    }

    /**
     * Position 0 loads the brand grid and position 1 loads page 1 of the given year; any other
     * position only shows the spinner.
     */
    public void modifyButtonSelector(int position, int anno){
        ((ActivityMain)getActivity()).getSpinner().setVisibility(View.VISIBLE);
        if( position == 0 ){
            initScrollListener();
            selector_anno.setVisibility(View.GONE);
            ((ActivityMain) getActivity()).setTipologiaGiftSelezionato("");
            page = 1;
            isFromBrand = true;
            getGiftCard(1);
        }
        if( position == 1 ){
            initScrollListener();

            selector_anno.setVisibility(View.VISIBLE);
            ((ActivityMain) getActivity()).setTipologiaGiftSelezionato("");
            page = 1;
            // Paging state is reset so paging from a previous year or an earlier finished list
            // does not carry over.
            isFinishDate = false;
            isLoading=false;
            isFromBrand = false;
            Environment.structListDateGift = new ArrayList<>();
            // Bumped before the request so replies still pending for the previous year fail the id
            // check in getGiftForDate.
            dateRequestId++;
            // For example, for 2023 this requests order_year=2023 sorted by order date and time,
            // descending, at page=1.
            getGiftForDate(Environment.API_GiftForBrand + Environment.UUID + "/order_list?order_year=" + anno + "&sort=order_date,order_time&desc=order_date,order_time&page="+page);

        }
    }

    /**
     * Hides the spinner and shows structListBrandGift in a two-column grid, or an error popup if
     * the list is null or empty.
     */
    public void startGiftBrand(){
        ((ActivityMain)getActivity()).getSpinner().setVisibility(View.GONE);
        if( Environment.structListBrandGift != null ) {
            if (!Environment.structListBrandGift.isEmpty()) {
                recyclerView.setLayoutManager(new GridLayoutManager(Engine.getContext(),2 ));
                recyclerView.setHasFixedSize(true);
                RecycleAdapter = new Recycle_GiftCardCadHoc_Adapter(Environment.structListBrandGift, getActivity(), getFragmentManager(), this);
                recyclerView.setAdapter(RecycleAdapter);
            } else {
                Alert.PopUP_Errore(Fragment_CadHoc_GiftCard.this.getActivity(), "Non hai acquistato nessuna Gift Card. Vai alla sezione ONLINE per acquistare.");
            }
        }else{
            Alert.PopUP_Errore(Fragment_CadHoc_GiftCard.this.getActivity(), "Non hai acquistato nessuna Gift Card. Vai alla sezione ONLINE per acquistare.");
        }
    }

    /**
     * Adds one label per year from the current year down to 2021 inclusive; the current year reads
     * "Anno corrente" and starts highlighted. Example: in 2024 the strip holds "Anno corrente",
     * 2023, 2022, 2021.
     */
    public void populateYearScrollView(){

        arrayListYearTextView = new ArrayList<>();
        int anno = MethodDate.getYear();
        for( int i = anno; i >= 2021; i--) {
            View mView = Engine.getLayoutInflater().inflate( R.layout.item_year_scrollview, null );
            final TextView textView = (TextView) mView.findViewById(R.id.textView127);
            arrayListYearTextView.add( textView );

            if( i == anno ) {
                textView.setTextColor(getActivity().getResources().getColor(R.color.color_arancio));
            }else {
                textView.setTextColor(getActivity().getResources().getColor(R.color.color_grigioscuro));
            }

            if (i == anno) {
                textView.setText("Anno corrente");
            } else {
                textView.setText(i + "");
            }

            textView.setOnClickListener(v -> {
                int anno1;
                // The current-year label is not numeric, so it maps back to MethodDate.getYear()
                // instead of being parsed.
                if  (textView.getText().toString().equals("Anno corrente")) {
                    anno1 = MethodDate.getYear();
                } else {
                    anno1 = Integer.parseInt(textView.getText().toString());
                }
                annoSelected = anno1;
                modifyButtonSelector(1, anno1);
                // Highlighting follows the request, which has already been sent by
                // modifyButtonSelector.
                ridefineColorButton(textView);
            });
            lnSelectorAnno.addView(mView);
        }
    }

    /**
     * Turns every year label grey, then orange for labels whose text matches the tapped one;
     * labels are distinct, so one stays highlighted.
     */
    public void ridefineColorButton(TextView textViewSelected){

        for( TextView mView: arrayListYearTextView){
            mView.setTextColor(getActivity().getResources().getColor(R.color.color_grigioscuro));
            if( mView.getText().toString().equals(textViewSelected.getText().toString()))
                mView.setTextColor(getActivity().getResources().getColor(R.color.color_arancio));
        }
    }

    /**
     * The fragment implements VolleyCallback, but these bodies are empty; the requests here use
     * their own anonymous callbacks.
     */
    @Override
    public void onError(String result) {
    }

    @Override
    public void onSuccess(String result) {
    }

    /**
     * Parses the result as itemGiftDate objects and appends them to structListDateGift, then
     * notifies the adapter from the old size onward. If parsing fails, nothing is appended but the
     * adapter is still notified.
     */
    public void getMoreBrand(String result){
        ((ActivityMain)getActivity()).getSpinner().setVisibility(View.GONE);
        isLoading = false;
        if( Environment.structListDateGift == null  ){
            Environment.structListDateGift = new ArrayList<>();
        }
        // Taken before appending, so notification starts at the first new row, e.g. 10 existing
        // items give position 10.
        int position = Environment.structListDateGift.size();
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if( jsonArray != null ) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                Gson gson = new GsonBuilder().create();
                itemGiftDate mBean = gson.fromJson(jsonObject.toString(), itemGiftDate.class);
                Environment.structListDateGift.add(mBean);
            }
        }
        RecycleAdapter.notifyItemRangeChanged(position,Environment.structListDateGift.size() );
        isLoading = false;
    }

    /**
     * Mirror of getMoreBrand, but it appends itemGiftBrand objects to structListBrandGift and
     * notifies from the previous brand count.
     */
    public void getMoreDate(String result){
        ((ActivityMain)getActivity()).getSpinner().setVisibility(View.GONE);
        isLoading = false;
        if( Environment.structListBrandGift == null ){
            Environment.structListBrandGift = new ArrayList<>();
        }

        int position = Environment.structListBrandGift.size();
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if( jsonArray != null ) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                Gson gson = new GsonBuilder().create();
                itemGiftBrand mBean = gson.fromJson(jsonObject.toString(), itemGiftBrand.class);
                Environment.structListBrandGift.add(mBean);
            }
        }
        RecycleAdapter.notifyItemRangeChanged(position,Environment.structListBrandGift.size() );
        isLoading = false;
    }

    /**
     * Called from the scroll listener with isLoading already true; advances page, e.g. from 1 to
     * 2, and requests it for annoSelected.
     */
    private void loadMoreDate() {

        ((ActivityMain)getActivity()).getSpinner().setVisibility(View.VISIBLE);
        page++;
        getGiftForDate(Environment.API_GiftForBrand + Environment.UUID + "/order_list?order_year=" + this.annoSelected +"&sort=order_date,order_time&desc=order_date,order_time&page="+page);
    }

    /**
     * Takes the last brand and, only when more than 4 brands are loaded, schedules getGiftCard
     * with the next page after 1000 ms on a Handler; otherwise it just clears isLoading.
     */
    private void loadMoreBrand() {

        ((ActivityMain)getActivity()).getSpinner().setVisibility(View.VISIBLE);
        itemGiftBrand mItemGiftCard = Environment.structListBrandGift.get(Environment.structListBrandGift.size() - 1);
        if (mItemGiftCard != null) {
            if ( Environment.structListBrandGift.size() > 4 ) {
                new Handler().postDelayed(() -> getGiftCard(++page), 1000);
            }else{
                isLoading = false;
            }
        }
    }

    /**
     * Hides the spinner, logs the brand or date detail screen per the flag, rebuilds
     * structLisDetailsGift from the JSON array and opens the detail fragment if it is not empty.
     */
    public void showGiftDetails(String result, boolean is_api_details_brand){

        try {
            ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
        }catch(NullPointerException e){
            e.printStackTrace();
        }

        if (is_api_details_brand) {
            try {
                if( getActivity() != null)
                    if ( getActivity() instanceof ActivityMain)
                        ((ActivityMain) getActivity()).StartFirebaseLog(Environment.Fire_SClass_CH_GiftCard_Acq, Environment.Fire_SName_CH_ListaGift_Brand_Dett);
            }catch(NullPointerException e){
                e.printStackTrace();
            }
        }else {
            if( getActivity() != null)
                if ( getActivity() instanceof ActivityMain)
                    try{
                        ((ActivityMain) getActivity()).StartFirebaseLog(Environment.Fire_SClass_CH_GiftCard_Acq, Environment.Fire_SName_CH_ListaGift_Data_Dett );
                    } catch(NullPointerException e){
                        e.printStackTrace();
                    }
        }
        try {
            // The list is replaced before parsing, so a parse error keeps only items read before
            // the failure; if none were read, the popup below is shown.
            Environment.structLisDetailsGift  = new ArrayList<>();
            JSONArray jsonArray = new JSONArray(result);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                Gson gson = new GsonBuilder().create();
                itemGiftBrandDetails mBean  = gson.fromJson(jsonObject.toString(), itemGiftBrandDetails.class);
                Environment.structLisDetailsGift.add(mBean);
            }

        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
        if( Environment.structLisDetailsGift != null ) {
            if( !Environment.structLisDetailsGift.isEmpty() ){
                // The same flag is passed on so the detail fragment knows whether giftSelected or
                // giftDateSelected applies.
                if( is_api_details_brand ) {
                    startFragment(true);
                } else {
                    startFragment(false);
                }
            } else {
                Alert.PopUP_Errore(getActivity(), "Nessuna Gift da mostrare");
            }
        } else {
            Alert.PopUP_Errore(getActivity(), "Nessuna Gift da mostrare");
        }
    }
    /**
     * Appends one page of dated orders to structListDateGift and builds or refreshes the list
     * adapter.
     */
    public void showGiftForDate(String result) {
        try {
            ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
            if( Environment.structListDateGift == null )
                Environment.structListDateGift = new ArrayList<>();
            isLoading  =false;
            JSONArray jsonArray = new JSONArray(result);
            // An empty page ends paging, e.g. if page 3 returns [] the list stays unchanged and
            // the listener stops requesting.
            if( jsonArray.length() == 0){
                isFinishDate = true;
            }
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                Gson gson = new GsonBuilder().create();
                itemGiftDate mBean  = gson.fromJson(jsonObject.toString(), itemGiftDate.class);
                Environment.structListDateGift.add(mBean);
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }

        if( Environment.structListDateGift != null ) {
            // The popup appears only when the whole list is empty, not when a later page comes
            // back empty.
            if (Environment.structListDateGift.isEmpty()) {
                Alert.PopUP_Errore(getActivity(), "Nessuna Gift da mostrare");
            }
            // A new vertical list and adapter are needed on page 1 or when the brand grid adapter
            // is still attached; later pages only refresh the existing adapter.
            if (page == 1 || !(RecycleAdapter instanceof Recycle_GiftCardDateCadHoc_Adapter)) {
                recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                recyclerView.setHasFixedSize(true);
                RecycleAdapter = new Recycle_GiftCardDateCadHoc_Adapter(Environment.structListDateGift, getActivity(), getFragmentManager(), this);
                recyclerView.setAdapter(RecycleAdapter);
            } else {
                RecycleAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Bundles the mode flag under "caller" and both stored selections, then opens the detail
     * fragment through Engine; each selection is the last one stored for its kind, or null if none
     * was.
     */
    public void startFragment(boolean api_from_brand){

        Bundle bundle = new Bundle();
        bundle.putBoolean("caller", api_from_brand);
        bundle.putSerializable("partnerbrand", this.giftSelected);
        bundle.putSerializable("partnerdate", this.giftDateSelected);
        Engine.startFragment(getActivity(), new Fragment_CadHoc_GiftCard_Dettaglio(), bundle);
    }
}
