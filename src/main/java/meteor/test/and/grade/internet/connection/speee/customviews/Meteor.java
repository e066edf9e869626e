/*
 * Draws a meteor whose streak runs diagonally from a head near the bottom-left corner toward the
 * top-right, with its length set by value against maxValue. Two animators drive redraws. One is a
 * looping flicker that shortens the streak to three quarters of its length and back. The other is
 * a one-shot colour blend that moves the head and tail colours to a target together. Setting a
 * colour directly cancels a running blend so it cannot overwrite the new colour.
 */
package meteor.test.and.grade.internet.connection.speee.customviews;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * A meteor: a round head at the bottom left with a streak fading towards the top right. The
 * streak's length follows the value against the maximum and flickers while the animation runs.
 */
public class Meteor extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ArgbEvaluator evaluator = new ArgbEvaluator();

    private int color = Color.WHITE;
    private int gradientColor = Color.WHITE;
    private int value = 1;
    private int maxValue = 1;
    private int colorAnimationTime = 300;
    /**
     * Multiplier on the streak length, 1 whenever no flicker is running.
     */
    private float flicker = 1;

    private ValueAnimator flickerAnimator;
    private ValueAnimator colorAnimator;

    public Meteor(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setColor(int color) {
        if (colorAnimator != null) {
            colorAnimator.cancel();
        }
        this.color = color;
        invalidate();
    }

    /**
     * The colour the streak fades from at its tail.
     */
    public void setGradientColor(int gradientColor) {
        this.gradientColor = gradientColor;
        invalidate();
    }

    public void setValue(int value) {
        this.value = value;
        invalidate();
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    public void setColorAnimationTime(int ms) {
        this.colorAnimationTime = ms;
    }

    /**
     * Moves head and tail colour to the target.
     */
    public void animateColor(final int target) {
        if (colorAnimator != null) {
            colorAnimator.cancel();
        }
        // The start colours are captured so every frame blends from the same origin rather than
        // from the colour the previous frame wrote.
        final int fromColor = color;
        final int fromGradient = gradientColor;
        colorAnimator = ValueAnimator.ofFloat(0, 1);
        colorAnimator.setDuration(colorAnimationTime);
        colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = animation.getAnimatedFraction();
                // Both colours use the same fraction, so the head and tail reach the target on the
                // same frame.
                color = (Integer) evaluator.evaluate(fraction, fromColor, target);
                gradientColor = (Integer) evaluator.evaluate(fraction, fromGradient, target);
                invalidate();
            }
        });
        colorAnimator.start();
    }

    /**
     * Starts the flicker loop; it runs until {@link #stopAnimation()}.
     */
    public void startAnimation() {
        // A second call while the loop runs keeps the existing animator instead of stacking
        // another listener.
        if (flickerAnimator != null && flickerAnimator.isRunning()) {
            return;
        }
        // Goes 1, then 0.75, then 1 in each 600 ms cycle, so each repeat starts where the last one
        // ended, without a jump.
        flickerAnimator = ValueAnimator.ofFloat(1, 0.75f, 1);
        flickerAnimator.setDuration(600);
        flickerAnimator.setInterpolator(new LinearInterpolator());
        flickerAnimator.setRepeatCount(ValueAnimator.INFINITE);
        flickerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                flicker = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        flickerAnimator.start();
    }

    public void stopAnimation() {
        if (flickerAnimator != null) {
            flickerAnimator.cancel();
            flickerAnimator = null;
        }
        flicker = 1;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // With a zero size or a non-positive maximum there is nothing to draw, and the division
        // below is avoided.
        if (width <= 0 || height <= 0 || maxValue <= 0) {
            return;
        }
        // The thickness is an eighth of the shorter side, but at least 2 px; for example, 160 by
        // 80 gives 10.
        float thickness = Math.max(2, Math.min(width, height) / 8f);
        float headX = thickness;
        float headY = height - thickness;
        // For example, value 3 of maximum 4 with flicker 0.75 gives a share of 0.5625; shares
        // below 0 or above 1 are clamped.
        float share = Math.max(0, Math.min(1, value / (float) maxValue)) * flicker;
        // The head and the full-length tail sit one thickness in from the edges, so the round caps
        // stay inside the view; for example, width 160, thickness 10 and share 0.5 give a tailX of
        // 80.
        float tailX = headX + (width - 2 * thickness) * share;
        float tailY = headY - (height - 2 * thickness) * share;

        // Clearing the alpha of gradientColor makes the streak fade to transparent at the tail.
        paint.setShader(new LinearGradient(headX, headY, tailX, tailY, color,
                gradientColor & 0x00FFFFFF, Shader.TileMode.CLAMP));
        paint.setStrokeWidth(thickness);
        canvas.drawLine(headX, headY, tailX, tailY, paint);
        // The shader is cleared so the head circle is drawn in the solid colour, not the gradient.
        paint.setShader(null);
        paint.setColor(color);
        canvas.drawCircle(headX, headY, thickness, paint);
    }
}
