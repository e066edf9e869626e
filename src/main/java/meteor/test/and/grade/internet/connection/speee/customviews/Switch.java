/*
 * Draws an on/off switch without drawables: onMeasure asks for 48 by 28 dp, and onDraw paints a
 * track across the middle half of the height and a thumb circle as tall as the view, both coloured
 * by the checked and enabled states. Being clickable, it toggles through CompoundButton's click
 * handling, and setChecked repaints.
 */
package meteor.test.and.grade.internet.connection.speee.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.CompoundButton;

/**
 * An on/off switch: a rounded track with a round thumb, right and in the theme's accent colour
 * when checked. A tap toggles it.
 */
public class Switch extends CompoundButton {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private final int onColor;

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedValue accent = new TypedValue();
        // With no colorAccent in the theme, the on colour falls back to dark grey.
        onColor = context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true)
                ? accent.data : Color.DKGRAY;
        setClickable(true);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // At density 2 this asks for 96 by 56 px, which the parent's spec may cap or replace.
        setMeasuredDimension(resolveSize((int) (48 * density), widthMeasureSpec),
                resolveSize((int) (28 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float height = getHeight();
        float width = getWidth();
        float radius = height / 2;
        paint.setColor(isChecked() ? onColor : Color.LTGRAY);
        // Alpha is set after the colour because setColor replaces the alpha as well.
        paint.setAlpha(isEnabled() ? 120 : 50);
        track.set(0, height / 4, width, height * 3 / 4);
        // A corner radius of a quarter height rounds the track's ends fully: at a height of 56 the
        // track runs from 14 to 42 with corners of 14.
        canvas.drawRoundRect(track, height / 4, height / 4, paint);
        paint.setColor(isChecked() ? onColor : Color.WHITE);
        paint.setAlpha(isEnabled() ? 255 : 120);
        // Centring the thumb one radius in from the chosen edge keeps the whole circle inside the
        // view.
        canvas.drawCircle(isChecked() ? width - radius : radius, radius, radius, paint);
    }
}
