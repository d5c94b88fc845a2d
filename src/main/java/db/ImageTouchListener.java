/*
 * Feeds each touch to a ScaleGestureDetector and a GestureDetector, which share one Matrix and a
 * zoom factor. On the first touch the view is switched to matrix scaling, seeded with the matrix
 * it was drawn with. From then on, pinches scale that matrix about the fingers and drags translate
 * it only while zoomed. A double tap restores the saved scale type. The view is cast from the
 * touch, so the listener must be set on an ImageView.
 */
package db;

import android.app.Activity;
import android.graphics.Matrix;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import app.data.convert.FinishListener;

/**
 * Touch handling for a full-screen image. A tap is reported to the FinishListener, a pinch zooms
 * the image between its fitted size and four times that, a drag moves it, and a double tap fits it
 * again.
 */
public class ImageTouchListener implements View.OnTouchListener {
    private static final float MAX_ZOOM = 4f;

    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    /**
     * Holds every scale and pan since the image was last fitted. It is reloaded from the view
     * whenever the view is not in MATRIX mode.
     */
    private final Matrix matrix = new Matrix();
    private ImageView image;
    private ImageView.ScaleType fittedScaleType;
    /**
     * 1 means fitted; onScale keeps it between 1 and MAX_ZOOM.
     */
    private float zoom = 1f;

    public ImageTouchListener(Activity activity, final FinishListener listener) {
        gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                listener.onFinish();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Setting the fitted scale type back makes onTouch reseed the matrix from the
                // fitted drawing on the next touch, dropping the old pans.
                zoom = 1f;
                image.setScaleType(fittedScaleType);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // At fitted size drags are ignored, so the image stays where it was fitted.
                if (zoom > 1f) {
                    matrix.postTranslate(-distanceX, -distanceY);
                    image.setImageMatrix(matrix);
                }
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(activity, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // At zoom 3, a scale factor of 2 would give 6 and is clamped to 4, so the matrix
                // is scaled by 4/3 about the focus point.
                float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
                matrix.postScale(newZoom / zoom, newZoom / zoom, detector.getFocusX(), detector.getFocusY());
                zoom = newZoom;
                image.setImageMatrix(matrix);
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        image = (ImageView) view;
        // The fitted drawing is the starting point of the zoom.
        if (image.getScaleType() != ImageView.ScaleType.MATRIX) {
            fittedScaleType = image.getScaleType();
            matrix.set(image.getImageMatrix());
            image.setScaleType(ImageView.ScaleType.MATRIX);
            image.setImageMatrix(matrix);
        }
        // Both detectors see every event. Returning true keeps the view receiving the rest of the
        // gesture.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }
}
