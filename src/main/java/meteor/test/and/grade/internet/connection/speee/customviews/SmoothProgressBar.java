/*
 * Tints the bar's progress layer and its indeterminate drawable with one colour, either at once or
 * by fading from the current colour to a target over a set duration. Both public paths cancel any
 * running animator first and end in applyColor, which records the colour that the next animation
 * starts from.
 */
package meteor.test.and.grade.internet.connection.speee.customviews;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A ProgressBar whose tint can be set at once or animated.
 */
public class SmoothProgressBar extends ProgressBar {

    /**
     * Last colour applied by either path, and the start point of the next animateColor; before any
     * call it is 0, fully transparent.
     */
    private int color;
    /**
     * Milliseconds, read only when animateColor builds an animator, so changing it leaves a
     * running animation's length as it is.
     */
    private int colorChangeAnimationDuration = 300;
    private ValueAnimator colorAnimator;

    public SmoothProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        // Stops an older animation, whose later updates would otherwise overwrite this colour.
        if (colorAnimator != null) {
            colorAnimator.cancel();
        }
        applyColor(color);
    }

    public void setColorChangeAnimationDuration(int ms) {
        this.colorChangeAnimationDuration = ms;
    }

    public void animateColor(int target) {
        if (colorAnimator != null) {
            colorAnimator.cancel();
        }
        colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), color, target);
        colorAnimator.setDuration(colorChangeAnimationDuration);
        colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                applyColor((Integer) animation.getAnimatedValue());
            }
        });
        colorAnimator.start();
    }

    private void applyColor(int color) {
        this.color = color;
        // Only the progress layer is tinted, so the track stays visible behind it.
        Drawable progress = getProgressDrawable();
        // Without a layer drawable, or without a layer of the progress id, the whole drawable is
        // tinted, track included.
        if (progress instanceof LayerDrawable) {
            Drawable layer = ((LayerDrawable) progress).findDrawableByLayerId(android.R.id.progress);
            progress = layer != null ? layer : progress;
        }
        tint(progress, color);
        tint(getIndeterminateDrawable(), color);
    }

    private static void tint(Drawable drawable, int color) {
        if (drawable != null) {
            // mutate keeps the filter off other views that share this drawable's state; SRC_ATOP
            // keeps the drawable's own alpha and replaces its colour.
            drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }
}
