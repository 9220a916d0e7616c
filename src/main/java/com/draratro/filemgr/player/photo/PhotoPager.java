/*
 * A pager whose own touch handling can be switched off entirely, leaving every touch to the page's
 * child view.
 */
package com.draratro.filemgr.player.photo;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager of the photo viewer whose swiping can be turned off, so a zoomed photo can be panned.
 */
public class PhotoPager extends ViewPager {

    private boolean mSwipeEnabled = true;

    public PhotoPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeEnabled(boolean enabled) {
        mSwipeEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Because && short-circuits, nothing is intercepted while swiping is off, so drags reach
        // the PhotoView to pan a zoomed photo.
        return mSwipeEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false while swiping is off means the pager neither moves nor consumes the
        // event.
        return mSwipeEnabled && super.onTouchEvent(ev);
    }
}
