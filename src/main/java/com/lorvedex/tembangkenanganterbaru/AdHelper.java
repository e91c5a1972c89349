/*
 * Both methods have empty bodies: loadContentAd leaves the given layout untouched and
 * onActivityRestart does nothing, whatever screen calls them.
 */
package com.lorvedex.tembangkenanganterbaru;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: it shows no ad and leaves the ad layout
 * empty.
 */
public class AdHelper {

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    public static void onActivityRestart() {
    }
}
