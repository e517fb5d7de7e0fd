package com.app.day.Activity.Scanner;

import com.app.day.R;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * Capture screen for the shop QR code to pay (ActivityMain.REQUEST_CODE 789). The library's CaptureActivity
 * runs the scan and hands the contents back through IntentIntegrator to ActivityMain.onActivityResult.
 */
public class act_ScannerQrCode extends CaptureActivity {

    @Override
    protected DecoratedBarcodeView initializeContent() {
        setContentView(R.layout.layout_qrcode);
        return findViewById(R.id.zxing_barcode_scanner);
    }
}
