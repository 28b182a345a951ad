package ui;

import android.content.Context;
import android.util.TypedValue;

/**
 * Values of the current theme's attributes.
 */
public abstract class ThemeUtils {

    /**
     * The resource id the attribute points to, or 0 when the theme does not set it.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    public static int resolveAttribute(Context context, int attr) {
        return resolveResourceId(context, attr);
    }

    public static int resolveDrawableId(Context context, int attr) {
        return resolveResourceId(context, attr);
    }

    /**
     * The colour the attribute resolves to, following references to colour resources.
     */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }
}
