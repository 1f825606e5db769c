package net.mivorio.dev715649.app1008533;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and resources taken from the current theme or from a theme such as toolbar_theme.
 */
final class ThemeAttrs {

    /** The resource a theme attribute refers to, 0 when the theme does not set it. */
    static int getAttrResourceId(Context context, int attr) {
        final TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    /** The toolbar colour (colorPrimary) of the given theme. */
    static int getThemeColor(Context context, int themeResId) {
        return resolveColor(new ContextThemeWrapper(context, themeResId), R.attr.colorPrimary);
    }

    /** Black or white, whichever reads better on the given colour. */
    static int getContrastColor(int color) {
        return ColorUtils.calculateLuminance(color) > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** The active colour dimmed halfway toward the toolbar colour. */
    static int getInactiveColor(int toolbarColor, int activeColor) {
        return ColorUtils.blendARGB(activeColor, toolbarColor, 0.5f);
    }

    /** The colour a theme attribute gives, 0 when unset. */
    static int resolveColor(Context context, int attr) {
        final TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        final int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
