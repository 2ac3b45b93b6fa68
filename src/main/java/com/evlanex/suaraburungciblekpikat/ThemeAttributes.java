package com.evlanex.suaraburungciblekpikat;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and theme references from the current theme.
 */
public final class ThemeAttributes {
    private ThemeAttributes() {
    }

    /**
     * The resource an attribute points at, such as the theme in R.attr.toolbar_theme; 0 if none.
     */
    public static int getResourceId(Context context, int attrResId) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attrResId, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The colour of text on the themed surface, such as a title on the action bar.
     */
    public static int getPrimaryColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * The primary colour halfway to the themed background, for controls that are switched off.
     */
    public static int getSecondaryColor(Context themed, int primaryColor) {
        int background = getColor(themed, R.attr.colorPrimary);
        int blended = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int channel = (((primaryColor >>> shift) & 0xff) + ((background >>> shift) & 0xff)) / 2;
            blended |= channel << shift;
        }
        return blended;
    }

    /**
     * The colour an attribute gives, whether a colour value or a colour resource; 0 if none.
     */
    public static int getColor(Context context, int attrResId) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attrResId, value, true)) {
            return 0;
        }
        if ((value.type >= TypedValue.TYPE_FIRST_COLOR_INT) && (value.type <= TypedValue.TYPE_LAST_COLOR_INT)) {
            return value.data;
        }
        return ContextCompat.getColor(context, value.resourceId);
    }
}
