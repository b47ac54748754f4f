// Stand-in for the ZXing Barcode Scanner activity com.google.zxing.client.android.CaptureActivity (not the real
// app). No camera: it finishes at once. When its intent carries the extra "SCAN_RESULT" (which a test supplies)
// the result is RESULT_OK with that text in "SCAN_RESULT" (and "SCAN_RESULT_FORMAT", QR_CODE unless the intent
// gives one); otherwise RESULT_CANCELED. Started for a result by GenericViews/CodescanViewController.
// Must be declared in the app manifest.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        String text = request == null ? null : request.getStringExtra("SCAN_RESULT");
        if (text != null) {
            String format = request.getStringExtra("SCAN_RESULT_FORMAT");
            Intent result = new Intent("com.google.zxing.client.android.SCAN");
            result.putExtra("SCAN_RESULT", text);
            result.putExtra("SCAN_RESULT_FORMAT", format != null ? format : "QR_CODE");
            setResult(RESULT_OK, result);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
