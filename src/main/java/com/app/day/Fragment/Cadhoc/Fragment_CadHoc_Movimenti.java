/*
 * Shows the cadhoc card's transactions one month at a time, chosen from a row of twelve month tabs
 * that counts back from the current month. Each tab maps to a key made of its first and last day,
 * and loadDate either shows the cached list for that key or requests that date range from the
 * server. processMovimentiResult parses the JSON array, caches it under the key and shows it only
 * if that month is still selected. A pull-to-refresh drops the selected month's cache entry before
 * reloading, and the refresh control stays disabled while a load runs.
 */
package com.app.day.Fragment.Cadhoc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.app.day.Activity.ActivityMain;
import com.app.day.Activity.BaseActivity;
import com.app.day.Adapter.CustomMovimentiExpandibleAdapter;
import com.app.day.Beans.GiftCardCadhoc.itemMovimentiDetails;
import com.app.day.Engine.Alert;
import com.app.day.Engine.CallManager;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class Fragment_CadHoc_Movimenti extends Fragment implements BaseActivity.VolleyCallback {

    LinearLayout lnSelectorMese;
    ArrayList<TextView> arrayListMonthTextView;
    /**
     * Keys in tab order, with index 0 for the current month; each is the first and last day in
     * yyyyMMdd joined by a dash. selectedMonthIndex indexes both this list and
     * arrayListMonthTextView.
     */
    ArrayList<String> monthKeys; // Lista delle chiavi mensili
    /**
     * Stays -1 only until onCreateView selects tab 0; loadDate and the refresh listener use it as
     * a list index, so they must not run before that.
     */
    private int selectedMonthIndex = -1; // Inizializza senza selezioni
    CustomMovimentiExpandibleAdapter expandableAdapter;
    ExpandableListView expandableListView;
    View view;
    TextView emptyTextView;
    /**
     * Parsed transactions per month key. An empty list marks a month already loaded with no
     * transactions, so that month is not requested again until a pull-to-refresh removes its
     * entry.
     */
    private Map<String, ArrayList<itemMovimentiDetails>> cachedData;
    LinearLayout nome_colonne;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {

        ((ActivityMain) requireActivity()).getNavigation().getMenu().getItem(0).setChecked(true);
        ((ActivityMain) getActivity()).ShowActionBarWithText("Movimenti");
        ((ActivityMain) getActivity()).StartFirebaseLog("CH_Movimenti", "CH_Movimenti");
        ((ActivityMain) getActivity()).getmFirebaseAnalytics().setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());

        // The inflated view is kept in a field and returned as is when onCreateView runs again, so
        // the listeners, cache and month tabs are built once per fragment instance and the
        // selected month is kept.
        if (view == null) {
            view = inflater.inflate(R.layout.layout_cadhoc_movimenti, container, false);
            expandableListView = view.findViewById(R.id.lista_movimenti);
            lnSelectorMese = view.findViewById(R.id.ln_selector_mese);
            emptyTextView = view.findViewById(R.id.textView118);
            nome_colonne = view.findViewById(R.id.nome_colonne);

            swipeRefreshLayout = view.findViewById(R.id.pullToRefresh);
            // A pull asks for the month shown again; a tab tap keeps using the cache.
            swipeRefreshLayout.setOnRefreshListener(() -> {
                // Removing the entry forces loadDate past its cache check into a network request
                // for the same key.
                cachedData.remove(monthKeys.get(selectedMonthIndex));
                loadDate();
            });
            expandableListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Hides the activity's spinner each time scrolling comes to rest.
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        ((ActivityMain) Fragment_CadHoc_Movimenti.this.getActivity()).getSpinner().setVisibility(View.GONE);
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Puoi lasciare vuoto qui se non devi gestire altro durante lo scrolling
                }
            });

            cachedData = new HashMap<>();
            // Shared static list to which processMovimentiResult appends every parsed transaction;
            // it is created here only when it does not exist yet.
            if (Environment.structLisDetailsMovimenti == null) {
                Environment.structLisDetailsMovimenti = new ArrayList<>();
            }

            // The tabs must exist before modifyButtonSelector runs, since it reads monthKeys and
            // recolours arrayListMonthTextView.
            populateMonthScrollView();
            modifyButtonSelector(0); // Carica "MESE CORRENTE" all'avvio
        }
        return view;
    }


    /**
     * Selects a tab, recolours the row so only that tab is orange and underlined, then loads its
     * month.
     */
    private void modifyButtonSelector(int monthIndex) {
        selectedMonthIndex = monthIndex;
        updateMonthSelection();
        loadDate(); // Carica i dati solo quando il mese viene selezionato
    }

    /**
     * Builds the twelve tabs from newest to oldest month, moving one Calendar back a month on each
     * pass and adding each tab's view and key in the same order.
     */
    public void populateMonthScrollView() { // Costruzione lista fissa mesi in alto!!!
        arrayListMonthTextView = new ArrayList<>();
        monthKeys = new ArrayList<>();
        SimpleDateFormat keyFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        SimpleDateFormat displayFormat = new SimpleDateFormat("MMMM", Locale.getDefault());
        Calendar calendar = Calendar.getInstance();

        for (int i = 0; i < 12; i++) {
            // Imposta la data al primo giorno del mese
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            // Day 1 is set at the start of each pass, so the day left over from the previous pass
            // never changes which month is formatted.
            String startDate = keyFormat.format(calendar.getTime());

            // Imposta la data all'ultimo giorno del mese
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            // getActualMaximum gives the month's length, so a 30-day month yields an end date
            // ending in 30, and February ends on 28 or 29.
            String endDate = keyFormat.format(calendar.getTime());

            monthKeys.add(startDate + "-" + endDate);

            // Formatted after moving to the last day, which is still in the same month, so the
            // name matches the key.
            String monthName = i == 0 ? "MESE CORRENTE" : displayFormat.format(calendar.getTime()).toUpperCase();

            // Inflazione del layout e TextView
            View monthView = Engine.getLayoutInflater().inflate(R.layout.item_year_scrollview, lnSelectorMese, false);
            TextView monthTextView = monthView.findViewById(R.id.textView127);
            arrayListMonthTextView.add(monthTextView);

            monthTextView.setText(monthName);

            // The underline is found through the label's parent, so item_year_scrollview must
            // place both views under one parent.
            View line = ((View) monthTextView.getParent()).findViewById(R.id.underline_view);
            if (i == 0) { // Seleziona il primo mese come predefinito
                monthTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.color_arancio));
                line.setVisibility(View.VISIBLE);
            } else {
                monthTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.color_grigioscuro));
                line.setVisibility(View.INVISIBLE);
            }

            // Copied into a final local so each click listener keeps its own tab index and not the
            // loop counter.
            final int index = i; // Cattura l'indice corrente
            monthTextView.setOnClickListener(v -> {
                // Tapping the tab that is already selected does nothing; reloading it goes through
                // the pull-to-refresh.
                if (selectedMonthIndex != index) {
                    modifyButtonSelector(index);
                }
            });

            lnSelectorMese.addView(monthView);

            // Torna un mese indietro per l'iterazione successiva
            calendar.add(Calendar.MONTH, -1);
        }
    }

    /**
     * Repaints every tab from selectedMonthIndex rather than only the old and new ones, so it
     * needs no record of the previous selection.
     */
    private void updateMonthSelection() {
        for (int i = 0; i < arrayListMonthTextView.size(); i++) {
            TextView tv = arrayListMonthTextView.get(i);
            View line = ((View) tv.getParent()).findViewById(R.id.underline_view);

            if (i == selectedMonthIndex) {
                tv.setTextColor(ContextCompat.getColor(requireContext(), R.color.color_arancio));
                line.setVisibility(View.VISIBLE);
            } else {
                tv.setTextColor(ContextCompat.getColor(requireContext(), R.color.color_grigioscuro));
                line.setVisibility(View.INVISIBLE);
            }
        }
    }


    /**
     * Shows the selected month, either from cachedData at once or through getMovimenti. The
     * refresh indicator is turned on and the swipe disabled first; each completion path turns them
     * back.
     */
    private void loadDate() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(true);
            swipeRefreshLayout.setEnabled(false);
        }

        // Ottieni la chiave mensile selezionata
        String monthKey = monthKeys.get(selectedMonthIndex);
        // The key holds only digits and one dash, so the split yields exactly the start and end
        // dates.
        String[] dates = monthKey.split("-");
        String startDate = dates[0];
        String endDate = dates[1];
        // Rebuilt from its parts, so it equals monthKey and can be matched against monthKeys
        // entries when the response arrives.
        String cacheKey = startDate + "-" + endDate;

        // On a cache hit, an already loaded month shows the stored list and makes no request.
        if (cachedData.containsKey(cacheKey)) {
            // Mostra i dati dalla cache per il mese selezionato
            showMovimentiForSelectedMonth(cachedData.get(cacheKey));
            ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
            // The cache path finishes straight away, so it restores the swipe control itself
            // instead of waiting for a callback.
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
                swipeRefreshLayout.setEnabled(true);
            }
        } else {
            // Chiama il metodo per ottenere i dati dal server
            getMovimenti(Environment.API_CadhocMovimenti + "/users/" + Environment.UUID + "/cadhoc_transactions_list?date_start=" + startDate + "&date_end=" + endDate, cacheKey);
            ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
        }
    }

    /**
     * Sends the month request with the stored token as a bearer Authorization header. Success
     * hands the body to processMovimentiResult; failure shows the message and re-enables the
     * swipe.
     */
    private void getMovimenti(String url, String cacheKey) {
        if (getActivity() != null && getActivity() instanceof ActivityMain) {
            // A failure in analytics logging is printed and ignored so that it does not stop the
            // request.
            try {
                ((ActivityMain) getActivity()).StartFirebaseLog(
                        Environment.Fire_SClass_CH_Movimenti,
                        Environment.Fire_SClass_CH_Movimenti
                );
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        Map<String, String> parameters = new HashMap<>();
        parameters.put("Authorization", "Bearer " + Environment.Token);
        CallManager.getMovimenti(getActivity(), new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                // The fragment may have been detached while the request ran; with no activity the
                // response is dropped.
                if (getActivity() == null) return;
                processMovimentiResult(result, cacheKey);
                ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
            }

            @Override
            public void onError(String result) {
                if (getActivity() == null) return;
                Alert.PopUP_Errore(getActivity(), result);
                ((ActivityMain) getActivity()).showSpinner(false);
                // Riabilita il pull-to-refresh anche in caso di errore
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                    swipeRefreshLayout.setEnabled(true);
                }
            }
        }, Engine.getContext(), parameters, url);
    }

    private void processMovimentiResult(
            String result, String cacheKey
    ) {
        try {
            // The body must be a JSON array; anything else throws JSONException and ends in the
            // catch below.
            JSONArray array = new JSONArray(result);

            if (array.length() == 0) {
                // Empty months are cached too, so going back to one shows the empty message
                // without another request.
                cachedData.put(cacheKey, new ArrayList<>()); // Salva un array vuoto per la cache
                // A response may arrive after the user picked another tab; it is still cached, but
                // drawn only if its key matches the current selection.
                if (cacheKey.equals(monthKeys.get(selectedMonthIndex))) {
                    showMovimentiForSelectedMonth(new ArrayList<>());
                }
            } else {
                ArrayList<itemMovimentiDetails> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    // Each element is mapped with Gson into itemMovimentiDetails and added both to
                    // this month's list and to the shared static list.
                    Gson gson = new GsonBuilder().create();
                    itemMovimentiDetails details = gson.fromJson(array.optJSONObject(i).toString(), itemMovimentiDetails.class);
                    list.add(details);
                    Environment.structLisDetailsMovimenti.add(details);
                }
                cachedData.put(cacheKey, list);
                if (cacheKey.equals(monthKeys.get(selectedMonthIndex))) {
                    showMovimentiForSelectedMonth(list);
                }
            }
        } catch (JSONException | NullPointerException e) {
            // On a parse or null failure an error popup appears and the list area switches to the
            // empty message, whichever month is selected. Nothing is cached, so the next visit
            // requests again.
            e.printStackTrace();
            Alert.PopUP_Errore(getActivity(), "Errore nel caricamento dei movimenti.");
            showMovimentiForSelectedMonth(new ArrayList<>());
        } finally {
            ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
            // Runs on every parsing outcome, ending the refresh animation and re-enabling the
            // swipe.
            swipeRefreshLayout.setRefreshing(false);
            swipeRefreshLayout.setEnabled(true);
        }
    }


    /**
     * With no items, only the empty message shows; otherwise the column headers and the list show,
     * and a new adapter is attached for this list.
     */
    private void showMovimentiForSelectedMonth(ArrayList<itemMovimentiDetails> list) {
        if (list.isEmpty()) {
            emptyTextView.setVisibility(View.VISIBLE);
            nome_colonne.setVisibility(View.GONE);
            expandableListView.setVisibility(View.GONE);
        } else {
            emptyTextView.setVisibility(View.GONE);
            expandableListView.setVisibility(View.VISIBLE);
            nome_colonne.setVisibility(View.VISIBLE);

            // Each item maps to itself, so the adapter receives the same objects as both keys and
            // values.
            Map<itemMovimentiDetails, itemMovimentiDetails> structListCategorie = new HashMap<>();
            for (itemMovimentiDetails item : list) {
                structListCategorie.put(item, item);
            }

            // Both branches create a fresh adapter, so expandableAdapter always refers to the one
            // built for the latest list.
            if (expandableAdapter == null) {
                expandableAdapter = new CustomMovimentiExpandibleAdapter(requireActivity(), list, structListCategorie, this::onBuoniUpdated);
                expandableListView.setAdapter(expandableAdapter);
            } else {
                expandableAdapter = new CustomMovimentiExpandibleAdapter(requireActivity(), list, structListCategorie, this::onBuoniUpdated);
                expandableListView.setAdapter(expandableAdapter);
            }
        }
    }



    /**
     * The fragment's own callback does nothing; requests use the anonymous callback built in
     * getMovimenti.
     */
    @Override
    public void onError(String result) {

    }

    @Override
    public void onSuccess(String result) {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Passed to each adapter as its callback so the adapter can have the list redrawn after its
     * data changes.
     */
    public void onBuoniUpdated() {
        if (expandableAdapter != null) {
            expandableAdapter.notifyDataSetChanged();
        }
    }

}
