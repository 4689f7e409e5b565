package com.ixmenia;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The QR scanner's capture activity, declared in the manifest to turn with the device.
 */
public class AnyOrientationCaptureActivity extends CaptureActivity {
}
