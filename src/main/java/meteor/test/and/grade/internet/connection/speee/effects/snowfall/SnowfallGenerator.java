/*
 * Fills a container with 100 snow ImageViews and moves each one with two endlessly repeating
 * ValueAnimators, one on each axis. The vertical animator drops a flake from one flake size above
 * the top down to the container height, restarting each time, and it moves the flake to a fresh
 * random x at every restart. The horizontal animator sways the flake back and forth around its
 * starting x, reversing at each end. Each flake's size, duration and start delay come from
 * Snowflake, and start builds the flakes once per generator.
 */
package meteor.test.and.grade.internet.connection.speee.effects.snowfall;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import meteor.test.and.grade.internet.connection.speee.R;
import meteor.test.and.grade.internet.connection.speee.tracking.AppUtils;

/**
 * Simple snowfall generator
 * Supports both vertical and horizontal movements using ValueAnimators
 */
public final class SnowfallGenerator {

    /**
     * Always true here and passed to every Snowflake, which then sizes each flake by its random
     * level.
     */
    private final boolean holidayMode;
    public final ViewGroup container;
    private final int count;
    private int width;
    private int height;

    /**
     * Holds every flake made by start. Once it is non-empty, later calls to start return at once,
     * so the views are never added twice.
     */
    public List<Snowflake> flakes = new ArrayList<>();

    /**
     * One Random is shared by placeFlake and createAnimator for x positions, sway ranges and speed
     * divisors.
     */
    private Random random;

    public SnowfallGenerator(ViewGroup container) {
        this.container = container;
        this.count = 100;
        this.holidayMode = true;
        // A container that has not been laid out yet reports 0, so the screen size is used
        // instead. width must end up positive, because placeFlake passes it to Random.nextInt.
        width = container.getWidth();
        if (width == 0) {
            width = AppUtils.getScreenWidth();
        }
        height = container.getHeight();
        if (height == 0) {
            height = AppUtils.getScreenHeight();
        }
        random = new Random();
    }

    public final void start() {

        if (!flakes.isEmpty()) return;

        for (int c = 0; c < count; c++) {

            ImageView flakeImage = new ImageView(container.getContext());
            flakeImage.setImageResource(R.drawable.snow);
            container.addView(flakeImage);

            // addView comes first because it gives the ImageView default layout params, and the
            // Snowflake constructor writes its size into those params. The flake is then placed
            // before its animators are made, since the horizontal range is centred on the view's
            // current x.
            final Snowflake flake = new Snowflake(flakeImage, holidayMode);

            //reset view to original coordinate
            placeFlake(flake);

            //animate on y axis
            ValueAnimator animatorY = createAnimator(flake, Axis.vertical);
            // Each animator is kept on the flake, so it can be reached later. Both start now, but
            // neither moves until flake.startDelay has passed.
            flake.addAnimator(animatorY);
            animatorY.start();

            //animate on x axis
            ValueAnimator animatorX = createAnimator(flake, Axis.horizontal);
            flake.addAnimator(animatorX);
            animatorX.start();

            flakes.add(flake);
        }
    }

    /**
     * Builds one axis animator. For example, horizontal with x 200, random floats 0.5 and 0.2 and
     * nextInt 1 gives a range from 125 to 230, a divisor of 4 and a duration of 10000/4 = 2500 ms.
     * Vertical always runs the full duration, from -size to height.
     */
    private ValueAnimator createAnimator(final Snowflake flake, final int axis) {

        float startValue = 0;
        float endValue = 0;

        long speedDivisor = 1;
        int repeatMode = ValueAnimator.RESTART;

        if (axis == Axis.horizontal) {

            startValue = flake.view.getX() - (random.nextFloat() * 150);
            endValue = flake.view.getX() + (random.nextFloat() * 150);

            // nextInt(3) returns 0 to 2, so the sway runs 3 to 5 times faster than the fall.
            speedDivisor = random.nextInt(3) + 3;
            repeatMode = ValueAnimator.REVERSE;

        } else {

            // The fall starts a whole flake size above the top, so the flake enters from
            // off-screen.
            startValue = 0 - flake.size;
            endValue = height;
        }

        ValueAnimator animator = ValueAnimator.ofFloat(startValue, endValue);
        animator.setDuration(flake.duration / speedDivisor);
        // ValueAnimator applies the start delay only before the first run, not between repeats.
        animator.setStartDelay(flake.startDelay);
        animator.setRepeatMode(repeatMode);
        // An INFINITE repeat count means the animator never ends on its own. It runs until it is
        // cancelled through the flake's animator list.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                if (axis == Axis.horizontal) {
                    // ofFloat yields boxed Float values, so the cast unboxes to the float that
                    // setX and setY expect.
                    flake.view.setX((float) animation.getAnimatedValue());
                } else {
                    flake.view.setY((float) animation.getAnimatedValue());
                }
            }
        });

        // Only the fall gets a repeat listener. Once per restart it gives the flake a new random x
        // and moves it back above the top.
        if (axis == Axis.vertical) {
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationRepeat(Animator animation) {
                    super.onAnimationRepeat(animation);
                    placeFlake(flake);
                }
            });
        }

        return animator;
    }

    /**
     * x is a whole pixel from 0 to width-1. y is measured from container.getY(), so with size 30
     * and a container at y 100, the flake is placed at y 70.
     */
    final void placeFlake(final Snowflake flake) {
        float x = random.nextInt(width) * 1f;
        float y = 0 - flake.size + container.getY(); // start above screen;
        flake.view.setX(x);
        flake.view.setY(y);
    }

    /**
     * Basic axis struct
     */
    private static final class Axis {

        /**
         * These int tags pick the branch in createAnimator and in its update listener.
         */
        public static final int horizontal = 1;
        public static final int vertical = 2;

        private static final int[] axes = {horizontal, vertical};

    }

}
