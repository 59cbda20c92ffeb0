/*
 * Sets the screen orientation to portrait right after the base class finishes creating the
 * activity.
 */
package io.talvitia.wallet

import android.os.Bundle
import com.journeyapps.barcodescanner.CaptureActivity

/**
 * ZXing scanner activity locked to portrait orientation.
 */
class QrScanActivity : CaptureActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs after super.onCreate, so the scanner setup in the base class completes first.
        requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
}
