/*
 * Maps between steps and x positions for drawing and touch alike: stepX and nearestStep use the
 * same inset of two radii, so the thumb drawn for a step lies where a touch selects it. A gesture
 * saves the value at its down event, moves the thumb through setValue as it goes, reports on
 * release only if the step changed, and restores the saved value on cancel. When step names exist,
 * part of the height below the track is kept for them, which also shrinks the radius.
 */
package meteor.test.and.grade.internet.connection.speee.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import meteor.test.and.grade.internet.connection.speee.callback.ProgressListener;

/**
 * A slider of discrete steps 0..android:max (3 if not set), starting at android:progress. The
 * thumb snaps to the nearest step while dragged; the step chosen on release is reported to the
 * listener when it differs from the one before. {@link #setValue(int)} reports nothing.
 * android:entries, when given, names the steps under the track.
 */
public class TimeSlider extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint namePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final CharSequence[] names;
    private final int accentColor;
    /**
     * At least 1, so stepX never divides by zero; an android:max of 0 gives a slider with two
     * steps.
     */
    private final int maxStep;
    private int value;
    /**
     * Step held when the current gesture began; the up event compares against it and a cancel
     * returns to it.
     */
    private int valueAtDown;
    private ProgressListener listener;

    public TimeSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The attributes are in ascending id order, as obtainStyledAttributes needs.
        TypedArray a = context.obtainStyledAttributes(attrs,
                new int[]{android.R.attr.entries, android.R.attr.max, android.R.attr.progress});
        names = a.getTextArray(0);
        maxStep = Math.max(1, a.getInt(1, 3));
        // Clamped into the range, so a progress of 5 with max 3 starts at 3 and a negative one at
        // 0.
        value = Math.max(0, Math.min(maxStep, a.getInt(2, 0)));
        a.recycle();
        namePaint.setColor(Color.WHITE);
        namePaint.setTextAlign(Paint.Align.CENTER);
        namePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
        TypedValue accent = new TypedValue();
        accentColor = context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true)
                ? accent.data : Color.DKGRAY;
    }

    public void setOnTimeSliderValueChange(ProgressListener listener) {
        this.listener = listener;
    }

    public void setValue(int value) {
        this.value = Math.max(0, Math.min(maxStep, value));
        invalidate();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        invalidate();
    }

    /**
     * The height above the step names.
     */
    private float trackHeight() {
        // For a height of 100 px and 24 px text, the track gets 100 - 36 = 64 px.
        return names == null ? getHeight() : getHeight() - namePaint.getTextSize() * 1.5f;
    }

    private float radius() {
        return trackHeight() / 4f;
    }

    private float stepX(int step) {
        float inset = radius() * 2;
        // For width 200 and radius 10 the inset is 20; with maxStep 3, step 1 sits at 20 + 160 /
        // 3, about 73.3.
        return inset + (getWidth() - 2 * inset) * step / maxStep;
    }

    private int nearestStep(float x) {
        float inset = radius() * 2;
        // The divisor stays at least 1 for very narrow views, and x beyond either end clamps to
        // the end steps. With the numbers above, x = 100 gives share 0.5, and round(1.5) picks
        // step 2.
        float share = (x - inset) / Math.max(1, getWidth() - 2 * inset);
        return Math.max(0, Math.min(maxStep, Math.round(share * maxStep)));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // Returning false leaves touches on a disabled slider unconsumed.
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                valueAtDown = value;
                // Keeps a surrounding pager from taking the drag.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                setValue(nearestStep(event.getX()));
                return true;
            case MotionEvent.ACTION_MOVE:
                setValue(nearestStep(event.getX()));
                return true;
            case MotionEvent.ACTION_UP:
                setValue(nearestStep(event.getX()));
                // A tap on the current step, or a drag that ends where it began, reports nothing.
                if (value != valueAtDown && listener != null) {
                    listener.onProgress(value);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                setValue(valueAtDown);
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float r = radius();
        float cy = trackHeight() / 2f;
        paint.setColor(isEnabled() ? accentColor : Color.LTGRAY);
        paint.setStrokeWidth(r / 3);
        canvas.drawLine(stepX(0), cy, stepX(maxStep), cy, paint);
        for (int step = 0; step <= maxStep; step++) {
            canvas.drawCircle(stepX(step), cy, r / 2, paint);
        }
        canvas.drawCircle(stepX(value), cy, r * 1.5f, paint);
        float nameY = getHeight() - namePaint.getTextSize() * 0.4f;
        for (int step = 0; names != null && step < names.length; step++) {
            canvas.drawText(names[step].toString(), stepX(step), nameY, namePaint);
        }
    }
}
