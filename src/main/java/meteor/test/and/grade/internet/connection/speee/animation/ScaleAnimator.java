package meteor.test.and.grade.internet.connection.speee.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import meteor.test.and.grade.internet.connection.speee.callback.ActionListener;

/**
 * Changes a view's real layout width and height (not its scale), so getWidth() reports the new
 * size once the view has been laid out again.
 */
public final class ScaleAnimator {

    public ScaleAnimator(Context context) {
    }

    /**
     * Animates width and height together from the current width to the given size. onEnd may be
     * null.
     */
    public final void scaleTo(final View view, float sizePx, int durationMs, final ActionListener onEnd) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        int from = params != null && params.width > 0 ? params.width : view.getWidth();
        ValueAnimator scale = ValueAnimator.ofInt(from, (int) sizePx);
        scale.setDuration(durationMs);
        scale.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                resize(view, (Integer) animation.getAnimatedValue());
            }
        });
        if (onEnd != null) {
            scale.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    onEnd.onAction();
                }
            });
        }
        scale.start();
    }

    /**
     * Sets width and height at once.
     */
    public final void resize(View view, int sizePx) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            return;
        }
        params.width = sizePx;
        params.height = sizePx;
        view.setLayoutParams(params);
    }
}
