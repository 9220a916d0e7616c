/*
 * Shows one photo placed to fit the view, with pinch zoom and drag panning on top. Gestures change
 * only mZoomMatrix and mScale. updateMatrix then combines the fit with that zoom, corrects the pan
 * so the photo stays centred or covers the view, and writes the correction back into mZoomMatrix.
 * It also tells the listener when the zoomed state changes. A new drawable or a new view size
 * resets the zoom.
 */
package com.draratro.filemgr.player.photo;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView of the photo viewer: the photo fits the view, pinching zooms it (up to MAX_SCALE) and
 * dragging pans a zoomed photo. A tap is reported to the listener, and so is the zoom state when
 * this page first lays out and each time it changes (not on a new image of a page that stays whole,
 * as all pages share the pager).
 */
public class PhotoView extends ImageView {

    public interface PhotoViewListener {
        /** The photo was tapped. */
        void updateControl();

        /** The pager may swipe only while the photo is not zoomed. */
        void updatePagerSwipe(boolean isSwipeEnabled);
    }

    static final float MAX_SCALE = 4f;

    private PhotoViewListener mListener;

    /** Zoom and pan on top of the fitted photo. */
    private final Matrix mZoomMatrix = new Matrix();
    private float mScale = 1f;
    /** The zoomed state last told to the listener; null until this page first tells it. */
    private Boolean mZoomed;

    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX scale type is needed for setImageMatrix to take effect; any other type would lay
        // the image out by its own rule.
        setScaleType(ScaleType.MATRIX);

        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The total scale is clamped to the range 1 to MAX_SCALE, and only the step that
                // remains is applied. For example, at 3x a factor of 2 is capped at 4, so the step
                // applied is 4 / 3.
                float scale = Math.max(1f, Math.min(MAX_SCALE, mScale * detector.getScaleFactor()));
                float factor = scale / mScale;
                mScale = scale;
                // Scaling about the gesture's focus keeps the point between the fingers in place.
                mZoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                updateMatrix();
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mListener != null) {
                    mListener.updateControl();
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // GestureDetector's distances are the previous point minus the current one, so
                // they are negated to move the photo with the finger. At scale 1 the photo fits
                // the view, so updateMatrix centres it again and the drag has no effect.
                mZoomMatrix.postTranslate(-distanceX, -distanceY);
                updateMatrix();
                return true;
            }
        });
    }

    public void setPhotoViewListener(PhotoViewListener listener) {
        mListener = listener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new image always starts whole; this also runs for each new drawable on the same page.
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fit depends on the view's size, so any kept zoom would no longer match.
        resetZoom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, and true is returned so the rest of the gesture keeps
        // arriving here.
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    /** Back to the whole photo fitted in the view. */
    private void resetZoom() {
        mScale = 1f;
        mZoomMatrix.reset();
        updateMatrix();
    }

    /**
     * Shows the fitted photo through the zoom, kept centred on an axis where it is smaller than
     * the view and kept covering the view on an axis where it is larger.
     */
    private void updateMatrix() {
        boolean zoomed = mScale > 1f;
        // mZoomed starts as null, so the first call tells the listener. After that, only a change
        // between zoomed and whole is told. This runs before the size check, so it works even
        // before layout.
        if (mListener != null && !Boolean.valueOf(zoomed).equals(mZoomed)) {
            mZoomed = zoomed;
            mListener.updatePagerSwipe(!zoomed);
        }
        Drawable d = getDrawable();
        int vw = getWidth();
        int vh = getHeight();
        // Before layout, or without an image, there is nothing to place; the next onSizeChanged or
        // setImageDrawable will call this again.
        if (d == null || vw == 0 || vh == 0) {
            return;
        }
        Matrix matrix = new Matrix();
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        // Fits the whole image inside the view, centred. The zoom is applied after that, in view
        // coordinates.
        matrix.setRectToRect(rect, new RectF(0, 0, vw, vh), Matrix.ScaleToFit.CENTER);
        matrix.postConcat(mZoomMatrix);
        matrix.mapRect(rect);

        float dx = 0;
        if (rect.width() <= vw) {
            // A photo narrower than the view is centred: with width 1000 and a photo 800 wide at
            // left 50, dx is 200 / 2 - 50 = 50, which moves it to left 100.
            dx = (vw - rect.width()) / 2 - rect.left;
        } else if (rect.left > 0) {
            // A photo wider than the view with a gap on its left is pulled left until its edge
            // meets the view's edge; the next case does the same on the right.
            dx = -rect.left;
        } else if (rect.right < vw) {
            dx = vw - rect.right;
        }
        float dy = 0;
        if (rect.height() <= vh) {
            dy = (vh - rect.height()) / 2 - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < vh) {
            dy = vh - rect.bottom;
        }
        // The correction is also stored in the zoom, so the next gesture starts from the corrected
        // position and not from the uncorrected one.
        mZoomMatrix.postTranslate(dx, dy);
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }
}
