package meteor.test.and.grade.internet.connection.speee.customviews;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round gauge: an arc filled by the value against a maximum, the value with its unit in the
 * middle and a label above it.
 *
 * Once {@link #setMaxAwesomePingValue(float)} has been called the gauge is in ping mode: the value
 * is a latency, the gauge is full at the AWESOME latency and empty at AWESOME + max (the POOR
 * latency), and the number shown is the ping passed to {@link #setPing(long)} if any.
 */
public class Circle extends View {

    /**
     * Slightly shorter than the ping animator's step of about 93 ms.
     */
    private static final int VALUE_ANIMATION_TIME = 90;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    private float value;
    private float maxValue = 100;
    private boolean pingMode;
    private float awesomePingValue;
    private Long ping;
    private String unit;
    private String label;
    private int color = Color.WHITE;
    private int colorChangeAnimationTime = 300;

    private ValueAnimator valueAnimator;
    private ValueAnimator colorAnimator;

    public Circle(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    /**
     * The value at which the gauge is full.
     */
    public float getMaxValue() {
        return pingMode ? awesomePingValue : maxValue;
    }

    /**
     * The value at which the gauge is empty.
     */
    public float getMinValue() {
        return pingMode ? awesomePingValue + maxValue : 0;
    }

    /**
     * Switches to ping mode, with the AWESOME latency as the offset of the scale.
     */
    public void setMaxAwesomePingValue(float awesomePingValue) {
        this.awesomePingValue = awesomePingValue;
        this.pingMode = true;
        invalidate();
    }

    public void setValue(float value) {
        if (valueAnimator != null) {
            valueAnimator.cancel();
        }
        this.value = value;
        invalidate();
    }

    public void animateValue(float target) {
        if (valueAnimator != null) {
            valueAnimator.cancel();
        }
        valueAnimator = ValueAnimator.ofFloat(value, target);
        valueAnimator.setDuration(VALUE_ANIMATION_TIME);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                value = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        valueAnimator.start();
    }

    /**
     * Shows this ping; the gauge keeps its value.
     */
    public void setPing(long ping) {
        this.ping = ping;
        invalidate();
    }

    /**
     * Shows this ping and fills the gauge by it.
     */
    public void setPingValue(long ping) {
        this.ping = ping;
        setValue(ping);
    }

    public void setUnit(String unit) {
        this.unit = unit;
        invalidate();
    }

    public void setLabel(String label) {
        this.label = label;
        invalidate();
    }

    public void setColor(int color) {
        if (colorAnimator != null) {
            colorAnimator.cancel();
        }
        this.color = color;
        invalidate();
    }

    public void setColorChangeAnimationTime(int ms) {
        this.colorChangeAnimationTime = ms;
    }

    public void animateColor(int target) {
        animateColorWithDuration(target, colorChangeAnimationTime);
    }

    public void animateColorWithDuration(int target, int durationMs) {
        if (colorAnimator != null) {
            colorAnimator.cancel();
        }
        colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), color, target);
        colorAnimator.setDuration(durationMs);
        colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                color = (Integer) animation.getAnimatedValue();
                invalidate();
            }
        });
        colorAnimator.start();
    }

    /**
     * Share of the gauge that is filled, from 0 to 1.
     */
    private float fill() {
        if (maxValue <= 0) {
            return 0;
        }
        float share = pingMode ? 1 - (value - awesomePingValue) / maxValue : value / maxValue;
        return Math.max(0, Math.min(1, share));
    }

    private String valueText() {
        if (pingMode) {
            return String.valueOf(ping != null ? ping : Math.round(value));
        }
        // Whole numbers show without decimals, others with one: 25 and 2.5.
        if (value == Math.round(value)) {
            return String.valueOf(Math.round(value));
        }
        return String.valueOf(Math.round(value * 10) / 10f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        if (size <= 0) {
            return;
        }
        float stroke = size / 14;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = size / 2 - stroke;
        bounds.set(cx - radius, cy - radius, cx + radius, cy + radius);

        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(color);
        trackPaint.setAlpha(60);
        canvas.drawCircle(cx, cy, radius, trackPaint);

        arcPaint.setStrokeWidth(stroke);
        arcPaint.setColor(color);
        canvas.drawArc(bounds, -90, 360 * fill(), false, arcPaint);

        textPaint.setColor(color);
        textPaint.setTextSize(size / 4);
        canvas.drawText(valueText(), cx, cy + size / 12, textPaint);
        textPaint.setTextSize(size / 10);
        if (unit != null) {
            canvas.drawText(unit, cx, cy + size / 4, textPaint);
        }
        if (label != null) {
            canvas.drawText(label, cx, cy - size / 5, textPaint);
        }
    }
}
