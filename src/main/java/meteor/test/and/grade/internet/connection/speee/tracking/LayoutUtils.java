/*
 * Small layout helpers: one reads a boolean resource to tell whether the current layout is
 * right-to-left. The other sets padding that follows layout direction where the platform supports
 * it.
 */
package meteor.test.and.grade.internet.connection.speee.tracking;

import android.content.Context;
import android.os.Build;
import android.view.View;

import meteor.test.and.grade.internet.connection.speee.R;

public final class LayoutUtils {

    public static boolean isRtl(Context context) {
        return context.getResources().getBoolean(R.bool.is_rtl_layout);
    }

    public static void setPaddingCompat(View view, int start, int top, int end, int bottom) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // From API 17, start and end swap sides in right-to-left layouts; below that, start is
            // always left and end always right.
            view.setPaddingRelative(start, top, end, bottom);
        } else {
            view.setPadding(start, top, end, bottom);
        }
    }
}
