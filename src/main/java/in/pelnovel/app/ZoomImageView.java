/*
 * Shows one bitmap that can be pinch-zoomed, panned with one finger and reset with a double tap.
 * All drawing goes through one Matrix. fit rebuilds it whenever the view size changes, the scale
 * listener multiplies it around the pinch focus, and onTouchEvent adds translations. onDraw paints
 * the background and then the bitmap through that matrix.
 */
package in.pelnovel.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

final class ZoomImageView extends View {
    private final Bitmap bitmap;
    private final int canvasColor;
    private final Matrix matrix = new Matrix();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final ScaleGestureDetector scale;
    private final GestureDetector gestures;
    /**
     * min is the fit scale and zoom is the current scale; zoom stays between min and six times
     * min.
     */
    private float min = 1;
    private float zoom = 1;
    /**
     * Last touch position, used to turn each move event into a pan delta.
     */
    private float x;
    private float y;

    ZoomImageView(Context context, Bitmap image, int canvasColor) {
        super(context);
        bitmap = image;
        this.canvasColor = canvasColor;
        setContentDescription("Pinch to zoom, drag to pan, double tap to reset");
        scale = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Applies only the ratio next / zoom, because the matrix already holds the old
                // scale. At either limit the ratio is 1 and nothing changes.
                float next = Math.max(min, Math.min(min * 6, zoom * detector.getScaleFactor()));
                matrix.postScale(next / zoom, next / zoom, detector.getFocusX(), detector.getFocusY());
                zoom = next;
                invalidate();
                return true;
            }
        });
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            // Claiming the down event lets the detector see the rest of the gesture, which
            // double-tap detection needs.
            @Override
            public boolean onDown(MotionEvent event) { return true; }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                fit();
                return true;
            }
        });
    }

    private void fit() {
        // Picks the largest scale that shows the whole bitmap, then centres it. A 1545 x 2000
        // bitmap in a 1080 x 1920 view scales by about 0.699 to about 1080 x 1398, and sits 261 px
        // down.
        zoom = min = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        matrix.reset();
        matrix.postScale(min, min);
        matrix.postTranslate((getWidth() - bitmap.getWidth() * min) / 2f,
                (getHeight() - bitmap.getHeight() * min) / 2f);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) { fit(); }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(canvasColor);
        canvas.drawBitmap(bitmap, matrix, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestures.onTouchEvent(event);
        scale.onTouchEvent(event);
        // Both detectors see every event, and panning happens only on single-pointer moves outside
        // a pinch.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE
                && !scale.isInProgress() && event.getPointerCount() == 1) {
            matrix.postTranslate(event.getX() - x, event.getY() - y);
            invalidate();
        }
        // Recorded on every event, down included, so each move's delta is measured from the
        // previous event. When the first finger lifts, the one that stays is recorded instead.
        int stays = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP
                && event.getActionIndex() == 0 ? 1 : 0;
        x = event.getX(stays);
        y = event.getY(stays);
        return true;
    }
}
