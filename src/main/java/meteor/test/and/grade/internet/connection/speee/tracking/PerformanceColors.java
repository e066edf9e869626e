/*
 * Holds one shared palette with a fill color and a text color for each performance level. All
 * colors are public and stay 0 until other code assigns them. colorFor maps a level to its fill
 * color, and resolveThemeColor reads a color from the current theme.
 */
package meteor.test.and.grade.internet.connection.speee.tracking;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

import meteor.test.and.grade.internet.connection.speee.results.apps.PerformanceLevel;

/**
 * Color palette that works well with the slots in {@link
 * PerformanceLevel}.
 *
 * See {@link PerformanceColors#colorFor(PerformanceLevel)}.
 */
public enum PerformanceColors {
    INSTANCE;

    public int awesomeColor;
    public int veryGoodColor;
    public int okColor;
    public int poorColor;

    public int awesomeTextColor;
    public int veryGoodTextColor;
    public int okTextColor;
    public int poorTextColor;

    public final int colorFor(PerformanceLevel level) {
        // A null level and any level not listed below both fall back to the poor color.
        if (level == null) {
            return poorColor;
        }
        switch (level) {
            case AWESOME:
                return awesomeColor;
            case VERY_GOOD:
                return veryGoodColor;
            case OK:
                return okColor;
            case POOR:
                return poorColor;
            default:
                return poorColor;
        }
    }

    public static int resolveThemeColor(Context context, int resId) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        // Passing true resolves references through to the final value. If the attribute is not in
        // the theme, the returned data is left at the TypedValue default.
        theme.resolveAttribute(resId, typedValue, true);
        return typedValue.data;
    }
}
