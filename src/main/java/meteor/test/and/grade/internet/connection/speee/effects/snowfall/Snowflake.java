package meteor.test.and.grade.internet.connection.speee.effects.snowfall;

import android.animation.ValueAnimator;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import meteor.test.and.grade.internet.connection.speee.tracking.AppUtils;

/**
 * Class representing a snowflake
 */
public final class Snowflake {

    private static boolean holidayMode;
    public List<ValueAnimator> animators = new ArrayList<>();
    public ImageView view;
    float size;
    long duration;
    long startDelay;

    private long level;
    private static final Random random = new Random();
    private int screenWidth;

    public Snowflake(ImageView view, boolean holidayMode) {

        this.view = view;
        this.holidayMode = holidayMode;
        screenWidth = AppUtils.getScreenWidth();
        // level is in [3, 19].
        level = random.nextInt(17) + 3;
        int minSize = 3;

        // set basic values
        size = screenWidth / 20;
        int speedBoost = 0;
        if (this.holidayMode) {

            // generate random number to shake up speed and size
            if (random.nextInt(100) + 1 <= 0) {

                level = 0;
                speedBoost = 5000;

                // set size - bigger for awesome ones
                size = screenWidth / 2;

            } else {
                // The divisor is 6 to 22, so on 1080 px the size ranges from 180 down to 49 before
                // the 0.6 scaling.
                size = screenWidth / (minSize + level);
            }
        }

        // final size adjustment
        size *= 0.6;

        // duration is lower for higher level - more fast
        // awesome ones will have a huge boost
        duration = (10000 + (level * 500)) - speedBoost;

        // start delay is random
        startDelay = random.nextInt(5000) + 100;

        // The view must already have layout params, i.e. it must have been added to a parent, or
        // this throws.
        view.getLayoutParams().width = (int) size;
        view.getLayoutParams().height = (int) size;
        view.requestLayout();
    }

    public final void addAnimator(ValueAnimator animator) {
        animators.add(animator);
    }

}
