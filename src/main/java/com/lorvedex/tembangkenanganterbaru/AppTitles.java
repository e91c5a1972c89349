/*
 * Reads the application's label resource id and turns a string resource id into its text through
 * the given context.
 */
package com.lorvedex.tembangkenanganterbaru;

import android.content.Context;

/**
 * The app's title, named in shares when no track text is known.
 */
public class AppTitles {

    public static int getTitleId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getTitle(Context context, int titleId) {
        return context.getString(titleId);
    }
}
