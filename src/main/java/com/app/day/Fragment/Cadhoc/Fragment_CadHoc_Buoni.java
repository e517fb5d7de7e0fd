/*
 * Shows the user's CadHoc vouchers in an expandable list. The list is built from the shared cache
 * Environment.structListBuoniCadhoc and filtered by the type selected on ActivityMain.
 * onCreateView resets that selection to "" and draws once from whatever the cache holds.
 * Pull-to-refresh and onBuoniUpdated instead call getBuoniCadHoc, which reloads the cache from the
 * server and then calls RefreshList. RefreshList must run before getList, because it creates the
 * map that getList fills.
 */
package com.app.day.Fragment.Cadhoc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.app.day.Activity.ActivityMain;
import com.app.day.Activity.BaseActivity;
import com.app.day.Adapter.CustomBuoniExpandibleAdapter;
import com.app.day.Beans.BuoniCadHoc.BuoniCadHoc;
import com.app.day.Engine.Alert;
import com.app.day.Engine.CallManager;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.Engine.MethodDate;
import com.app.day.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_CadHoc_Buoni extends Fragment
        implements OnBuoniUpdatedListener {
    SwipeRefreshLayout pullToRefresh;
    View view;
    TextView ListEmpty;
    ExpandableListView expandableListView;
    ExpandableListAdapter expandableListAdapter;
    List <BuoniCadHoc> expandableListTitle;
    public Fragment_CadHoc_Buoni() {
    }
    @Override
    public void onResume() {
        // Passes this fragment to ShowActionBarBuoniLista as the OnBuoniUpdatedListener whose
        // onBuoniUpdated reloads the list from the server.
        super.onResume();
        ((ActivityMain)getActivity()).ShowActionBarBuoniLista(getResources().getString(R.string.elenco_cadhoc), this);
    }
    @Override
    public void onBuoniUpdated() {
        // Passes false, so the list is redrawn in place rather than replaced by a new fragment
        // instance.
        getBuoniCadHoc(false);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Before binding views, this marks navigation item 0, logs two Firebase screen events and
        // clears the selected type to "", so each new view opens with the unfiltered list that
        // getList shows for an empty filter.
        view = Engine.getLayoutInflater().inflate(R.layout.layout_cadhoc_buoni, container, false);
        ((ActivityMain)getActivity()).getNavigation().getMenu().getItem(0).setChecked(true);
        ((ActivityMain)getActivity()).getmFirebaseAnalytics().setCurrentScreen(this.getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());
        ((ActivityMain)getActivity()).StartFirebaseLog(Environment.Fire_SClass_CH_Elenco, Environment.Fire_SName_CH_Elenco_Buoni);
        ((ActivityMain)getActivity()).StartFirebaseLog(Environment.Fire_SClass_CH_Elenco, Environment.Fire_SName_CH_Elenco_Ricariche);
        ((ActivityMain)getActivity()).setTipologiaBuoniSelezionato("");
        ((ActivityMain)getActivity()).setTitolo();
        pullToRefresh = view.findViewById(R.id.pullToRefresh);
        ListEmpty = view.findViewById(R.id.textView118);
        expandableListView = view.findViewById(R.id.lista_movimenti);
        // The empty-list label starts hidden; getList makes it visible only when the filtered
        // result is empty.
        ListEmpty.setVisibility(View.GONE);
        // Draws from the current cache without a network call; with a null cache the result is
        // empty and the empty label shows.
        RefreshList();
        // Every callback branch of getBuoniCadHoc stops this spinner, whether the request
        // succeeds, fails to parse or returns an error.
        pullToRefresh.setOnRefreshListener(() -> {
            getBuoniCadHoc(false);
        });
        return view;
    }
    public void RefreshList(){
        // Fresh collections on every call, so a redraw never keeps entries from an earlier filter
        // or an earlier cache.
        expandableListTitle = new ArrayList<>();;
        expandableListDetail = new HashMap<>();
        // Skipped when the fragment is no longer attached to ActivityMain, for example when a
        // network callback arrives after the user has left; the old adapter then stays.
        // Lowercasing leaves "" and the digit filters unchanged.
        if(getActivity()!=null && getActivity() instanceof ActivityMain)
            getList(((ActivityMain)getActivity()).getTipologiaBuoniSelezionato().toLowerCase());
    }
    /**
     * Each voucher is both key and value, so vouchers equal under BuoniCadHoc's equals and
     * hashCode collapse into one row.
     */
    Map <BuoniCadHoc ,BuoniCadHoc >  expandableListDetail ;
    /**
     * Filters: "" shows all, "0" unexpired and unused, "1" used, whatever the expiry, "2" expired
     * and unused. Any other value, or a null cache, leaves the list empty.
     */
    public void getList(String filtro) {
        // The four branches test distinct values, so at most one runs; "" takes every cached
        // voucher with no check on expiry or use.
        if(filtro.equals("")){
            if (Environment.structListBuoniCadhoc != null) {
                for (BuoniCadHoc b : Environment.structListBuoniCadhoc
                ) {
                    expandableListDetail.put(b,b);
                }
            }
            // A HashMap key set has no defined order; the sort below fixes the order on screen.
            expandableListTitle = new ArrayList<BuoniCadHoc>(expandableListDetail.keySet());
        }
        if(filtro.equals("0")){
            if (Environment.structListBuoniCadhoc != null) {
                for (BuoniCadHoc b : Environment.structListBuoniCadhoc
                ) {
                    // An unused voucher whose formatted expiry date checkDataExpired reports as
                    // past goes only to filter "2", never to "0"; a used one goes only to "1".
                    if(!MethodDate.checkDataExpired(MethodDate.formatDataValidation(b.getVoucher().getExpiryDate().toString())) &&
                            b.getVoucher().getUsed()==false){
                        expandableListDetail.put(b,b);
                    }
                }
            }
            expandableListTitle = new ArrayList<BuoniCadHoc>(expandableListDetail.keySet());
        }
        if(filtro.equals("1")){
            if (Environment.structListBuoniCadhoc != null) {
                for (BuoniCadHoc b : Environment.structListBuoniCadhoc
                ) {
                    // Used vouchers are taken here whatever their expiry date, so expiry is not
                    // evaluated for this filter.
                    if(b.getVoucher().getUsed()==true){
                        expandableListDetail.put(b,b);
                    }
                }
            }
            expandableListTitle = new ArrayList<BuoniCadHoc>(expandableListDetail.keySet());
        }
        if(filtro.equals("2")){
            if (Environment.structListBuoniCadhoc != null) {
                for (BuoniCadHoc b : Environment.structListBuoniCadhoc
                ) {
                    if(MethodDate.checkDataExpired(MethodDate.formatDataValidation(b.getVoucher().getExpiryDate().toString())) &&
                            b.getVoucher().getUsed()==false){
                        expandableListDetail.put(b,b);
                    }
                }
            }
            expandableListTitle = new ArrayList<BuoniCadHoc>(expandableListDetail.keySet());
        }

        // Orders rows with BuoniCadHoc.compareToBuoniLista as the comparator.
        Collections.sort(expandableListTitle, BuoniCadHoc::compareToBuoniLista);
        if (expandableListTitle != null) {
            if(expandableListTitle.isEmpty()){
                ListEmpty.setVisibility(View.VISIBLE);
            }else{
                ListEmpty.setVisibility(View.GONE);
            }
        } else {
            ListEmpty.setVisibility(View.GONE);
        }
        // The adapter gets the sorted list, the map of details and this fragment.
        expandableListAdapter = new CustomBuoniExpandibleAdapter(getActivity(),  expandableListTitle,expandableListDetail,this);
        expandableListView .setAdapter(expandableListAdapter);
    }
    public void getBuoniCadHoc(final boolean show_fragment_new) {
        // Authorization header carries the bearer token from Environment.Token.
        final Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", "Bearer " + Environment.Token);
        // The cache is null while the request is pending, so any redraw meanwhile shows nothing.
        // A failed request restores the previous entries.
        final ArrayList<BuoniCadHoc> previous = Environment.structListBuoniCadhoc == null ? null
                : new ArrayList<BuoniCadHoc>(Environment.structListBuoniCadhoc);
        Environment.structListBuoniCadhoc = null;
        // The request goes to API_BuoniCadHoc followed by Environment.UUID and "/cadhoc_list"; the
        // response arrives later through the callback below.
        CallManager.getMovimenti(
                getActivity(),
                new BaseActivity.VolleyCallback() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            // Each array element becomes one BuoniCadHoc, in server order;
                            // optJSONObject yields null for an element that is not a JSON object.
                            Environment.structListBuoniCadhoc = new ArrayList<BuoniCadHoc>();
                            JSONArray jsonarray = new JSONArray(result);
                            JSONObject obj = null;
                            for (int i = 0; i < jsonarray.length(); i++) {
                                obj = jsonarray.optJSONObject(i);
                                Environment.structListBuoniCadhoc.add(new BuoniCadHoc(obj));
                            }
                            // If parsing throws earlier, the handler below restores the
                            // previous cache, stops the spinner and redraws.
                            pullToRefresh.setRefreshing(false);
                            // true replaces this screen with a new instance whose onCreateView
                            // draws from the new cache; both callers in this class pass false.
                            if(show_fragment_new)
                                Engine.startFragment(getActivity(),new Fragment_CadHoc_Buoni(),null);
                            else
                                RefreshList();

                        }catch (JSONException e){
                            Environment.structListBuoniCadhoc = previous;
                            pullToRefresh.setRefreshing(false);
                            RefreshList();
                        }
                    }
                    @Override
                    public void onError(String result) {
                        // The error shows a popup, restores the previous cache and stops the spinner.
                        Environment.structListBuoniCadhoc = previous;
                        pullToRefresh.setRefreshing(false);
                        RefreshList();
                        // The popup with the server's message comes after the redraw, so the
                        // restored list is already on screen behind it.
                        Alert.PopUP_Errore(getActivity(),result);
                    }
                },
                Engine.getContext(),
                headers,
                Environment.API_BuoniCadHoc+ Environment.UUID +"/cadhoc_list"
        );
    }
}
