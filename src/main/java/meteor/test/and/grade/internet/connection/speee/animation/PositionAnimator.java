package meteor.test.and.grade.internet.connection.speee.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.view.View;
import android.view.animation.Interpolator;

import meteor.test.and.grade.internet.connection.speee.callback.ActionListener;

/**
 * Moves a view to an absolute x/y position (the {@link View#setX}/{@link View#setY} coordinates)
 * after a delay and over a duration. Delay always comes before duration.
 */
public final class PositionAnimator {

    /**
     * Used when a move passes no interpolator of its own. Null keeps the animator's default.
     */
    public Interpolator interpolator;

    /**
     * The last move started, so a caller can test or cancel it.
     */
    public Animator animator;

    /**
     * End callback of the last move that passed one. Clearing it drops that callback.
     */
    public ActionListener listener;

    public PositionAnimator(Context context) {
    }

    public final void moveTo(View view, float x, float y, int delayMs, int durationMs) {
        animateMove(view, x, y, delayMs, durationMs, null, null);
    }

    public final void animateTo(View view, float x, float y, int delayMs, int durationMs) {
        animateMove(view, x, y, delayMs, durationMs, null, null);
    }

    public final void moveToAndNotify(View view, float x, float y, int durationMs, ActionListener onEnd) {
        animateMove(view, x, y, 0, durationMs, onEnd, null);
    }

    public final void animateToWith(View view, float x, float y, int delayMs, int durationMs,
                                    ActionListener onEnd, Interpolator interpolator) {
        animateMove(view, x, y, delayMs, durationMs, onEnd, interpolator);
    }

    /**
     * onEnd runs when the move finishes, unless the move was cancelled or the callback was
     * cleared from {@link #listener} in the meantime.
     */
    public final void animateMove(View view, float x, float y, int delayMs, int durationMs,
                                  final ActionListener onEnd, Interpolator interpolator) {
        ObjectAnimator move = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.X, x),
                PropertyValuesHolder.ofFloat(View.Y, y));
        move.setStartDelay(delayMs);
        move.setDuration(durationMs);
        Interpolator chosen = interpolator != null ? interpolator : this.interpolator;
        if (chosen != null) {
            move.setInterpolator(chosen);
        }
        if (onEnd != null) {
            listener = onEnd;
            move.addListener(new AnimatorListenerAdapter() {
                private boolean cancelled;

                @Override
                public void onAnimationCancel(Animator animation) {
                    cancelled = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!cancelled && listener == onEnd) {
                        listener = null;
                        onEnd.onAction();
                    }
                }
            });
        }
        animator = move;
        move.start();
    }
}
