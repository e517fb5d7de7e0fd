/*
 * Shows one venue on a Google map. onCreateView reads the Locale argument and finds the MapView,
 * and the first onResume afterwards runs StartAllAsynck, whose onPostExecute on the main thread
 * takes the MapView through onCreate, initialization and onResume before requesting the map. The
 * mapStarted flag, reset with each new view, separates that setup from later resumes, while
 * onPause and onDestroy forward to the MapView.
 */
package com.app.day.Fragment.Locali;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.app.day.Activity.ActivityMain;
import com.app.day.Beans.LocaleBean.Locale;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.R;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public class Fragment_MappaSingoloLocale extends Fragment {

    View view;
    /**
     * Kept from onCreateView so the deferred MapView.onCreate can receive it.
     */
    Bundle savedInstanceState;
    GoogleMap googleMap;
    MapView mMapView;
    CameraUpdate cu;

    int param=1;
    boolean mapStarted=false;
    ArrayList<MarkerOptions> Markers=new ArrayList<>();

    Locale locale;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = Engine.getLayoutInflater().inflate(R.layout.layout_fragment_locali_details_mappa, container, false);
        ((ActivityMain) getActivity()).getNavigation().getMenu().getItem(1).setChecked(true);
        this.savedInstanceState=savedInstanceState;
        locale = (Locale)getArguments().getSerializable("locale");
        ((ActivityMain) getActivity()).ShowActionBarWithText(locale.getName());
        ((ActivityMain) getActivity()).StartFirebaseLog(Environment.Fire_SClass_Mappa, Environment.Fire_SName_Locale_Dettaglio_posizione);
        mMapView = (MapView) view.findViewById(R.id.mapView);
        // Reset here so a view recreated from the back stack sets its MapView up again on the next
        // resume.
        mapStarted=false;
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume sets up the map; later resumes only forward onResume to the MapView.
        if(mapStarted) {
            mMapView.onResume();
        } else {
            mapStarted=true;
            new StartAllAsynck().execute();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mMapView!=null)
            mMapView.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mMapView!=null)
            mMapView.onPause();
    }

    /**
     * The background step does no work; the task only serves to run onPostExecute on the main
     * thread after onResume has returned.
     */
    class StartAllAsynck extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... nothing) {
            return null;
        }
        @Override
        protected void onPostExecute(Void nothing) {

            // MapView needs onCreate before onResume and getMapAsync; the saved state from
            // onCreateView is passed through.
            mMapView.onCreate(savedInstanceState);


            try {
                MapsInitializer.initialize(getActivity().getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
            }

            mMapView.onResume();

            mMapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap mMap) {
                    googleMap = mMap;
                    // Clearing first removes any earlier marker before the single pin is added.
                    googleMap.clear();
                    new ArrayList<>();
                    MarkerOptions markerOptions = new MarkerOptions();

                    // Latitude and longitude are stored as strings and parsed here; both the
                    // marker and the camera move are skipped unless the location and both
                    // coordinates are present, and the camera centres on the pin at zoom 15.
                    if(locale.getLocation()!= null && locale.getLocation().getLongitude()!= null && locale.getLocation().getLatitude()!= null){
                        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.pin))
                                .position(new LatLng(Double.parseDouble(locale.getLocation().getLatitude()), Double.parseDouble(locale.getLocation().getLongitude())))
                                .title(locale.getName())
                                .snippet(locale.getLocation().getAddress().getStreetAddress().getStreetName());
                        googleMap.addMarker(markerOptions);
                    }

                    if(locale.getLocation()!= null && locale.getLocation().getLongitude()!= null && locale.getLocation().getLatitude()!= null)
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(locale.getLocation().getLatitude()), Double.parseDouble(locale.getLocation().getLongitude())), 15));
                }
            });

        }
    }


}
