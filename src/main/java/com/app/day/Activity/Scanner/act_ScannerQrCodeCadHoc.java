/*
 * Runs a barcode scanning screen with the ZXing embedded CaptureManager, bound to the
 * DecoratedBarcodeView in the layout and set up from the launching intent. A text view opens a
 * popup where the user can type the serial number instead. Each lifecycle callback calls the
 * superclass first and then forwards to the capture manager, so the camera starts, pauses and is
 * released along with the activity.
 */
package com.app.day.Activity.Scanner;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.app.day.Engine.Alert;
import com.app.day.R;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public class act_ScannerQrCodeCadHoc extends AppCompatActivity {

    private CaptureManager capture;
    private DecoratedBarcodeView barcodeScannerView;
    TextView Manuale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_cadhoc_qrcode);

        //Dichiaro le variabili
        barcodeScannerView = findViewById(R.id.zxing_barcode_scanner);
        Manuale = findViewById(R.id.textView91);

        //Dichiaro il capture manager
        capture = new CaptureManager(this, barcodeScannerView);
        // Scan options come from the launching intent, and any state kept by onSaveInstanceState
        // is restored, before decoding starts.
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        capture.decode();

        Manuale.setOnClickListener(v -> {
            Alert.PopUpInsertQrCode(act_ScannerQrCodeCadHoc.this, "Inserisci il N° Serie");
        });
    }

    //Eventi della View nel ciclo di vita
    @Override
    protected void onResume() {
        super.onResume();
        capture.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        capture.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        capture.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        capture.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key presses go to the scanner view first; the activity handles them only when the view
        // returns false.
        return barcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }
}
