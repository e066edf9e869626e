package meteor.test.and.grade.internet.connection.speee.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import meteor.test.and.grade.internet.connection.speee.R;
import meteor.test.and.grade.internet.connection.speee.results.apps.PerformanceLevel;
import meteor.test.and.grade.internet.connection.speee.tracking.PerformanceColors;

/**
 * Round badge behind the text: shows a {@link PerformanceLevel} as its name in the level's
 * colour, or a label of its own. A square view draws a circle, a wider one a pill around its text.
 */
public class CircularTextView extends TextView {

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF badge = new RectF();
    private int circleColor;
    private boolean hasCircle;
    private boolean outlined;

    public CircularTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    /**
     * A null level shows no text in the colour that {@link PerformanceColors#colorFor} gives it.
     */
    public void setPerformance(PerformanceLevel level) {
        circleColor = PerformanceColors.INSTANCE.colorFor(level);
        hasCircle = true;
        setText(level == null ? "" : getContext().getString(textFor(level)));
        if (outlined) {
            setTextColor(circleColor);
        }
        invalidate();
    }

    private static int textFor(PerformanceLevel level) {
        switch (level) {
            case AWESOME:
                return R.string.result_awesome;
            case VERY_GOOD:
                return R.string.result_very_good;
            case OK:
                return R.string.result_good;
            default:
                return R.string.result_poor;
        }
    }

    /**
     * True draws a ring with the text in the ring's colour, false a filled circle.
     */
    public void setStyle(boolean outlined) {
        this.outlined = outlined;
        if (outlined && hasCircle) {
            setTextColor(circleColor);
        }
        invalidate();
    }

    public void setLabelText(String label) {
        setText(label);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (hasCircle) {
            float radius = Math.min(getWidth(), getHeight()) / 2f;
            float stroke = radius / 8;
            float inset = outlined ? stroke : 0;
            circlePaint.setColor(circleColor);
            circlePaint.setStyle(outlined ? Paint.Style.STROKE : Paint.Style.FILL);
            circlePaint.setStrokeWidth(stroke);
            badge.set(inset, inset, getWidth() - inset, getHeight() - inset);
            canvas.drawRoundRect(badge, radius - inset, radius - inset, circlePaint);
        }
        super.onDraw(canvas);
    }
}
