package com.torrolor.flutter_benefm.wifi;

import android.app.Activity;

/**
 * SKELETON
 */
public class WifiTipActivity extends Activity {
}
