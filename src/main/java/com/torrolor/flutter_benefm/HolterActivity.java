package com.torrolor.flutter_benefm;

import android.app.Activity;

/**
 * SKELETON
 */
public class HolterActivity extends Activity {
}
