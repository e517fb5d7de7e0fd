/*
 * Offers two ways to load a voucher. The start label opens a ZXing QR scan with
 * act_ScannerQrCodeCadHoc as the capture screen, asking for camera permission first when it is
 * missing. The Manuale label opens a popup for typing the serial number. The static flagRestart
 * lets the next onStart remove this screen from the back stack.
 */
package com.app.day.Fragment.Cadhoc;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.app.day.Activity.ActivityMain;
import com.app.day.Activity.Scanner.act_ScannerQrCodeCadHoc;
import com.app.day.Engine.Alert;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.R;
import com.google.zxing.integration.android.IntentIntegrator;

public class Fragment_CadHoc_BuoniInCredito extends Fragment {
    View view;
    TextView Manuale;
    TextView start;
    public Fragment_CadHoc_BuoniInCredito() {
        // Required empty public constructor
    }
    /**
     * Static, so every instance shares it; true means the screen stays when it starts.
     */
    public static boolean flagRestart=true;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = Engine.getLayoutInflater().inflate(R.layout.layout_pre_converti_buoni_in_credito, container, false);
        ((ActivityMain)getActivity()).ShowActionBarWithText(getActivity().getString(R.string.title_paga_cloud));
        ((ActivityMain)getActivity()).getmFirebaseAnalytics().setCurrentScreen(this.getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());
        ((ActivityMain)getActivity()).StartFirebaseLog(Environment.Fire_SClass_CH_Homepage, Environment.Fire_SName_CH_Carica_Buoni);
        start=view.findViewById(R.id.textView49);
        Manuale=view.findViewById(R.id.textView92);
        start.setOnClickListener(v->{
            // Stored on ActivityMain before either branch, so the value is already set whether the
            // scan starts now or after the permission prompt.
            ActivityMain.setRequestCode(111);
            if(ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.CAMERA)== PackageManager.PERMISSION_GRANTED){
                new IntentIntegrator(getActivity()).setCaptureActivity(act_ScannerQrCodeCadHoc.class).initiateScan();
            }else{
                // Without camera permission this click only shows the prompt, with request code 2;
                // the scan does not start here.
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.CAMERA},2);
            }
        });
        Manuale.setOnClickListener(v->{
            // The popup title asks for the serial number ("N° Serie").
            Alert.PopUpInsertQrCode(getActivity(),"Inserisci il N° Serie");
        });
        return view;
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onStart() {
        super.onStart();
        // When flagRestart is false, the next onStart resets it to true and pops the back stack,
        // so the screen closes once and later starts behave normally.
        if(flagRestart==false){
            flagRestart=true;
           getActivity().getSupportFragmentManager().popBackStack();
        }
    }
}
