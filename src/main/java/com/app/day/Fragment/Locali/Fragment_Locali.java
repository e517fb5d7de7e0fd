/*
 * Shows venues from a remote search API as a paged list and as map markers. The search state lives
 * in two shared objects: the filter Environment.FiltroPerLocali and the result list
 * Environment.structListLocali. A search starts either from the device position (StartLocation,
 * then onLocationChanged and SetNameOfCityGPS) or from typed text (SetLocationOfCityGPS). Both
 * paths store coordinates in the filter and call getListaLocali, which empties the list, requests
 * page 1 and passes the results to PopolaLista and, when the map is showing, to StartMap. Reaching
 * the end of the list, or tapping the map's load-more label, appends a null loading row and calls
 * getListaLocaliMore for the next page counted by param, while createStringToLocale turns the
 * filter into the query. Tapping a marker's info window chains getDetailsLocale and getAccordimenu
 * before opening the detail fragment.
 */
package com.app.day.Fragment.Locali;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.day.Activity.ActivityMain;
import com.app.day.Activity.BaseActivity.VolleyCallback;
import com.app.day.Adapter.Recycle_Locali_Adapter;
import com.app.day.Beans.FiltroLocaliBean;
import com.app.day.Beans.LocaleBean.Locale;
import com.app.day.Engine.Alert;
import com.app.day.Engine.CallManager;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.Engine.MethodAccount;
import com.app.day.Engine.MethodLocation;
import com.app.day.R;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pushwoosh.Pushwoosh;
import com.pushwoosh.tags.TagsBundle;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns the venue search screen and is itself the LocationListener passed to both location
 * providers, so fixes arrive in onLocationChanged on this instance until onPause or onDestroy
 * removes the updates.
 */
public class Fragment_Locali extends Fragment implements ViewTreeObserver.OnGlobalLayoutListener, LocationListener {

    /**
     * Root view returned from onCreateView; SetLocationOfCityGPS passes it to hideKeyboardFrom for
     * its window token.
     */
    View view;
    RecyclerView recyclerView;
    RecyclerView.LayoutManager layoutManager;
    /**
     * Replaced by a new Recycle_Locali_Adapter on every rebuild, and each of them wraps the shared
     * Environment.structListLocali. In-place changes to that list, such as the paging row, are
     * reported through whichever adapter is current via the notifyItem calls.
     */
    RecyclerView.Adapter RecycleAdapter;
    ImageView ImageLocalizatiion;
    ImageView ChooseShowMap;
    MapView mMapView;
    RelativeLayout Rl_mapView;
    TextView LoadModerMappa;

    /**
     * Selection state of the three payment toggles and the two CadHoc toggles; at most one flag of
     * each group is true at a time. Each click listener acts only while its own flag is false, so
     * tapping the already selected toggle does nothing. createStrinToCadHoc reads the two CadHoc
     * flags directly when it builds the query.
     */
    boolean PayCardCicked = true;
    boolean PayAppCicked = false;
    boolean PayQrCicked = false;
    boolean CadHocCartaceoClicked = false;
    boolean CadHocDigitaleClicked = false;

    //cities
    EditText edtCity;
    EditText edtIndirizzo;

    TextView prodotto;
    TextView CartaAttiva;
    TextView RicercaAvanza;
    LinearLayout Ln1Filtri;
    LinearLayout Ln2Filtri;
    TextView FiltriAttivi;
    ImageView ImmagineDelivery;

    RelativeLayout Rl_PagaConCard;
    RelativeLayout Rl_PagaConApp;
    RelativeLayout Rl_PagaConQr;
    RelativeLayout Rl_CadHocCartaceo;
    RelativeLayout Rl_Cadhoc_Digitale;

    /**
     * Camera move computed from the bounds of the last marker rebuild.
     */
    CameraUpdate cu;
    /**
     * Kept from onCreateView so that the MapView.onCreate calls in StartMap and StartAllAsynck
     * receive the same saved state.
     */
    Bundle savedInstanceState;
    GoogleMap googleMap;
    /**
     * MarkerOptions from the most recent marker rebuild, one per venue that got a pin; the camera
     * bounds are computed from this list only.
     */
    ArrayList<MarkerOptions> Markers = new ArrayList<>();

    ////////////////////////SCROLL////////////////////////////

    boolean isLoading = false;
    /**
     * Page counter for results. It goes back to 1 on every new search.
     */
    int param = 1;

    ////////////////////LOCALIZZAZIONE //////////////////////

    LocationManager locationManager;
    /**
     * Most recent device fix. A fix starts a search only while this is still null, and this class
     * never sets it back to null. Later fixes are only stored here and are used by the next
     * StartLocation call.
     */
    public Location mlocation;
    /**
     * Chooses what SetNameOfCityGPS does after a reverse geocode. True, as set by StartLocation,
     * runs a page-1 search. False, as set by StartLocationFromSlider, only hides the spinner and
     * asks the activity to rebuild its right slider.
     */
    boolean ShowLista = false;
    boolean RichiestaGPSPartita = false;

    /**
     * Binds the views, restores the shared filter into the fields, presets the toggles for the
     * active mode, wires every listener and defers map and list setup to StartAllAsynck. Because
     * the filter and the results live in Environment, a recreated view shows the previous search
     * instead of an empty screen.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false; the fragment manager adds the returned view to the
        // container itself.
        view = Engine.getLayoutInflater().inflate(R.layout.layout_fragment_locali, container, false);

        ((ActivityMain) getActivity()).getNavigation().getMenu().getItem(1).setChecked(true);
        ((ActivityMain) getActivity()).ShowActionBarWithText("Mappa");
        // The same tag bundle goes first into the generic open event and then into one
        // mode-specific event. Each opening of this tab is therefore recorded once overall and
        // once under the CadHoc or the other mode.
        TagsBundle tagsBundle = new TagsBundle.Builder()
                .putString("esito", "open_Android")
                .build();
        Engine.PW_setEvent(Environment.PW_Event_CH_OpenTabMapGeneric, tagsBundle);
        if (Environment.CadHocIsActive) {
            Engine.PW_setEvent(Environment.PW_Event_CH_OpenTabMapCH, tagsBundle);
            ((ActivityMain) getActivity()).StartFirebaseLog(Environment.Fire_SClass_CH_Mappa, Environment.Fire_SName_CH_Mappa);
        } else {
            Engine.PW_setEvent(Environment.PW_Event_CH_OpenTabMapBPE, tagsBundle);
            ((ActivityMain) getActivity()).StartFirebaseLog(Environment.Fire_SClass_Mappa, Environment.Fire_SName_Mappa);
        }

        // The casts depend on the widget types declared in layout_fragment_locali and fail at
        // runtime if that layout changes type for any of these ids.
        recyclerView = (RecyclerView) view.findViewById(R.id.rl_recicle);
        ChooseShowMap = (ImageView) view.findViewById(R.id.imageView3);
        ImageLocalizatiion = (ImageView) view.findViewById(R.id.imageView30);
        mMapView = (MapView) view.findViewById(R.id.mapView);
        Rl_mapView = (RelativeLayout) view.findViewById(R.id.Rl_mapView);
        LoadModerMappa = (TextView) view.findViewById(R.id.textView54);
        prodotto = (TextView) view.findViewById(R.id.prodotto);
        CartaAttiva = (TextView) view.findViewById(R.id.cartaAttiva);
        RicercaAvanza = (TextView) view.findViewById(R.id.textView8);
        edtCity = (EditText) view.findViewById(R.id.editText);
        edtIndirizzo = (EditText) view.findViewById(R.id.editText2);
        FiltriAttivi = (TextView) view.findViewById(R.id.textView60);
        Ln1Filtri = (LinearLayout) view.findViewById(R.id.ln_1_filtri);
        Ln2Filtri = (LinearLayout) view.findViewById(R.id.ln_2_filtri);
        ImmagineDelivery = view.findViewById(R.id.imageView36);

        Rl_PagaConCard = (RelativeLayout) view.findViewById(R.id.card_ccepted);
        Rl_PagaConApp = (RelativeLayout) view.findViewById(R.id.app_accepted);
        Rl_PagaConQr = (RelativeLayout) view.findViewById(R.id.qrcode_ccepted);
        Rl_CadHocCartaceo = (RelativeLayout) view.findViewById(R.id.cadhoc_cartaceo);
        Rl_Cadhoc_Digitale = (RelativeLayout) view.findViewById(R.id.cadhoc_digitale);

        // The shared list and filter are created only on first use; a later creation of this view
        // reuses them. That is why the else branch restores the filter indicator and both fields
        // from the existing filter.
        if (Environment.structListLocali == null) {
            Environment.structListLocali = new ArrayList<>();
        }
        if (Environment.FiltroPerLocali == null) {
            Environment.FiltroPerLocali = new FiltroLocaliBean();
        } else {
            // checkFiltri looks only at the text filters, so the indicator stays hidden when just
            // a payment choice or a position is set.
            if (checkFiltri()) {
                FiltriAttivi.setVisibility(View.VISIBLE);
            } else {
                FiltriAttivi.setVisibility(View.GONE);
            }
            // The TextWatchers are attached further down, so restoring these texts does not run
            // them and the filter address is kept as it was.
            edtCity.setText(Environment.FiltroPerLocali.getCitta());
            edtIndirizzo.setText(Environment.FiltroPerLocali.getIndirizzo());
        }

        // In CadHoc mode the second filter row is shown and the paper CadHoc toggle starts
        // selected, with every payment flag of this fragment cleared.
        if (Environment.CadHocIsActive) {
            Ln2Filtri.setVisibility(View.VISIBLE);
            Ln1Filtri.setVisibility(View.GONE);
            PayCardCicked = false;
            PayAppCicked = false;
            PayQrCicked = false;
            CadHocCartaceoClicked = true;
            CadHocDigitaleClicked = false;
            // No click listener is attached yet and the flag is already true, so this performClick
            // starts no search; the selection is carried by the flags set just above.
            Rl_CadHocCartaceo.performClick();
            Environment.FiltroPerLocali.setCardPayment(false);
            // The remote banner image is cropped into ImmagineDelivery, and the bundled image is
            // shown both while loading and if the load fails.
            Picasso.with(getContext())
                    .load(Environment.MAP_Placeholder_CH)
                    .fit()
                    .centerCrop()
                    .placeholder(R.mipmap.adv_cadhoc_loc2_android)
                    .error(R.mipmap.adv_cadhoc_loc2_android)
                    .into(ImmagineDelivery);
        } else {
            // Outside CadHoc mode the first row shows and card payment starts selected. The app
            // and QR flags are cleared in the filter, so an electronic account's first query
            // filters on card payment only. As above, performClick runs before any listener
            // exists.
            Ln1Filtri.setVisibility(View.VISIBLE);
            Ln2Filtri.setVisibility(View.GONE);
            PayCardCicked = true;
            PayAppCicked = false;
            PayQrCicked = false;
            CadHocCartaceoClicked = false;
            CadHocDigitaleClicked = false;
            Rl_PagaConCard.performClick();
            Environment.FiltroPerLocali.setCardPayment(true);
            Environment.FiltroPerLocali.setAppPayment(false);
            Environment.FiltroPerLocali.setQrcodePayment(false);
            Environment.FiltroPerLocali.setCadHocCartaceo(false);
            // Same banner loading as the CadHoc branch, with this mode's remote image and bundled
            // fallback.
            Picasso.with(getContext())
                    .load(Environment.MAP_Placeholder_BPE)
                    .fit()
                    .centerCrop()
                    .placeholder(R.mipmap.adv_buonopasto_loc2_android)
                    .error(R.mipmap.adv_buonopasto_loc2_android)
                    .into(ImmagineDelivery);
        }

        // Selects paper CadHoc: highlights it, unhighlights the digital toggle, stores the choice
        // in the filter and reruns the search from the two fields. With both fields empty only an
        // error popup appears, but the selection has already changed, so the next search uses it.
        // The search text is the address, a space and the city: address A and city C give "A C",
        // and an empty address gives " C".
        Rl_CadHocCartaceo.setOnClickListener(view1 -> {
            if (!CadHocCartaceoClicked) {
                CadHocCartaceoClicked = true;
                CadHocDigitaleClicked = false;
                Rl_CadHocCartaceo.setBackground(Engine.getContext().getResources().getDrawable(R.drawable.bg_button_radius_orange));
                Rl_Cadhoc_Digitale.setBackground(Engine.getContext().getResources().getDrawable(R.drawable.bg_button_radius_light_grey));
                Environment.FiltroPerLocali.setCadHocCartaceo(true);
                Environment.FiltroPerLocali.setCadHocDigitale(false);
                if (edtIndirizzo.getText().toString().isEmpty() && edtCity.getText().toString().isEmpty()) {
                    Alert.PopUP_Errore(getActivity(),
                            "Inserisci l'indirizzo per avviare la ricerca"
                    );
                } else {
                    SetLocationOfCityGPS(edtIndirizzo.getText().toString() + " " + edtCity.getText().toString());
                }
            }
        });

        // Mirror of the paper toggle for digital CadHoc; createStrinToCadHoc turns the selected
        // flag into an accept_ech or an accept_ch parameter.
        Rl_Cadhoc_Digitale.setOnClickListener(view1 -> {
            if (!CadHocDigitaleClicked) {
                CadHocDigitaleClicked = true;
                CadHocCartaceoClicked = false;
                Rl_Cadhoc_Digitale.setBackground(Engine.getContext().getResources().getDrawable(R.drawable.bg_button_radius_orange));
                Rl_CadHocCartaceo.setBackground(Engine.getContext().getResources().getDrawable(R.drawable.bg_button_radius_light_grey));
                Environment.FiltroPerLocali.setCadHocDigitale(true);
                Environment.FiltroPerLocali.setCadHocCartaceo(false);
                if (edtIndirizzo.getText().toString().isEmpty() && edtCity.getText().toString().isEmpty()) {
                    Alert.PopUP_Errore(getActivity(),
                            "Inserisci l'indirizzo per avviare la ricerca"
                    );
                } else {
                    SetLocationOfCityGPS(edtIndirizzo.getText().toString() + " " + edtCity.getText().toString());
                }
            }
        });

        // The payment toggles follow the CadHoc pattern across three buttons. The chosen one is
        // highlighted and its filter flag set, the other two are cleared, and the search is rerun
        // when either field has text.
        Rl_PagaConCard.setOnClickListener(view1 -> {
            if (!PayCardCicked) {
                PayCardCicked = true;
                PayAppCicked = false;
                PayQrCicked = false;
                Rl_PagaConCard.setBackground(Engine.getContext().getResources().getDrawable(R.drawable.bg_button_radius_orange));
                Rl_PagaConApp.setBackground(Engine.getContext().getResources().getDrawable(R.drawable.bg_button_radius_light_grey));
                Rl_PagaConQr.setBackground(Engine.getContext().getResources().getDrawable(R.drawable.bg_button_radius_light_grey));
                Environment.FiltroPerLocali.setQrcodePayment(false);
                Environment.FiltroPerLocali.setAppPayment(false);
                Environment.FiltroPerLocali.setCardPayment(true);
                if (edtIndirizzo.getText().toString().isEmpty() && edtCity.getText().toString().isEmpty()) {
                    Alert.PopUP_Errore(getActivity(),
                            "Inserisci l'indirizzo per avviare la ricerca"
                    );
                } else {
                    SetLocationOfCityGPS(edtIndirizzo.getText().toString() + " " + edtCity.getText().toString());
                }
            }
        });

        // Same pattern, selecting app payment.
        Rl_PagaConApp.setOnClickListener(view1 -> {
            if (!PayAppCicked) {
                PayAppCicked = true;
                PayQrCicked = false;
                PayCardCicked = false;
                Rl_PagaConApp.setBackground(Engine.getContext().getResources().getDrawable(R.drawable.bg_button_radius_orange));
                Rl_PagaConCard.setBackground(Engine.getContext().getResources().getDrawable(R.drawable.bg_button_radius_light_grey));
                Rl_PagaConQr.setBackground(Engine.getContext().getResources().getDrawable(R.drawable.bg_button_radius_light_grey));
                Environment.FiltroPerLocali.setQrcodePayment(false);
                Environment.FiltroPerLocali.setCardPayment(false);
                Environment.FiltroPerLocali.setAppPayment(true);
                if (edtIndirizzo.getText().toString().isEmpty() && edtCity.getText().toString().isEmpty()) {
                    Alert.PopUP_Errore(getActivity(),
                            "Inserisci l'indirizzo per avviare la ricerca"
                    );
                } else {
                    SetLocationOfCityGPS(edtIndirizzo.getText().toString() + " " + edtCity.getText().toString());
                }
            }
        });

        // Same pattern, selecting QR payment. Only electronic accounts send these payment flags in
        // the query.
        Rl_PagaConQr.setOnClickListener(view1 -> {
            if (!PayQrCicked) {
                PayQrCicked = true;
                PayCardCicked = false;
                PayAppCicked = false;
                Rl_PagaConQr.setBackground(Engine.getContext().getResources().getDrawable(R.drawable.bg_button_radius_orange));
                Rl_PagaConApp.setBackground(Engine.getContext().getResources().getDrawable(R.drawable.bg_button_radius_light_grey));
                Rl_PagaConCard.setBackground(Engine.getContext().getResources().getDrawable(R.drawable.bg_button_radius_light_grey));
                Environment.FiltroPerLocali.setCardPayment(false);
                Environment.FiltroPerLocali.setQrcodePayment(true);
                Environment.FiltroPerLocali.setAppPayment(false);
                if (edtIndirizzo.getText().toString().isEmpty() && edtCity.getText().toString().isEmpty()) {
                    Alert.PopUP_Errore(getActivity(),
                            "Inserisci l'indirizzo per avviare la ricerca"
                    );
                } else {
                    SetLocationOfCityGPS(edtIndirizzo.getText().toString() + " " + edtCity.getText().toString());
                }
            }
        });

        this.savedInstanceState = savedInstanceState;
        // initScrollListener casts the layout manager back to LinearLayoutManager, so this must
        // remain a LinearLayoutManager or a subclass of it.
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // Tells RecyclerView that adapter changes do not alter its own size, so the inserts and
        // removals made while paging do not force it to measure itself again.
        recyclerView.setHasFixedSize(true);

        // When a default account is set, its type overrides the filter row chosen from
        // CadHocIsActive above. The three checks are independent, so if more than one returned
        // true, the last matching block would decide the label and the visible row.
        if (Environment.AccountPredefinito != null) {

            if (MethodAccount.AccountIsElettronico()) {
                prodotto.setText("Prodotto: ");
                CartaAttiva.setText(Environment.AccountPredefinito.getCustomerAccount().getCorporation_Name());
                Ln1Filtri.setVisibility(View.VISIBLE);
                Ln2Filtri.setVisibility(View.GONE);
            }

            if (MethodAccount.AccountIsCartaceo()) {
                prodotto.setText("Prodotto: ");
                CartaAttiva.setText("Buono Cartaceo");
                Ln1Filtri.setVisibility(View.VISIBLE);
                Ln2Filtri.setVisibility(View.GONE);
            }

            if (MethodAccount.AccountIsCadHoc()) {
                prodotto.setText("Prodotto: ");
                CartaAttiva.setText("Cadhoc");
                Ln1Filtri.setVisibility(View.GONE);
                Ln2Filtri.setVisibility(View.VISIBLE);
            }
        }
        // The banner shown when there are no results opens the landing page of the active mode
        // through Engine.openWebPageExt.
        ImmagineDelivery.setOnClickListener(view1 -> {
            if (Environment.CadHocIsActive) {
                Engine.openWebPageExt(Environment.MAP_Landing_CH);
            } else {
                Engine.openWebPageExt(Environment.MAP_Landing_BPE);
            }
        });

        // Toggles between map and list. The map container is hidden with INVISIBLE rather than
        // GONE, and the other places that decide whether the map is showing test for VISIBLE. Each
        // switch to the map calls StartMap, which rebuilds all markers from the current list.
        ChooseShowMap.setOnClickListener(view -> {
            if (Rl_mapView.getVisibility() == View.INVISIBLE) {
                ((ActivityMain) getActivity()).StartFirebaseLog(Environment.Fire_SClass_Mappa, Environment.Fire_SName_Mappa_Stradale);
                ChooseShowMap.setImageDrawable(getResources().getDrawable(R.mipmap.listamappa));
                Rl_mapView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                StartMap();
            } else {
                ((ActivityMain) getActivity()).StartFirebaseLog(Environment.Fire_SClass_Mappa, Environment.Fire_SName_Lista);
                ChooseShowMap.setImageDrawable(getResources().getDrawable(R.drawable.ic_map_icon_button));
                Rl_mapView.setVisibility(View.INVISIBLE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        });

        // The right slider is obtained from the activity, which is handed this fragment; each tap
        // switches it between VISIBLE and GONE.
        RicercaAvanza.setOnClickListener(view -> {
            RelativeLayout rl_SiderRight = ((ActivityMain) getActivity()).getRl_SiderRight(Fragment_Locali.this);
            if (rl_SiderRight.getVisibility() == View.VISIBLE) {
                rl_SiderRight.setVisibility(View.GONE);
            } else {
                rl_SiderRight.setVisibility(View.VISIBLE);
            }
        });

        // Search from the city field. The address and coordinates are reset, and 0 means unset to
        // the query builders, so the new search is located by the city alone. Clearing the address
        // field also runs its watcher, which empties the filter address again. If geocoding finds
        // nothing, no request is sent and the list stays cleared. Returning false leaves the
        // editor action unconsumed.
        edtCity.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                Environment.FiltroPerLocali.setIndirizzo("");
                Environment.FiltroPerLocali.setLatitudine(0d);
                Environment.FiltroPerLocali.setLongitudine(0d);
                Environment.FiltroPerLocali.setCitta(edtCity.getText().toString());
                Environment.structListLocali.clear();
                edtIndirizzo.setText("");
                edtIndirizzo.clearFocus();
                Environment.FiltroPerLocali.setCitta(edtCity.getText().toString());
                SetLocationOfCityGPS(edtIndirizzo.getText().toString() + " " + edtCity.getText().toString());
            }
            return false;
        });

        // Search from the address field. With both fields empty an explanatory popup is shown and
        // nothing is cleared. Otherwise the list is cleared, the typed address is stored in the
        // filter and the combined text is geocoded.
        edtIndirizzo.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (edtCity.getText().toString().isEmpty()) {
                    if (edtIndirizzo.getText().toString().isEmpty()) {
                        Alert.PopUpComunicazioneAlert(getActivity(),
                                "Compilare i campi",
                                "Per effettuare una ricerca è necessario compilare i campi città e/o indirizzo.\n\n Cliccando sull'icone del GPS è possibile precompilare i campi con la propria posizione"
                        );
                    } else {
                        Environment.structListLocali.clear();
                        Environment.FiltroPerLocali.setIndirizzo(edtIndirizzo.getText().toString());
                        SetLocationOfCityGPS(edtIndirizzo.getText().toString() + " " + edtCity.getText().toString());
                    }
                } else {
                    Environment.structListLocali.clear();
                    Environment.FiltroPerLocali.setIndirizzo(edtIndirizzo.getText().toString());
                    SetLocationOfCityGPS(edtIndirizzo.getText().toString() + " " + edtCity.getText().toString());
                }
            }
            return false;
        });


        // Emptying the city also empties the address field, whose own watcher then clears the
        // filter address, so clearing the city drops the stored address too.
        edtCity.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().isEmpty()) {
                    edtIndirizzo.setText("");
                }
            }
        });

        // Only clearing the address writes to the filter; typed text is copied into the filter
        // when a search runs, not on every keystroke.
        edtIndirizzo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().isEmpty()) {
                    Environment.FiltroPerLocali.setIndirizzo("");
                }
            }
        });

        // The GPS icon starts a search from the device position; see StartLocation.
        ImageLocalizatiion.setOnClickListener(view -> {
            StartLocation();
        });

        LoadModerMappa.setOnClickListener(view -> {
            // Manual "load more" for map mode. Like loadMore it adds the null loading row, which
            // getListaLocaliMore removes, then advances the page counter and appends the next page.
            Environment.structListLocali.add(null);
            RecycleAdapter.notifyItemInserted(Environment.structListLocali.size() - 1);
            param++;
            getListaLocaliMore(param + "", true);
        });


        // The task does no background work. Its onPostExecute runs on the main thread after
        // doInBackground completes, so the map and list setup happens after this method has
        // returned the view.
        StartAllAsynck startAllAsynck = new StartAllAsynck();
        startAllAsynck.execute();

        return view;
    }

    /**
     * Starts a search from the device position. Both fine and coarse permissions are required;
     * without them a popup offers this app's settings screen. With permission but both providers
     * disabled, a popup offers the location settings. Otherwise updates are requested from both
     * providers. If a fix is already known the list is cleared and the search runs at once. If
     * not, the first fix delivered to onLocationChanged starts it, and the spinner shown here
     * stays up until then.
     */
    public void StartLocation() {
        ShowLista = true;
        if (ContextCompat.checkSelfPermission(Engine.getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(Engine.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
        ) {
            ((ActivityMain) getActivity()).getSpinner().setVisibility(View.VISIBLE);
            locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (!gps_enabled && !network_enabled) {

                Alert.PopUpCallBack(getActivity(),
                        "Geolocalizzazione disabilitata. Si desidera attivarla?",
                        "Attiva",
                        "Annulla",
                        new VolleyCallback() {
                            @Override
                            public void onSuccess(String result) {
                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
                            }

                            @Override
                            public void onError(String result) {
                                ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
                            }
                        }
                );
            } else {
                // Each provider reports to this fragment with a minimum interval of 2000 ms and a
                // minimum movement of 10 m. The first fix to arrive while mlocation is null is the
                // one that triggers a search.
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, 2000, 10, this);
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, 2000, 10, this);
                // A fix kept from an earlier call is reused immediately. onResume calls this
                // method too, so returning to the screen with a stored fix replaces the filter
                // coordinates with the device position and, when reverse geocoding finds an
                // address, reruns page 1.
                if (mlocation != null) {
                    Environment.structListLocali.clear();
                    Environment.FiltroPerLocali.setLongitudine(mlocation.getLongitude());
                    Environment.FiltroPerLocali.setLatitudine(mlocation.getLatitude());
                    SetNameOfCityGPS(mlocation, ShowLista);
                }
            }
        } else {
            // Permission path: the popup's confirm button opens this app's details screen in
            // system settings, and both buttons call showSpinner(false).
            Alert.PopUpCallBack(getActivity(),
                    "Permessi di geolocalizzazione non concessi. Si desidera attivarli?",
                    "Attiva",
                    "Annulla",
                    new VolleyCallback() {
                        @Override
                        public void onSuccess(String result) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                            ((ActivityMain) getActivity()).showSpinner(false);
                        }

                        @Override
                        public void onError(String result) {
                            ((ActivityMain) getActivity()).showSpinner(false);
                        }
                    }
            );

        }
    }

    /**
     * Variant that sets ShowLista to false, so a geocoded fix fills the fields and rebuilds the
     * slider instead of searching. Unlike StartLocation it does not check whether a provider is
     * enabled, and its permission popup does not touch the spinner.
     */
    public void StartLocationFromSlider() {
        ShowLista = false;
        if (ContextCompat.checkSelfPermission(Engine.getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(Engine.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
        ) {
            ((ActivityMain) getActivity()).getSpinner().setVisibility(View.VISIBLE);
            locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 2000, 10, this);
            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, 2000, 10, this);
            if (mlocation != null) {
                Environment.structListLocali.clear();
                Environment.FiltroPerLocali.setLongitudine(mlocation.getLongitude());
                Environment.FiltroPerLocali.setLatitudine(mlocation.getLatitude());
                SetNameOfCityGPS(mlocation, ShowLista);
            }
        } else {
            Alert.PopUpCallBack(getActivity(),
                    "Geolocalizzazione disabilitata. Si desidera attivarla?",
                    "Attiva",
                    "Annulla",
                    new VolleyCallback() {
                        @Override
                        public void onSuccess(String result) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        }

                        @Override
                        public void onError(String result) {
                        }
                    }
            );
        }


    }

    /**
     * Null fixes are ignored. Only while no fix is stored does a new one write the filter
     * coordinates and get reverse geocoded, which with ShowLista true also searches. After that,
     * fixes only refresh mlocation, so moving the device does not refresh the list by itself.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location == null)
            return;

        if (mlocation == null) {
            mlocation = location;
            Environment.FiltroPerLocali.setLongitudine(mlocation.getLongitude());
            Environment.FiltroPerLocali.setLatitudine(mlocation.getLatitude());
            SetNameOfCityGPS(mlocation, ShowLista);
        } else {
            mlocation = location;
        }
    }

    /**
     * Shows the results on the map. It forwards onCreate and onResume to the MapView and
     * initializes the maps library. Once the map is ready it clears the map and adds one marker
     * per venue entry that has a location. Null entries, the paging loading row, and venues
     * without location get no marker, and a venue missing either coordinate is pinned at 0,0.
     */
    public void StartMap() {
        if (mMapView != null) {
            mMapView.onCreate(savedInstanceState);
            initScrollListener();
            try {
                // MapsInitializer has to run before BitmapDescriptorFactory and
                // CameraUpdateFactory are used below; a failure here is only logged.
                MapsInitializer.initialize(getActivity().getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
            mMapView.onResume(); // needed to get the map to display immediately
        }
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap mMap) {
                googleMap = mMap;
                // Clearing removes every marker of the previous rebuild, so the pins always come
                // from the current list; with an empty list the map ends up with no markers.
                mMap.clear();

                ArrayList<Marker> MarkerPoint = new ArrayList<>();
                //////////////AUTORIZZAZIONI
                if (ActivityCompat.checkSelfPermission(Engine.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(Engine.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // The my-location layer needs both permissions; without them it is left off
                    // instead of raising a SecurityException.
                    googleMap.setMyLocationEnabled(true);
                }

                if (Environment.structListLocali != null && !Environment.structListLocali.isEmpty()) {

                    for (Marker marker : MarkerPoint) {
                        marker.remove();
                    }
                    Markers.clear();
                    MarkerPoint.clear();
                    for (int i = 0; i < Environment.structListLocali.size(); i++) {
                        Locale locale = Environment.structListLocali.get(i);
                        Marker m = null;
                        MarkerOptions options = new MarkerOptions();
                        if (locale != null) {
                            if (locale.getLocation() != null) {
                                if (locale.getLocation().getLongitude() != null) {
                                    if (locale.getLocation().getLatitude() != null) {
                                        // The snippet stores the street name, a '|' and the
                                        // venue's list index: street S at index 3 gives "S|3". The
                                        // info-window listener splits on '|' and reads element 1
                                        // to find the venue again. The coordinates are strings
                                        // parsed with Double.parseDouble, which throws
                                        // NumberFormatException on a non-numeric value.
                                        options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.pin))
                                                .position(new LatLng(Double.parseDouble(locale.getLocation().getLatitude()), Double.parseDouble(locale.getLocation().getLongitude())))
                                                .title(locale.getName())
                                                .snippet(locale.getLocation().getAddress().getStreetAddress().getStreetName() + "|" + i);

                                        m = googleMap.addMarker(options);
                                    } else {
                                        // Missing latitude: the marker goes to 0,0 but is still
                                        // added to Markers, so that point also enters the camera
                                        // bounds.
                                        options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.pin))
                                                .position(new LatLng(0d, 0d))
                                                .title(locale.getName())
                                                .snippet(locale.getLocation().getAddress().getStreetAddress().getStreetName() + "|" + i);

                                        m = googleMap.addMarker(options);
                                    }
                                } else {

                                    options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.pin))
                                            .position(new LatLng(0d, 0d))
                                            .title(locale.getName())
                                            .snippet(locale.getLocation().getAddress().getStreetAddress().getStreetName() + "|" + i);

                                    m = googleMap.addMarker(options);
                                }
                                // Only non-null venues with a location reach this point, so
                                // Markers and MarkerPoint hold one entry per mapped venue, in list
                                // order.
                                Markers.add(options);
                                MarkerPoint.add(m);
                            }
                        }
                    }
                    // Opens details only outside CadHoc mode. The index read from the snippet is
                    // the list position at the moment the markers were built, so it matches the
                    // right venue only while the list keeps that order.
                    googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                        @Override
                        public void onInfoWindowClick(com.google.android.gms.maps.model.Marker marker) {
                            if (!Environment.CadHocIsActive) {
                                Locale locale = Environment.structListLocali.get(Integer.valueOf(marker.getSnippet().split("\\|")[1]));
                                getDetailsLocale(locale);
                            }
                        }
                    } );
                    // Returning false keeps the map's default marker behaviour, centring the
                    // camera on the marker and opening its info window.
                    googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {
                            return false;
                        }
                    });

                    // LatLngBounds.Builder.build throws IllegalStateException when no point was
                    // included, and newLatLngBounds with padding throws if the map has not been
                    // laid out yet. Both are absorbed here and the camera stays where it was; 10
                    // is the padding in pixels around the bounds.
                    try {
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        for (MarkerOptions m : Markers) {
                            builder.include(m.getPosition());
                        }

                        LatLngBounds bounds = builder.build();

                        cu = CameraUpdateFactory.newLatLngBounds(bounds, 10);
                        googleMap.animateCamera(cu);
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    /**
     * Resets the search screen. It empties the shared list and attaches a fresh adapter located at
     * the filter coordinates. It hides the filter indicator and empties both fields, which through
     * the watchers clears the filter address. StartMap then clears all markers because the list is
     * empty, while the filter's city, coordinates and other values stay untouched.
     */
    public void ClearList() {
        Environment.structListLocali.clear();
        RecycleAdapter = new Recycle_Locali_Adapter(Environment.structListLocali, getActivity(), getFragmentManager(), MethodLocation.CreateLocationFromDati(Environment.FiltroPerLocali.getLatitudine(), Environment.FiltroPerLocali.getLongitudine()));
        recyclerView.setAdapter(RecycleAdapter);
        FiltriAttivi.setVisibility(View.GONE);
        edtCity.setText("");
        edtIndirizzo.setText("");
        StartMap();
    }

    /**
     * Rebuilds the list screen from the shared results. It clears isLoading so scrolling can page
     * again, and shows either the list with the map toggle or, when there are no results, only the
     * banner. It then attaches a new adapter and follows with StartMap when the map is visible.
     * Runtime errors from the views are only logged.
     */
    public void PopolaLista(boolean fillCity) {
        isLoading = false;
        try {

            if (checkFiltri()) {
                FiltriAttivi.setVisibility(View.VISIBLE);
            } else {
                FiltriAttivi.setVisibility(View.GONE);
            }

            if (Environment.structListLocali != null) {
                // fillCity copies the filter's city and address back into the fields; it is set by
                // the slider's new search, whose results start again from page 1.
                if (fillCity) {
                    param = 1;
                    edtCity.setText(Environment.FiltroPerLocali.getCitta());
                    edtIndirizzo.setText(Environment.FiltroPerLocali.getIndirizzo());
                }
                if (Environment.structListLocali.isEmpty()) {
                    recyclerView.setVisibility(View.GONE);
                    ChooseShowMap.setVisibility(View.GONE);
                    ImmagineDelivery.setVisibility(View.VISIBLE);
                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                    ImmagineDelivery.setVisibility(View.GONE);
                    ChooseShowMap.setVisibility(View.VISIBLE);
                }
                // A longitude of exactly 0 is read as no searched position, for example after a
                // city search whose geocode failed; the adapter then gets the device fix
                // mlocation, which may still be null.
                if (Environment.FiltroPerLocali.getLongitudine() == 0d) {
                    RecycleAdapter = new Recycle_Locali_Adapter(Environment.structListLocali, getActivity(), getFragmentManager(), mlocation);
                    recyclerView.setAdapter(RecycleAdapter);
                } else {
                    RecycleAdapter = new Recycle_Locali_Adapter(Environment.structListLocali, getActivity(), getFragmentManager(), MethodLocation.CreateLocationFromDati(Environment.FiltroPerLocali.getLatitudine(), Environment.FiltroPerLocali.getLongitudine()));
                    recyclerView.setAdapter(RecycleAdapter);
                }

                if (Rl_mapView.getVisibility() == View.VISIBLE) {
                    StartMap();
                }
            }
        } catch (RuntimeException runtimeException) {
            runtimeException.printStackTrace();
        }
    }

    /**
     * Reverse geocodes a fix to one address, puts its locality and first address line into the
     * fields and the filter, and sends the locality as the City_Actual tag. With showLista true it
     * then searches page 1; with false it hides the spinner and asks the activity to rebuild its
     * right slider. No address only hides the spinner, and an IOException also shows an error
     * popup. Geocoder.getFromLocation is synchronous, so this call blocks the calling thread until
     * the geocoder answers.
     */
    public void SetNameOfCityGPS(Location location, boolean showLista) {
        Geocoder geocoder = new Geocoder(Engine.getContext(), java.util.Locale.getDefault());
        List<Address> list = null;
        try {
            list = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

            if (list != null && list.size() > 0) {
                // The city goes in before the address because an empty city clears the address
                // field through its watcher. The filter is filled from both fields only after the
                // watchers have run, and getLocality may be null, which leaves the city field
                // empty.
                edtCity.setText(list.get(0).getLocality());
                edtIndirizzo.setText(list.get(0).getAddressLine(0));
                Environment.FiltroPerLocali.setIndirizzo(edtIndirizzo.getText().toString());
                Environment.FiltroPerLocali.setCitta(edtCity.getText().toString());
                TagsBundle tagsBundle = new TagsBundle.Builder()
                        .putString("City_Actual", list.get(0).getLocality())
                        .build();
                Pushwoosh.getInstance().setTags(tagsBundle);
                if (showLista) {
                    getListaLocali("1", true);
                } else {
                    ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
                    ((ActivityMain) getActivity()).InitRightSlider();
                }
            } else {
                ((ActivityMain) getActivity()).showSpinner(false);
            }
        } catch (IOException e) {
            e.printStackTrace();
            ((ActivityMain) getActivity()).showSpinner(false);
            Alert.PopUP_Errore(getActivity(), "Impossibile determinare la posizione");
        }

        // The adapter is rebuilt whether or not geocoding worked, using whatever the shared list
        // holds once getListaLocali has returned. It is located at this fix when the filter
        // longitude is 0, otherwise at the filter position.
        if (Environment.structListLocali != null) {
            if (Environment.FiltroPerLocali.getLongitudine() == 0d) {
                RecycleAdapter = new Recycle_Locali_Adapter(Environment.structListLocali, getActivity(), getFragmentManager(), location);
                recyclerView.setAdapter(RecycleAdapter);
            } else {
                RecycleAdapter = new Recycle_Locali_Adapter(Environment.structListLocali, getActivity(), getFragmentManager(), MethodLocation.CreateLocationFromDati(Environment.FiltroPerLocali.getLatitudine(), Environment.FiltroPerLocali.getLongitudine()));
                recyclerView.setAdapter(RecycleAdapter);
            }

            recyclerView.setAdapter(RecycleAdapter);
        }
    }

    /**
     * Forward geocodes free text to the first matching place, with ", Italia, IT" appended, so "A
     * C" is looked up as "A C, Italia, IT". A match sets the city field and the filter's address
     * line, city and coordinates, hides the keyboard and searches page 1. No match or an
     * IOException changes none of these and shows no message; only the adapter rebuild below runs.
     */
    public void SetLocationOfCityGPS(String cityOFGPS) {
        Geocoder gc = new Geocoder(Engine.getContext(), java.util.Locale.ITALIAN);
        List<Address> list = null;
        try {
            list = gc.getFromLocationName(cityOFGPS + ", Italia" + ", IT", 1);
            if (list != null) {
                if (list.size() > 0) {
                    // The city field is set before the filter values: if the locality is empty,
                    // its watcher clears the address field and, through that, the filter address.
                    // Writing the filter afterwards keeps the geocoded address, and the address
                    // field itself is not updated.
                    edtCity.setText(list.get(0).getLocality());
                    Environment.FiltroPerLocali.setIndirizzo(list.get(0).getAddressLine(0));
                    Environment.FiltroPerLocali.setCitta(list.get(0).getLocality());
                    Environment.FiltroPerLocali.setLatitudine(list.get(0).getLatitude());
                    Environment.FiltroPerLocali.setLongitudine(list.get(0).getLongitude());
                    hideKeyboardFrom(Engine.getContext(), view);
                    param = 1;
                    getListaLocali("1", true);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Same rebuild as in SetNameOfCityGPS, but with mlocation as the location when the filter
        // longitude is 0.
        if (Environment.structListLocali != null) {
            if (Environment.FiltroPerLocali.getLongitudine() == 0d) {
                RecycleAdapter = new Recycle_Locali_Adapter(Environment.structListLocali, getActivity(), getFragmentManager(), mlocation);
                recyclerView.setAdapter(RecycleAdapter);
            } else {
                RecycleAdapter = new Recycle_Locali_Adapter(Environment.structListLocali, getActivity(), getFragmentManager(), MethodLocation.CreateLocationFromDati(Environment.FiltroPerLocali.getLatitudine(), Environment.FiltroPerLocali.getLongitudine()));
                recyclerView.setAdapter(RecycleAdapter);
            }
        }
    }


    /**
     * Forwards destroy to the MapView and stops the location updates sent to this fragment; a
     * NullPointerException from either is only logged.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (mMapView != null) {
                mMapView.onDestroy();
            }
            if (locationManager != null) {
                locationManager.removeUpdates(Fragment_Locali.this);
            }
        } catch (NullPointerException ne) {
            ne.printStackTrace();
        }

    }

    /**
     * Pauses the MapView and removes the location updates; the updates requested by StartLocation
     * from onResume end here.
     */
    @Override
    public void onPause() {
        super.onPause();  // Always call the superclass method first
        try {
            if (mMapView != null) {
                mMapView.onPause();
            }
            if (locationManager != null) {
                locationManager.removeUpdates(Fragment_Locali.this);
            }
        } catch (NullPointerException ne) {
            ne.printStackTrace();
        }

    }

    /**
     * Starts a fresh search. It resets the page counter and empties the shared list before the
     * request is sent. The token goes in a Bearer Authorization header, and the query comes from
     * createStringToLocale for the given page; every caller in this class passes "1".
     */
    public void getListaLocali(String numeOfPage, boolean enableSpinner) {
        param = 1;
        Map<String, String> headres = new HashMap<String, String>();
        headres.put("Authorization", "Bearer " + Environment.Token);
        Environment.structListLocali.clear();
        if (enableSpinner) {
            ((ActivityMain) getActivity()).showSpinner(true);
        }
        CallManager.getListaLocali(getActivity(), new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    // The response is a JSON array with one object per venue; optJSONObject yields
                    // null for an element that is not an object, and the Locale constructor
                    // receives it as is.
                    JSONArray jsonArray = new JSONArray(result);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Environment.structListLocali.add(new Locale(jsonArray.optJSONObject(i)));
                    }
                    // An empty result shows a no-results popup but still goes through PopolaLista,
                    // which then shows the banner instead of the list.
                    if (Environment.structListLocali.isEmpty()) {
                        Alert.PopUP_Errore(getActivity(), "La ricerca non ha prodotto nessun risultato");
                    }
                    PopolaLista(false);
                    if (Rl_mapView.getVisibility() == View.VISIBLE) {
                        StartMap();
                    }
                    if (enableSpinner) {
                        // The spinner is hidden on success only while the fragment is still added
                        // to an ActivityMain.
                        if (getActivity() != null && isAdded()) {
                            if (getActivity() instanceof ActivityMain) {
                                ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
                            }
                        }
                    }
                } catch (JSONException jsonException) {
                    // On malformed JSON the list stays as cleared above, so PopolaLista shows the
                    // empty state before the error popup appears.
                    if (enableSpinner) {
                        ((ActivityMain) getActivity()).showSpinner(false);
                    }
                    PopolaLista(false);
                    Alert.PopUP_Errore(getActivity(), "Errore download dati");
                }
            }

            @Override
            public void onError(String result) {
                // PopolaLista is not called on a request error; only the spinner and an error
                // popup react.
                if (enableSpinner) {
                    ((ActivityMain) getActivity()).showSpinner(false);
                }
                Alert.PopUP_Errore(getActivity(), result);
            }
        }, Engine.getContext(), headres, createStringToLocale(numeOfPage));

    }

    /**
     * Appends the next page to the shared list. The caller must first add a null loading row at
     * the end, which this method removes before inserting the new venues. isLoading is not touched
     * here: loadMore clears it right after issuing the call, and the map's load-more label never
     * sets it.
     */
    public void getListaLocaliMore(String numeOfPage, boolean enableSpinner) {
        Map<String, String> headres = new HashMap<String, String>();
        headres.put("Authorization", "Bearer " + Environment.Token);
        if (enableSpinner) {
            ((ActivityMain) getActivity()).getSpinner().setVisibility(View.VISIBLE);
        }
        CallManager.getListaLocali(getActivity(), new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    // In map mode StartMap is called before the new venues are appended to the
                    // list.
                    if (Rl_mapView.getVisibility() == View.VISIBLE) {
                        ((ActivityMain) getActivity()).showSpinner(false);
                        StartMap();
                    }
                    try {
                        // Worked example: 10 venues plus the loading row give size 11. Removing
                        // the last entry leaves 10, so row 10 is reported removed, and a page of
                        // 10 more makes the size 20 with rows 10 to 19 reported inserted. An empty
                        // page inserts nothing. On an empty list remove(-1) throws and is caught
                        // below, and a JSONException leaves the row removed and appends nothing.
                        Environment.structListLocali.remove(Environment.structListLocali.size() - 1);
                        int scrollPosition = Environment.structListLocali.size();
                        RecycleAdapter.notifyItemRemoved(scrollPosition);

                        JSONArray jsonArray = new JSONArray(result);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            Environment.structListLocali.add(new Locale(jsonArray.optJSONObject(i)));
                        }
                        RecycleAdapter.notifyItemRangeInserted(scrollPosition, Environment.structListLocali.size() - scrollPosition);
                    } catch (IndexOutOfBoundsException ioob) {
                        ioob.printStackTrace();
                    }
                } catch (JSONException jsonException) {
                }
            }

            @Override
            public void onError(String result) {
                // On error the trailing entry, the loading row, is removed and reported and an
                // error popup is shown; param keeps the value the caller advanced it to.
                if (enableSpinner) {
                    ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
                }
                Alert.PopUP_Errore(getActivity(), result);

                try {
                    Environment.structListLocali.remove(Environment.structListLocali.size() - 1);
                } catch (ArrayIndexOutOfBoundsException outOfBoundsException) {
                }
                int scrollPosition = Environment.structListLocali.size();

                RecycleAdapter.notifyItemRemoved(scrollPosition);
            }
        }, Engine.getContext(), headres, createStringToLocale(numeOfPage));
    }

    /**
     * Picks the query builder for the active mode. Both builders ask for 10 venues per page and
     * take the page number as a string.
     */
    public String createStringToLocale(String pagina) {
        if (Environment.CadHocIsActive) {
            return createStrinToCadHoc(pagina);
        } else {
            return createStrinToElettronico(pagina);
        }
    }

    /**
     * Builds the electronic-mode query: the field projection, the page and per_page=10, then one
     * parameter per non-empty filter value. Coordinates of exactly 0 count as unset and are left
     * out. The filter getters are compared with equals, so each must return a non-null string
     * here. Payment parameters are added only for electronic accounts, one for each flag that is
     * true.
     */
    public String createStrinToElettronico(String pagina) {
        String elett = Environment.API_Locali + "?fields=uuid,id,name,rating,type,reviews_number," +
                "location(latitude,longitude,address(street_address(street_no,street_name,street_line)," +
                "post_code," +
                "city,province,country_name))" +
                "" +
                "&page=" + pagina + "&per_page=10";
        if (Environment.FiltroPerLocali.getLatitudine() != 0d) {
            elett += "&location.latitude=" + Environment.FiltroPerLocali.getLatitudine();
        }
        if (Environment.FiltroPerLocali.getLongitudine() != 0d) {
            elett += "&location.longitude=" + Environment.FiltroPerLocali.getLongitudine();
        }
        if (!Environment.FiltroPerLocali.getNameLocale().equals("")) {
            // The name is URI-encoded and wrapped in '*' on both sides, so name n becomes
            // search_tags=*n*.
            elett += "&search_tags=*" + Uri.encode(Environment.FiltroPerLocali.getNameLocale()) + "*";
        }
        if (!Environment.FiltroPerLocali.getMenu_according().equals("")) {
            // Multi-value filters are stored separated by dashes. With two or more values each
            // dash becomes '*' and one more '*' is appended, so "x-y" gives according_menu=x*y*. A
            // single value only has its dashes removed, so "x" stays x and "x-" also gives x.
            if (Environment.FiltroPerLocali.getMenu_according().split("-").length > 1) {
                elett += "&according_menu=" + Environment.FiltroPerLocali.getMenu_according().replace("-", "*") + "*";
            } else {
                elett += "&according_menu=" + Environment.FiltroPerLocali.getMenu_according().replace("-", "");
            }
        }
        // Categories and types always use the '*' form, so "x-y" becomes x*y*.
        if (!Environment.FiltroPerLocali.getCategories().equals("")) {
            elett += "&categories=" + Environment.FiltroPerLocali.getCategories().replace("-", "*") + "*";
        }
        if (!Environment.FiltroPerLocali.getTipologie().equals("")) {
            elett += "&type=" + Environment.FiltroPerLocali.getTipologie().replace("-", "*") + "*";
        }
        // Services and delivery options each expand to one name=ENABLED parameter per value
        // through getFiltriServizi.
        if (!Environment.FiltroPerLocali.getFiltro_servizi().equals("")) {
            elett += getFiltriServizi(Environment.FiltroPerLocali.getFiltro_servizi());
        }
        if (!Environment.FiltroPerLocali.getFiltro_consegna().equals("")) {
            elett += getFiltriServizi(Environment.FiltroPerLocali.getFiltro_consegna());
        }
        if (MethodAccount.AccountIsElettronico()) {
            if (Environment.FiltroPerLocali.isAppPayment()) {
                elett += "&payment_mode.app=ENABLED";
            }
            if (Environment.FiltroPerLocali.isCardPayment()) {
                elett += "&payment_mode.card=ENABLED";
            }
            if (Environment.FiltroPerLocali.isQrcodePayment()) {
                elett += "&payment_mode.qrcode=ENABLED";
            }
        }

        return elett;
    }

    /**
     * CadHoc-mode query: another endpoint and field list, including accept_ch and accept_ech, with
     * the same page size and the same coordinate and name handling. The services filter is sent as
     * categories in the '*' form, while the menu, type, category and delivery filters and the
     * payment flags are not used. The acceptance parameters come from this fragment's toggle
     * flags, not from the filter, so they follow the buttons on screen.
     */
    public String createStrinToCadHoc(String pagina) {
        String cadHoc = Environment.API_LocaliCadHoc + "?fields=uuid,id,name,type," +
                "location(latitude,longitude,address(street_address(street_no,street_name,street_line)," +
                "post_code," +
                "city,province,country_name)),accept_ch,accept_ech" +
                "&page=" + pagina + "&per_page=10";
        if (Environment.FiltroPerLocali.getLatitudine() != 0d) {
            cadHoc += "&location.latitude=" + Environment.FiltroPerLocali.getLatitudine();
        }
        if (Environment.FiltroPerLocali.getLongitudine() != 0d) {
            cadHoc += "&location.longitude=" + Environment.FiltroPerLocali.getLongitudine();
        }
        if (!Environment.FiltroPerLocali.getNameLocale().equals("")) {
            cadHoc += "&search_tags=*" + Uri.encode(Environment.FiltroPerLocali.getNameLocale()) + "*";
        }
        if (!Environment.FiltroPerLocali.getFiltro_servizi().equals("")) {
            cadHoc += "&categories=" + Environment.FiltroPerLocali.getFiltro_servizi().replace("-", "*") + "*";
        }
        if (CadHocDigitaleClicked) {
            cadHoc += "&accept_ech=1";
        }
        if (CadHocCartaceoClicked) {
            cadHoc += "&accept_ch=1";
        }

        return cadHoc;
    }

    /**
     * Expands a dash-separated list into query parameters and skips empty segments. "a--b" splits
     * into a, an empty string and b, giving &a=ENABLED&b=ENABLED. A leading dash yields an empty
     * first segment that is skipped, String.split already drops trailing empty ones, and an input
     * without a dash gives one parameter.
     */
    public String getFiltriServizi(String filtroServizi) {
        String returnable = "";
        String[] splitdati = filtroServizi.split("-");
        for (int i = 0; i < splitdati.length; i++) {
            if (!splitdati[i].equals("")) {
                returnable += "&" + splitdati[i] + "=ENABLED";
            }
        }
        return returnable;
    }


    /**
     * Provider callbacks required by LocationListener. Provider state is only checked when
     * StartLocation or onResume runs.
     */
    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Hides the soft keyboard through the window token of the given view, so the view has to be
     * attached to a window for this to take effect.
     */
    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    ////////////////////////////////SCROLL RECICLEVIEW//////////////////////////////////

    private void initScrollListener() {
        // Loads more results when the last row becomes fully visible. isLoading is set after
        // loadMore returns, so it ends up true even when loadMore declined to load. It then stays
        // true until PopolaLista runs, while a load that did start is cleared by loadMore's
        // delayed task.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                if (!isLoading) {
                    // The layout manager can be null before one is set, and the non-empty check
                    // keeps loadMore from reading index -1. With 10 rows the trigger fires when
                    // position 9 is fully visible.
                    if (linearLayoutManager != null && !Environment.structListLocali.isEmpty() && linearLayoutManager.findLastCompletelyVisibleItemPosition() == Environment.structListLocali.size() - 1) {
                        //bottom of list!
                        loadMore();
                        isLoading = true;
                    }
                }
            }
        });
    }

    /**
     * Adds the loading row and schedules the next page. Nothing happens while the last entry is
     * already null, meaning a loading row is still pending. With 5 or fewer results it only clears
     * isLoading, so short result lists never load a next page. The list must be non-empty, which
     * the scroll listener checks.
     */
    private void loadMore() {
        if (Environment.structListLocali.get(Environment.structListLocali.size() - 1) != null) {

            if (Environment.structListLocali.size() > 5) {
                // null entry acts as the loading row
                Environment.structListLocali.add(null);
                RecycleAdapter.notifyItemInserted(Environment.structListLocali.size() - 1);

                // The Handler binds to the thread running the scroll callback, the main thread, so
                // the delayed task runs there as well; after 1000 ms it advances param and
                // requests that page.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        param = param + 1;
                        getListaLocaliMore(param + "", false);
                        // isLoading is cleared as soon as the request is issued, not when it
                        // completes; meanwhile the null loading row at the end is what keeps
                        // loadMore from adding a second request.
                        isLoading = false;
                    }
                }, 1000);
            } else {
                isLoading = false;
            }
        }
    }

    /**
     * First step of opening a venue from the map. It fetches the venue by UUID from
     * API_Review_Locale; if the first array element is an object, it builds a Locale from it and
     * continues in getAccordimenu with the spinner still shown. An empty array only hides the
     * spinner. A non-object element, malformed JSON or a request error hides it and shows an error
     * popup.
     */
    public void getDetailsLocale(Locale locale) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", "Bearer " + Environment.Token);

        ((ActivityMain) getActivity()).getSpinner().setVisibility(View.VISIBLE);

        CallManager.getTypeLocali(getActivity(), new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    if (jsonArray.length() > 0) {
                        JSONObject object = jsonArray.optJSONObject(0);
                        if (object != null) {
                            Locale locale = new Locale(object);
                            getAccordimenu(locale);
                        } else {
                            ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
                            Alert.PopUP_Errore(getActivity(), "Errore download dati");
                        }
                    } else {
                        ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
                    }
                } catch (JSONException jsonException) {
                    ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
                    Alert.PopUP_Errore(getActivity(), "Errore download dati");
                }
            }

            @Override
            public void onError(String result) {
                ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
                Alert.PopUP_Errore(getActivity(), result);
            }
        }, Engine.getContext(), headers, Environment.API_Review_Locale + "/" + locale.getUUID());

    }

    /**
     * Second step: fetches the venue's according_menu resource and opens Fragment_DettaglioLocale
     * in frameContent, with the venue under "locale" and the raw response under "according". The
     * transaction is added to the back stack so back returns here. The response is parsed only to
     * check that it is a JSON array; if it is not, nothing opens. A request error still opens the
     * detail, with "[]" as the menu data.
     */
    public void getAccordimenu(Locale mlocale) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", "Bearer " + Environment.Token);
        ((ActivityMain) getActivity()).getSpinner().setVisibility(View.VISIBLE);
        CallManager.getTypeLocali(getActivity(), new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
                    Fragment newFragment = new Fragment_DettaglioLocale();
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("locale", mlocale);
                    bundle.putString("according", result);
                    newFragment.setArguments(bundle);
                    transaction.replace(R.id.frameContent, newFragment);
                    transaction.addToBackStack(null);
                    // commit throws IllegalStateException once the activity has saved its state;
                    // the navigation is then dropped without a message.
                    try {
                        transaction.commit();
                    } catch (IllegalStateException e) {
                    }
                } catch (JSONException jsonException) {
                    ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(String result) {
                ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
                Fragment newFragment = new Fragment_DettaglioLocale();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                Bundle bundle = new Bundle();
                bundle.putSerializable("locale", mlocale);
                bundle.putString("according", "[]");
                newFragment.setArguments(bundle);
                transaction.replace(R.id.frameContent, newFragment);
                transaction.addToBackStack(null);
                try {
                    transaction.commit();
                } catch (IllegalStateException e) {
                }
            }
        }, Engine.getContext(), headers, Environment.API_Review_Locale + "/" + mlocale.getUUID()
                + "/according_menu");
    }

    /**
     * True when any of the six text filters is non-empty: menu, type, category, name, services or
     * delivery. Payment and CadHoc toggles, city, address and coordinates never count. The result
     * drives the FiltriAttivi indicator.
     */
    public boolean checkFiltri() {
        boolean returnable = false;
        if (!Environment.FiltroPerLocali.getMenu_according().equals("")) {
            return true;
        }
        if (!Environment.FiltroPerLocali.getTipologie().equals("")) {
            return true;
        }
        if (!Environment.FiltroPerLocali.getCategories().equals("")) {
            return true;
        }
        if (!Environment.FiltroPerLocali.getNameLocale().equals("")) {
            return true;
        }
        if (!Environment.FiltroPerLocali.getFiltro_servizi().equals("")) {
            return true;
        }
        if (!Environment.FiltroPerLocali.getFiltro_consegna().equals("")) {
            return true;
        }
        return returnable;
    }

    @Override
    public void onGlobalLayout() {
    }


    /**
     * Restarts location updates through StartLocation when the GPS or the network provider is on,
     * which with a stored fix reruns the search right away. With both providers off nothing
     * happens here, so no settings popup appears on resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (gps_enabled || network_enabled) {
            StartLocation();
        }
    }

    /**
     * Deferred setup started from onCreateView. onPostExecute forwards onCreate and onResume to
     * the MapView and refills the list from the shared results through PopolaLista. It attaches
     * the scroll listener and builds the markers as StartMap does, except that the info-window tap
     * here opens details in either mode.
     */
    class StartAllAsynck extends AsyncTask<Void, Void, Void> {


        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {


            // MapView needs its host's lifecycle forwarded to it: onCreate and onResume here,
            // onPause and onDestroy in the fragment's own callbacks.
            mMapView.onCreate(savedInstanceState);

            if (Environment.structListLocali != null) {
                // Restores the previous results when the view is created again, for example after
                // coming back from the detail screen. fillCity is false, so the fields keep what
                // onCreateView restored.
                PopolaLista(false);
            }

            initScrollListener();
            try {
                MapsInitializer.initialize(getActivity().getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
            mMapView.onResume(); // needed to get the map to display immediately

            mMapView.getMapAsync(googleMap -> {
                Fragment_Locali.this.googleMap = googleMap;
                // Same marker rebuild as StartMap: the map is cleared, then gets one pin per venue
                // with a location, and each snippet holds the venue's list index.
                googleMap.clear();

                //////////////AUTORIZZAZIONI
                if (ActivityCompat.checkSelfPermission(Engine.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(Engine.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    googleMap.setMyLocationEnabled(true);
                }

                ArrayList<Marker> MarkerPoint = new ArrayList<>();
                if (Environment.structListLocali != null && !Environment.structListLocali.isEmpty()) {

                    for (Marker m : MarkerPoint) {
                        m.remove();
                    }
                    Markers.clear();
                    for (int i = 0; i < Environment.structListLocali.size(); i++) {
                        Locale locale = Environment.structListLocali.get(i);
                        Marker m = null;
                        MarkerOptions options = new MarkerOptions();
                        if (locale != null) {
                            if (locale.getLocation() != null) {
                                if (locale.getLocation().getLongitude() != null) {
                                    if (locale.getLocation().getLatitude() != null) {
                                        options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.pin))
                                                .position(new LatLng(Double.parseDouble(locale.getLocation().getLatitude()), Double.parseDouble(locale.getLocation().getLongitude())))
                                                .title(locale.getName())
                                                .snippet(locale.getLocation().getAddress().getStreetAddress().getStreetName() + "|" + i);

                                        m = googleMap.addMarker(options);
                                    } else {
                                        options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.pin))
                                                .position(new LatLng(0d, 0d))
                                                .title(locale.getName())
                                                .snippet(locale.getLocation().getAddress().getStreetAddress().getStreetName() + "|" + i);

                                        m = googleMap.addMarker(options);
                                    }
                                } else {

                                    options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.pin))
                                            .position(new LatLng(0d, 0d))
                                            .title(locale.getName())
                                            .snippet(locale.getLocation().getAddress().getStreetAddress().getStreetName() + "|" + i);

                                    m = googleMap.addMarker(options);
                                }
                                Markers.add(options);
                                MarkerPoint.add(m);
                            }
                        }
                    }
                    googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                        @Override
                        public void onInfoWindowClick(com.google.android.gms.maps.model.Marker marker) {
                            // The number after '|' is the venue's list position at the time the
                            // markers were built; there is no CadHoc check here, unlike StartMap.
                            Locale locale = Environment.structListLocali.get(Integer.valueOf(marker.getSnippet().split("\\|")[1]));
                            getDetailsLocale(locale);
                        }
                    });
                    googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {
                            return false;
                        }
                    });

                    // The bounds build and the camera move are guarded together.
                    try {
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        for (MarkerOptions m : Markers) {
                            builder.include(m.getPosition());
                        }

                        // With no markers included, build throws and the catch below logs it, so
                        // the camera stays where it was.
                        LatLngBounds bounds = builder.build();

                        cu = CameraUpdateFactory.newLatLngBounds(bounds, 10);
                        googleMap.animateCamera(cu);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            if (mlocation != null && Environment.structListLocali == null) {
                Environment.FiltroPerLocali.setLongitudine(mlocation.getLongitude());
                Environment.FiltroPerLocali.setLatitudine(mlocation.getLatitude());
                SetNameOfCityGPS(mlocation, true);
            }
        }
    }
}
