/*
 * Lists the cadhoc wallet top-ups, filtered by the wallet type selected in the activity.
 * getWalletRicariche fetches the recharges into the shared static
 * Environment.structListRicaricheWallet. RefreshListFromMain then reads the activity's filter, and
 * getList copies the matching entries, sorts them and attaches a new adapter. initSchermata
 * inflates a detached view when none exists, so getList has views to fill even before
 * onCreateView.
 */
package com.app.day.Fragment.Cadhoc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.app.day.Activity.ActivityMain;
import com.app.day.Activity.BaseActivity;
import com.app.day.Adapter.Recycle_WalletList_Adapter;
import com.app.day.Beans.RicaricheWallet;
import com.app.day.Engine.Alert;
import com.app.day.Engine.CallManager;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class Fragment_Wallet_List extends Fragment {

    View view;

    /**
     * Rebuilt from the shared static list on each getList call; it is never filled from the
     * network directly.
     */
    List<RicaricheWallet> listItems;
    SwipeRefreshLayout pullToRefresh;
    TextView listEmpty;
    Recycle_WalletList_Adapter listAdapter;
    RecyclerView recyclerView;



    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflated anew on every onCreateView, replacing any view that initSchermata built
        // earlier.
        view = Engine.getLayoutInflater().inflate(R.layout.layout_wallet_list, container, false);


        ((ActivityMain) getActivity()).getmFirebaseAnalytics().setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
        ((ActivityMain) getActivity()).StartFirebaseLog(Environment.Fire_SClass_CH_Homepage, Environment.Fire_SName_CH_Movimenti);
        pullToRefresh = view.findViewById(R.id.pullToRefresh);
        listEmpty = view.findViewById(R.id.textView118);
        recyclerView = view.findViewById(R.id.rl_view_wallet);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        listEmpty.setVisibility(View.GONE);

        // This call and onViewCreated each start a fetch, and a pull-to-refresh starts another;
        // each successful response replaces the shared list.
        getWalletRicariche();
        pullToRefresh.setOnRefreshListener(() -> getWalletRicariche());


        return view;
    }

    @Override
    public void onViewCreated(
            View view,
            Bundle savedInstanceState
    ) {
        super.onViewCreated(view, savedInstanceState);
        getWalletRicariche();
    }

    /**
     * Clears the local list and fetches again; the filter is applied when the response arrives.
     */
    public void RefreshList() {
        listItems = new ArrayList<>();
        ((ActivityMain) getActivity()).getTipologiaWalletSelezionato().toLowerCase();
        getWalletRicariche();
    }

    /**
     * Falls back to a view inflated with no parent, which is not the one on screen; its child
     * views are looked up only when it has to inflate.
     */
    public void initSchermata() {
        if (view == null) {
            view = Engine.getLayoutInflater().inflate(R.layout.layout_wallet_list, null, false);
            pullToRefresh = view.findViewById(R.id.pullToRefresh);
            listEmpty = view.findViewById(R.id.textView118);
            recyclerView = view.findViewById(R.id.rl_view_wallet);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        }
        if (listEmpty == null){listEmpty = view.findViewById(R.id.textView118);}
    }
    /**
     * Reads the activity's selected wallet type in lower case and rebuilds the list with it.
     */
    public void RefreshListFromMain() {
        initSchermata();
        listItems = new ArrayList<>();
        String filtro = ((ActivityMain) getActivity()).getTipologiaWalletSelezionato().toLowerCase();
        if (filtro!= null){
            getList(filtro.toLowerCase());
        }else{
            getList("");
        }
    }

    /**
     * Filter "" keeps all recharges; "0" keeps those whose colour from calcolaColorePallinoWallet
     * is green, "1" red and "2" black. Any other value gives an empty list, as does a null shared
     * list during a fetch.
     */
    public void getList(String filtro) {
        listItems = new ArrayList<>();
        initSchermata();
        if (filtro.equals("")) {
            if (Environment.structListRicaricheWallet != null) {
                listItems.addAll(Environment.structListRicaricheWallet);
            }
        } else {
            if (filtro.equals("0")) {
                if (Environment.structListRicaricheWallet != null) {
                    for (RicaricheWallet pg : Environment.structListRicaricheWallet) {
                        String pg_semaforo = Recycle_WalletList_Adapter.calcolaColorePallinoWallet(pg);

                        if (pg_semaforo.equals("green")) {
                            listItems.add(pg);
                        }
                    }
                }
            } else {
                if (filtro.equals("1")) {
                    if (Environment.structListRicaricheWallet != null) {
                        for (RicaricheWallet pg : Environment.structListRicaricheWallet) {
                            String pg_semaforo = Recycle_WalletList_Adapter.calcolaColorePallinoWallet(pg);

                            if (pg_semaforo.equals("red")) {
                                listItems.add(pg);
                            }
                        }
                    }
                } else {
                    if (filtro.equals("2")) {
                        if (Environment.structListRicaricheWallet != null) {
                            for (RicaricheWallet pg : Environment.structListRicaricheWallet) {
                                String pg_semaforo = Recycle_WalletList_Adapter.calcolaColorePallinoWallet(pg);

                                if (pg_semaforo.equals("black")) {
                                    listItems.add(pg);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Ordina con il compareTo di RicaricheWallet
        Collections.sort(listItems);

        // The empty message depends only on the filtered count; for example, if every recharge is
        // red, filter "0" shows it.
        if (listItems.isEmpty()) {
            if (listEmpty != null) {
                listEmpty.setVisibility(View.VISIBLE);
            }
        } else {
            if (listEmpty != null){
                listEmpty.setVisibility(View.GONE);
            }
        }



        // A new adapter is built on each call, so the list on screen matches the latest filter.
        listAdapter =
                new Recycle_WalletList_Adapter(getActivity(), listItems);
        recyclerView.setAdapter(listAdapter);



    }

    /**
     * Sends the bearer token, clears the shared list and shows the spinner before the request, so
     * anything that reads the list before the response arrives sees null.
     */
    public void getWalletRicariche() {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("Authorization", "Bearer " + Environment.Token);

        Environment.structListRicaricheWallet = null;
        ((ActivityMain) getActivity()).getSpinner().setVisibility(View.VISIBLE);
        CallManager.getRicaricheWallet(getActivity(), new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                if (getActivity() == null) {
                    return;
                }
                try {
                    // The list is assigned before parsing, so a failure partway through leaves it
                    // holding the entries read so far, and the screen is not rebuilt.
                    Environment.structListRicaricheWallet = new ArrayList<>();
                    JSONArray array = new JSONArray(result);
                    for (int i = 0; i< array.length(); i++){
                        Environment.structListRicaricheWallet.add(new RicaricheWallet(array.optJSONObject(i)));
                    }


                    ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
                    pullToRefresh.setRefreshing(false);
                    // Rebuilds the screen only after the spinner and refresh animation are off,
                    // using the filter selected at that moment.
                    RefreshListFromMain();


                } catch (JSONException jsonexcpetion) {
                    ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
                    jsonexcpetion.printStackTrace();
                    pullToRefresh.setRefreshing(false);
                }

            }

            @Override
            public void onError(String result) {
                if (getActivity() != null) {
                    ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
                }
                // The popup and the refresh stop run even when the fragment has no activity.
                Alert.PopUP_Errore(getActivity(), result);
                pullToRefresh.setRefreshing(false);
            }
        }, Engine.getContext(), parameters, Environment.API_BuoniCadHoc + Environment.UUID + "/cadhoc_wallet_recharges_list");
    }


}
