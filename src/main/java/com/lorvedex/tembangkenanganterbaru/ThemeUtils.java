/*
 * Reads values from a context's theme with one-attribute styled-attribute lookups. It derives the
 * player controls' tints from a context wrapped in the toolbar style: the active tint is the
 * primary text colour, and the inactive tint is that colour blended with colorPrimary.
 */
package com.lorvedex.tembangkenanganterbaru;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;
import android.view.ContextThemeWrapper;

/**
 * Colours of the toolbar theme, for the player controls.
 */
public class ThemeUtils {

    /** The resource id the theme gives attr, 0 when unset. */
    public static int resolveResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        int resId = values.getResourceId(0, 0);
        // Recycling hands the TypedArray back to the system, so it must come after the value has
        // been read.
        values.recycle();
        return resId;
    }

    /** The colour the theme gives attr, 0 when unset. */
    public static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    public static Context createThemedContext(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    /** The toolbar's text colour, the active tint. */
    public static int getToolbarTextColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The active tint dimmed halfway towards the toolbar's colour. */
    public static int getToolbarInactiveColor(Context themed, int active) {
        // At ratio 0.5 each channel is the truncated mean: a primary of 0xFF000000 and an active
        // tint of 0xFFFFFFFF give 0xFF7F7F7F.
        return ColorUtils.blendARGB(resolveColor(themed, R.attr.colorPrimary), active, 0.5f);
    }
}
