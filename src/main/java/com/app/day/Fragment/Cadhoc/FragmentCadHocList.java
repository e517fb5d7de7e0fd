/*
 * Shows two lists, CadHoc vouchers and wallet recharges, on switchable tabs, filtered by the codes
 * ActivityMain currently holds. onCreateView resets both filters to "" and wires the tabs.
 * onResume reopens the last selected tab. The vouchers tab only re-filters the list already cached
 * in Environment, while the wallet tab fetches once per fragment instance and afterwards just
 * re-filters. Each fetch replaces the shared Environment list and then redraws through the
 * matching refresh method.
 */
package com.app.day.Fragment.Cadhoc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.app.day.Activity.ActivityMain;
import com.app.day.Activity.BaseActivity;
import com.app.day.Adapter.CustomBuoniExpandibleAdapter;
import com.app.day.Adapter.Recycle_WalletList_Adapter;
import com.app.day.Beans.BuoniCadHoc.BuoniCadHoc;
import com.app.day.Beans.RicaricheWallet;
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

/**
 * CadHoc vouchers and wallet recharges on two tabs (opened by Fragment_Account after cadhoc_list).
 * The top-bar filter of each tab (ElencoFiltriBuoniNew, ElencoFiltriWallet, wired by ActivityMain)
 * calls refreshListBuoniCadhoc or RefreshListWallet on dismiss; pull-to-refresh reloads the tab.
 * Filters: "" all, "0" valid, "1" used, "2" expired.
 */
public class FragmentCadHocList extends Fragment implements OnBuoniUpdatedListener {

    /**
     * view is null before onCreateView. Both refresh methods return early while it is null, so a
     * filter callback arriving too soon does nothing.
     */
    View view;
    TextView TabBuoni, TabWallet, ListEmptyBuoni, ListEmptyWallet;
    View ColonneBuoni, ColonneWallet;
    SwipeRefreshLayout pullToRefreshBuoni, pullToRefreshWallet;
    ExpandableListView expandableListView;
    RecyclerView recyclerViewWallet;
    /**
     * WalletSelezionato survives onResume, so the user comes back to the tab they left. It also
     * decides which tab's empty label and column headers may be shown.
     */
    boolean WalletSelezionato = false;
    /**
     * WalletCaricato is set only after a successful parse. After an error it stays false, so the
     * next visit to the wallet tab fetches again. Because it is per instance, a new fragment
     * refetches even if Environment already holds recharges.
     */
    boolean WalletCaricato = false;

    public FragmentCadHocList() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = Engine.getLayoutInflater().inflate(R.layout.layout_fragment_cadhoc_wallet_giftcard, container, false);

        ((ActivityMain) getActivity()).getNavigation().getMenu().getItem(0).setChecked(true);
        ((ActivityMain) getActivity()).getmFirebaseAnalytics().setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
        ((ActivityMain) getActivity()).setTipologiaBuoniSelezionato("");
        ((ActivityMain) getActivity()).setTipologiaWalletSelezionato("");

        TabBuoni = view.findViewById(R.id.tab_buoni);
        TabWallet = view.findViewById(R.id.tab_wallet);
        pullToRefreshBuoni = view.findViewById(R.id.pullToRefresh_buoni);
        pullToRefreshWallet = view.findViewById(R.id.pullToRefresh_wallet);
        ListEmptyBuoni = view.findViewById(R.id.textView118_buoni);
        ListEmptyWallet = view.findViewById(R.id.textView118_wallet);
        ColonneBuoni = view.findViewById(R.id.nome_colonne_buoni);
        ColonneWallet = view.findViewById(R.id.nome_colonne_wallet);
        expandableListView = view.findViewById(R.id.lista_movimenti);
        recyclerViewWallet = view.findViewById(R.id.rl_view_wallet);
        // A RecyclerView without a layout manager lays out nothing, so the manager is set here,
        // before RefreshListWallet installs an adapter.
        recyclerViewWallet.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Both tabs go through selezionaTab, which keeps visibility, colours, the action bar and
        // the loaded data in step.
        TabBuoni.setOnClickListener(v -> selezionaTab(false));
        TabWallet.setOnClickListener(v -> selezionaTab(true));
        // Pull-to-refresh always fetches from the server. Both callbacks of each fetch turn the
        // indicator off again.
        pullToRefreshBuoni.setOnRefreshListener(this::getBuoniCadHoc);
        pullToRefreshWallet.setOnRefreshListener(this::getWalletRicariche);

        // onResume shows the vouchers tab with the list Fragment_Account has just loaded
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // For the vouchers tab this redraws from the cached list without a network call.
        selezionaTab(WalletSelezionato);
    }

    @Override
    public void onBuoniUpdated() {
        // The voucher adapter is given this fragment as its listener, so a change made there
        // triggers a full reload from the server.
        getBuoniCadHoc();
    }

    /**
     * Each refresh method shows its headers or empty label only for the selected tab. This method
     * hides those of the other tab so both never show at once.
     */
    public void selezionaTab(boolean wallet) {
        WalletSelezionato = wallet;
        pullToRefreshBuoni.setVisibility(wallet ? View.GONE : View.VISIBLE);
        pullToRefreshWallet.setVisibility(wallet ? View.VISIBLE : View.GONE);
        TabBuoni.setTextColor(getResources().getColor(wallet ? R.color.color_grigioday_scuro : R.color.color_arancio));
        TabWallet.setTextColor(getResources().getColor(wallet ? R.color.color_arancio : R.color.color_grigioday_scuro));

        if (wallet) {
            ColonneBuoni.setVisibility(View.GONE);
            ListEmptyBuoni.setVisibility(View.GONE);
            ((ActivityMain) getActivity()).ShowActionBarWalletLista(getResources().getString(R.string.elenco_cadhoc), this);
            ((ActivityMain) getActivity()).StartFirebaseLog(Environment.Fire_SClass_CH_Elenco, Environment.Fire_SName_CH_Elenco_Ricariche);
            // The wallet is fetched only the first time. After that the tab just re-filters
            // structListRicaricheWallet with the current filter.
            if (WalletCaricato)
                RefreshListWallet();
            else
                getWalletRicariche();
        } else {
            ColonneWallet.setVisibility(View.GONE);
            ListEmptyWallet.setVisibility(View.GONE);
            ((ActivityMain) getActivity()).ShowActionBarBuoniListaNew(getResources().getString(R.string.elenco_cadhoc), this);
            ((ActivityMain) getActivity()).StartFirebaseLog(Environment.Fire_SClass_CH_Elenco, Environment.Fire_SName_CH_Elenco_Buoni);
            // The vouchers are not fetched here. This depends on structListBuoniCadhoc having been
            // loaded before the fragment opened.
            refreshListBuoniCadhoc();
        }
    }

    /**
     * Shows Environment.structListBuoniCadhoc with the voucher filter chosen on ActivityMain.
     */
    public void refreshListBuoniCadhoc() {
        if (view == null || getActivity() == null)
            return;
        // onCreateView resets the filter to "" on every creation, so a new fragment starts by
        // showing all vouchers.
        String filtro = ((ActivityMain) getActivity()).getTipologiaBuoniSelezionato().toLowerCase();

        // Each voucher is stored as both key and value. Vouchers that compare equal under
        // BuoniCadHoc's equals and hashCode appear only once.
        Map<BuoniCadHoc, BuoniCadHoc> expandableListDetail = new HashMap<>();
        if (Environment.structListBuoniCadhoc != null) {
            for (BuoniCadHoc b : Environment.structListBuoniCadhoc) {
                // Entries with no voucher are skipped before the expiry date and the used flag are
                // read.
                if (b == null || b.getVoucher() == null)
                    continue;
                boolean scaduto = MethodDate.checkDataExpired(MethodDate.formatDataValidation(b.getVoucher().getExpiryDate()));
                boolean usato = b.getVoucher().getUsed();
                // Trace of the filters: a voucher that is used and past expiry matches "1" but not
                // "2", because "2" requires it to be unused. An unused voucher that has not
                // expired matches "0". Any other code, such as "3", matches nothing and shows the
                // empty label.
                if (filtro.equals("")
                        || (filtro.equals("0") && !scaduto && !usato)
                        || (filtro.equals("1") && usato)
                        || (filtro.equals("2") && scaduto && !usato))
                    expandableListDetail.put(b, b);
            }
        }
        // The iteration order of a HashMap's keys is not defined, so the titles are sorted with
        // compareToBuoniLista before display.
        List<BuoniCadHoc> expandableListTitle = new ArrayList<>(expandableListDetail.keySet());
        Collections.sort(expandableListTitle, BuoniCadHoc::compareToBuoniLista);

        ListEmptyBuoni.setVisibility(!WalletSelezionato && expandableListTitle.isEmpty() ? View.VISIBLE : View.GONE);
        ColonneBuoni.setVisibility(!WalletSelezionato && !expandableListTitle.isEmpty() ? View.VISIBLE : View.GONE);
        // A new adapter is built on every refresh, so the expandable groups return to their
        // initial state.
        expandableListView.setAdapter(new CustomBuoniExpandibleAdapter(getActivity(), expandableListTitle, expandableListDetail, this));
    }

    /**
     * Shows Environment.structListRicaricheWallet with the wallet filter chosen on ActivityMain: the
     * recharges whose dot is green ("0"), red ("1") or black ("2").
     */
    public void RefreshListWallet() {
        if (view == null || getActivity() == null)
            return;
        String filtro = ((ActivityMain) getActivity()).getTipologiaWalletSelezionato().toLowerCase();
        // A filter outside "0" to "2" maps to the colour "". It then keeps only the recharges
        // whose computed dot colour is also "".
        String colore = filtro.equals("0") ? "green" : filtro.equals("1") ? "red" : filtro.equals("2") ? "black" : "";

        List<RicaricheWallet> listItems = new ArrayList<>();
        if (Environment.structListRicaricheWallet != null) {
            for (RicaricheWallet ricarica : Environment.structListRicaricheWallet) {
                if (filtro.equals("") || Recycle_WalletList_Adapter.calcolaColorePallinoWallet(ricarica).equals(colore))
                    listItems.add(ricarica);
            }
        }
        // The sort uses RicaricheWallet's natural ordering.
        Collections.sort(listItems);

        ListEmptyWallet.setVisibility(WalletSelezionato && listItems.isEmpty() ? View.VISIBLE : View.GONE);
        ColonneWallet.setVisibility(WalletSelezionato && !listItems.isEmpty() ? View.VISIBLE : View.GONE);
        recyclerViewWallet.setAdapter(new Recycle_WalletList_Adapter(getActivity(), listItems));
    }

    public void getBuoniCadHoc() {
        Map<String, String> headers = new HashMap<>();
        // The Bearer token is read at call time, so a token refreshed after creation is picked up
        // by the next pull.
        headers.put("Authorization", "Bearer " + Environment.Token);

        CallManager.getMovimenti(getActivity(), new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                // The indicator is stopped before parsing, so it also stops when the JSON is
                // malformed.
                pullToRefreshBuoni.setRefreshing(false);
                try {
                    JSONArray jsonarray = new JSONArray(result);
                    ArrayList<BuoniCadHoc> buoni = new ArrayList<>();
                    for (int i = 0; i < jsonarray.length(); i++) {
                        buoni.add(new BuoniCadHoc(jsonarray.optJSONObject(i)));
                    }
                    // The shared list is replaced only after the whole array has parsed. On a
                    // JSONException the old list stays and the screen is not redrawn.
                    Environment.structListBuoniCadhoc = buoni;
                    refreshListBuoniCadhoc();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String result) {
                pullToRefreshBuoni.setRefreshing(false);
                // Only the indicator is reset here. The cached list and the displayed items stay
                // as they were.
                Alert.PopUP_Errore(getActivity(), result);
            }
        }, Engine.getContext(), headers, Environment.API_BuoniCadHoc + Environment.UUID + "/cadhoc_list");
    }

    public void getWalletRicariche() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + Environment.Token);

        ((ActivityMain) getActivity()).showSpinner(true);
        CallManager.getRicaricheWallet(getActivity(), new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                // The activity may already be gone when the response arrives, so the spinner is
                // hidden only while it is still attached.
                if (getActivity() != null)
                    ((ActivityMain) getActivity()).showSpinner(false);
                pullToRefreshWallet.setRefreshing(false);
                try {
                    JSONArray array = new JSONArray(result);
                    ArrayList<RicaricheWallet> ricariche = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        ricariche.add(new RicaricheWallet(array.optJSONObject(i)));
                    }
                    Environment.structListRicaricheWallet = ricariche;
                    // This is set after the shared list is assigned, so later tab switches
                    // re-filter this data instead of fetching again.
                    WalletCaricato = true;
                    RefreshListWallet();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String result) {
                if (getActivity() != null)
                    ((ActivityMain) getActivity()).showSpinner(false);
                pullToRefreshWallet.setRefreshing(false);
                Alert.PopUP_Errore(getActivity(), result);
            }
        }, Engine.getContext(), headers, Environment.API_BuoniCadHoc + Environment.UUID + "/cadhoc_wallet_recharges_list");
    }
}
