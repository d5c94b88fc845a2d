/*
 * Strokes an arc in the secondary colour, with its sweep taken from the stored angle, and onDraw
 * only paints what is stored. setAngle does not invalidate the view, so whoever changes the angle
 * must also ask for the redraw.
 */
package com.lanralin.snapmobileandroid.utilities.uicomponents;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.redcloud.mobile.R;

/**
 * The ring around the record button of a new greeting (greetings_recording_circle). It draws the
 * arc swept so far; animation.CircleAnimation sweeps it while a recording runs.
 */
public class CircleView extends View {
    /**
     * In pixels. It is also the inset of the arc's oval, which keeps the stroke, centred on the
     * arc's path, inside the view's edges.
     */
    private static final int STROKE_WIDTH = 12;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * Sweep in degrees, starting at 0; 360 draws the whole ring and a negative value draws
     * counter-clockwise.
     */
    private float angle;

    public CircleView(Context context) {
        this(context, null);
    }

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(STROKE_WIDTH);
        paint.setColor(ContextCompat.getColor(context, R.color.secondary));
    }

    public float getAngle() {
        return angle;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // For a 200 × 200 view the oval spans 12 to 188 on both axes.
        rect.set(STROKE_WIDTH, STROKE_WIDTH, getWidth() - STROKE_WIDTH, getHeight() - STROKE_WIDTH);
        // The arc starts at the top and runs clockwise.
        canvas.drawArc(rect, -90, angle, false, paint);
    }
}
