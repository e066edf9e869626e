/*
 * Renders map marker icons from one inflated layout that is reused on every call. createMarkerIcon
 * writes the label and performance level into the layout's CircularTextView and tints the bottom
 * triangle with that level's colour. It then measures and lays out the view at its natural size,
 * draws it into a new ARGB bitmap and wraps the bitmap as a BitmapDescriptor. It falls back to the
 * default marker if wrapping throws. Each call overwrites the shared view, but bitmaps already
 * made keep the look they had.
 */
package meteor.test.and.grade.internet.connection.speee.rating;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import meteor.test.and.grade.internet.connection.speee.R;
import meteor.test.and.grade.internet.connection.speee.customviews.CircularTextView;
import meteor.test.and.grade.internet.connection.speee.results.apps.PerformanceLevel;
import meteor.test.and.grade.internet.connection.speee.tracking.ErrorLogger;
import meteor.test.and.grade.internet.connection.speee.tracking.PerformanceColors;

/**
 * Marker Icon Factory
 * Generates normal marker icons
 */
public final class MarkerIconFactory {

    /**
     * The view is shared by every createMarkerIcon call. It stays null if construction failed or
     * the context was null, and createMarkerIcon needs it to be set.
     */
    private View markerView;

    public MarkerIconFactory(Context context) {

        if (context == null) {
            return;
        }

        try {
            // Inflating with a null root means the root's layout params from XML are not applied.
            // The catch covers getSystemService returning no inflater.
            markerView = ((LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.marker_normal, null);
        } catch (NullPointerException e) {
            ErrorLogger.logException(e);
        }

    }

    public final BitmapDescriptor createMarkerIcon(String label,
                                                   PerformanceLevel performanceLevel) {

        // A missing level renders as POOR and a missing label as empty text.
        performanceLevel = (performanceLevel == null ? PerformanceLevel.POOR : performanceLevel);
        label = (label == null ? "" : label);
        CircularTextView labelView = (CircularTextView) markerView.findViewById(R.id.markerLabel);
        labelView.setPerformance(performanceLevel);
        labelView.setLabelText(label);

        View triangle = markerView.findViewById(R.id.vBottomTriangle);
        int color = PerformanceColors.INSTANCE.colorFor(performanceLevel);
        // mutate gives this drawable its own state, so the colour filter does not spread to other
        // drawables loaded from the same resource.
        triangle.getBackground().mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        // The view has no parent, so it must be measured and laid out by hand. Without this its
        // size stays 0, and Bitmap.createBitmap rejects a zero width or height.
        markerView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        markerView.layout(
                0,
                0,
                markerView.getMeasuredWidth(),
                markerView.getMeasuredHeight()
        );

        markerView.buildDrawingCache();

        Bitmap returnedBitmap = Bitmap.createBitmap(
                markerView.getMeasuredWidth(),
                markerView.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888
        );

        Canvas canvas = new Canvas(returnedBitmap);
        canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN);
        Drawable markerDrawable = markerView.getBackground();

        // A background is drawn first when the layout has one, then the whole view is drawn on
        // top.
        if (markerDrawable != null) {
            markerDrawable.draw(canvas);
        }

        markerView.draw(canvas);

        try {
            return BitmapDescriptorFactory.fromBitmap(returnedBitmap);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }

        // Reached only when fromBitmap throws, so the marker still shows with the stock icon.
        return BitmapDescriptorFactory.defaultMarker();
    }

}
