package com.app.day.Activity.Scanner;

import com.app.day.R;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * Capture screen for the paper vouchers to convert (ActivityMain.REQUEST_CODE 456). The library's CaptureActivity
 * runs the scan and hands the contents back through IntentIntegrator to ActivityMain.onActivityResult.
 */
public class act_ScannerOnline extends CaptureActivity {

    @Override
    protected DecoratedBarcodeView initializeContent() {
        setContentView(R.layout.content_scanner);
        return findViewById(R.id.zxing_barcode_scanner);
    }
}
