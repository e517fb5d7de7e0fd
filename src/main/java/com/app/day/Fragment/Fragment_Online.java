/*
 * Lists online partner promotions from the shared Environment.structListPartner and lets the user
 * narrow them by province, either by typing in the search field or by tapping the location icon to
 * fill that field from the device position. The fragment keeps its own copy of the list,
 * ArrayOnLineFiltered, which the adapter displays; applicaFiltro rebuilds that copy in place and
 * notifies the adapter. Location fixes arrive through the LocationListener callbacks, the first
 * one is reverse-geocoded to a locality that becomes the search text, and the listener is
 * unregistered in onPause and onDestroy.
 */
package com.app.day.Fragment;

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
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.day.Activity.ActivityMain;
import com.app.day.Activity.BaseActivity;
import com.app.day.Adapter.Recycle_Promo_New_Adapter;
import com.app.day.Beans.PromoBean;
import com.app.day.Engine.Alert;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.R;
import com.pushwoosh.tags.TagsBundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class Fragment_Online extends Fragment implements LocationListener {


    View view;
    ImageView ImageLocalizatiion;
    TextView ConvertiBuoni;
    EditText edtRicercaPerprovincia;
    RecyclerView recyclerView;
    RecyclerView.LayoutManager layoutManager;
    RecyclerView.Adapter RecycleAdapter;
    /**
     * The adapter is given this exact list object, so filtering must change it in place rather
     * than assign a new list, or the adapter would keep showing the old one.
     */
    ArrayList<PromoBean> ArrayOnLineFiltered = new ArrayList<PromoBean>();


    /* Geolocalizzazione*/
    LocationManager locationManager;
    /**
     * Last fix received; kept on the instance so a later StartLocation can geocode it at once.
     */
    public Location mlocation;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = Engine.getLayoutInflater().inflate(R.layout.layout_fragment_promo, container, false);
        edtRicercaPerprovincia = view.findViewById(R.id.search_pr);
        ImageLocalizatiion = view.findViewById(R.id.imageView30);
        ConvertiBuoni = view.findViewById(R.id.textView97C);
        ConvertiBuoni.setOnClickListener(v -> Engine.startFragment(getActivity(), new FragmentIntermediate(), null));
        ((ActivityMain) getActivity()).getNavigation().getMenu().getItem(3).setChecked(true);

        ((ActivityMain) getActivity()).ShowActionBarWithText("Online");
        ((ActivityMain) getActivity()).getNavigation().setVisibility(View.GONE);
        ((ActivityMain) getActivity()).StartFirebaseLog(Environment.Fire_SClass_Online, Environment.Fire_SName_Online);

        // Reports the opening of this tab as a Pushwoosh event tagged with "esito" =
        // "open_Android".
        TagsBundle pW_Mex = new TagsBundle.Builder()
                .putString("esito", "open_Android")
                .build();
        Engine.PW_setEvent(Environment.PW_Event_CH_OpenTabOnline_BPE, pW_Mex);

        recyclerView = view.findViewById(R.id.rl_recicle);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);


        /* Inizio geoloaclizzazione */


        ImageLocalizatiion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                StartLocation();
            }
        });


        edtRicercaPerprovincia.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                edtRicercaPerprovincia.clearFocus();
                // The null check also guarantees RecycleAdapter exists, since both are set up
                // together below.
                if (Environment.structListPartner != null) {
                    applicaFiltro();
                }
                return false;
            }
        });

        /* Se la lista dei partner e disponibile creo l'adapter */
        if (Environment.structListPartner != null) {
            // Copied so that filtering never removes entries from the shared partner list.
            ArrayOnLineFiltered = new ArrayList<PromoBean>(Environment.structListPartner);
            RecycleAdapter = new Recycle_Promo_New_Adapter(ArrayOnLineFiltered, getActivity(), getFragmentManager(), false);
            recyclerView.setAdapter(RecycleAdapter);
        }

        return view;
    }


    /**
     * Keeps each partner whose province contains the search text, compared case-insensitively with
     * Locale.ROOT, plus every partner with an empty province. An empty search text is contained in
     * every string, so it restores the full list without sorting. Example: text "mi" over
     * provinces "Milano", "" and "Roma" keeps "Milano" and ""; the descending sort then puts
     * "Milano" before "". Callers must ensure the adapter exists.
     */
    public void applicaFiltro() {
        ArrayOnLineFiltered.clear();
        for (PromoBean mpromo : Environment.structListPartner) {
            if (mpromo.getProvincia().toLowerCase(Locale.ROOT).contains(edtRicercaPerprovincia.getText().toString().toLowerCase(Locale.ROOT)) ||
                    mpromo.getProvincia().isEmpty()
            ) {
                ArrayOnLineFiltered.add(mpromo);
            }
        }
        if (!edtRicercaPerprovincia.getText().toString().isEmpty()) {
            Comparator<PromoBean> comparator = (left, right) -> right.getProvincia().compareTo(left.getProvincia());
            // List.sort exists only from API 24; on older devices the filtered list keeps the
            // partner list's order.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ArrayOnLineFiltered.sort(comparator);
            }
        }
        RecycleAdapter.notifyDataSetChanged();
    }


    /**
     * Both fine and coarse permissions must already be granted; this method does not request them
     * but offers the app settings page instead.
     */
    public void StartLocation() {
        if (ContextCompat.checkSelfPermission(Engine.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(Engine.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            ((ActivityMain) getActivity()).getSpinner().setVisibility(View.VISIBLE);
            locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            // Registers this fragment with both the GPS and network providers, for updates at most
            // every 2000 ms and 10 m of movement, so whichever provider answers delivers the fix
            // to onLocationChanged.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 10, this);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 10, this);
            // With a fix from an earlier tap the city is filled in at once; otherwise the spinner
            // stays visible until the first callback geocodes.
            if (mlocation != null) {
                SetNameOfCityGPS(mlocation);
            }
        } else {
            Alert.PopUpCallBack(getActivity(),
                    "Geolocalizzazione disabilitata. Si desidera attivarla?", "Attiva", "Annulla", new BaseActivity.VolleyCallback() {
                        @Override
                        public void onSuccess(String result) {
                            // Opens this app's details page in system settings, where the user can
                            // grant the location permission.
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        }

                        @Override
                        public void onError(String error) {

                        }
                    });
        }
    }


    /**
     * Reverse-geocodes at most one address for the fix, puts its locality into the search field
     * and refilters. The spinner shown by StartLocation is hidden whether or not an address is
     * found, and also when the Geocoder throws IOException, for example when the lookup service
     * cannot be reached.
     */
    public void SetNameOfCityGPS(Location location) {

        Geocoder geocoder = new Geocoder(Engine.getContext(), Locale.getDefault());
        List<Address> addresses;
        try {
            addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && addresses.size() > 0) {
                Address obj = addresses.get(0);
                edtRicercaPerprovincia.setText(obj.getLocality());
                applicaFiltro();

            }
            ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
        } catch (IOException e) {
            e.printStackTrace();
            ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only the first fix triggers geocoding; later fixes just replace mlocation and are used
        // on the next tap of the location icon, so the search text does not change while the user
        // moves.
        if (location == null)
            return;
        if (mlocation == null) {
            mlocation = location;
            /* La prima volta mi faccio dare la posizione */
            SetNameOfCityGPS(mlocation);

        } else {
            mlocation = location;
        }

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (locationManager != null) {
                // One removeUpdates call cancels every request made with this listener on both
                // providers.
                locationManager.removeUpdates(this);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops location callbacks while the screen is not in the foreground; the next tap on the
        // location icon registers them again.
        try {
            if (locationManager != null) {
                locationManager.removeUpdates(this);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }


}
