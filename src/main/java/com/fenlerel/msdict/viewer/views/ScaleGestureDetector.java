/*
 * Tracks a two-finger pinch from MotionEvents and reports its start, changes and end to one
 * listener. The distance between the first two pointers at pointer-down is the baseline, and the
 * scale is the current distance over that baseline. The midpoint of the two pointers at the start
 * is kept as the scale point. A listener must be set before a pinch begins, because each callback
 * goes straight to _listener.
 */
package com.fenlerel.msdict.viewer.views;

import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;

public class ScaleGestureDetector {
    private static final String TAG = "ScaleGestureDetector";

    /**
     * True between a pinch start and the next pointer-up; getScale and getScalePoint are
     * meaningful only while or after it is set.
     */
    boolean _trackScaling;
    float _beginDistance;
    float _curDistance;
    PointF _scalePoint = new PointF();
    float _scale;

    ScaleGestureListener _listener;

    public ScaleGestureDetector() {
        _trackScaling = false;
    }

    protected void calculateScalePoint(MotionEvent ev) {
        // Midpoint of pointers 0 and 1, taken once at pinch start and not updated as the fingers
        // move.
        float x = ev.getX(0) + ev.getX(1);
        float y = ev.getY(0) + ev.getY(1);
        _scalePoint.set(x / 2, y / 2);
    }

    protected float distanceBetweenFingers(MotionEvent ev) {
        float x = ev.getX(0) - ev.getX(1);
        float y = ev.getY(0) - ev.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    public void setListener(ScaleGestureListener l) {
        _listener = l;
    }

    public float getScale() {
        return _scale;
    }

    public boolean onTouch(MotionEvent ev) {
        // Single-pointer events return false, leaving them to the caller's other handling.
        if (ev == null || ev.getPointerCount() < 2) {
            return false;
        }
        boolean res = false;
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN:
                _beginDistance = distanceBetweenFingers(ev);
                // Fingers closer than 10 px apart do not start a pinch, which also keeps the later
                // division by the baseline away from tiny values.
                if (_beginDistance > 10) {
                    calculateScalePoint(ev);
                    _scale = 1;
                    _trackScaling = true;
                    _curDistance = _beginDistance;
                    Log.d(TAG, "Start scaling at (" + _scalePoint.x + "," + _scalePoint.y + ") distance " + _beginDistance);
                    _listener.startGestureScale(this);
                    res = true;
                }
                break;
            // Lifting either pointer ends the gesture, even if more fingers stay down.
            case MotionEvent.ACTION_POINTER_UP:
                if (_trackScaling) {
                    Log.d(TAG, "End scaling");
                    _trackScaling = false;
                    _listener.endGestureScale(this);
                    res = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (_trackScaling) {
                    float d = distanceBetweenFingers(ev);
                    if (d > 10) {
                        // Moves within 6 px of the last reported distance are ignored to limit
                        // callbacks; the scale stays relative to the start, e.g. baseline 100 and
                        // distance 150 give 1.5.
                        if (_curDistance - d > 6 || _curDistance - d < -6) {
                            _scale = d / _beginDistance;
                            _curDistance = d;
                            _listener.changeGestureScale(this);
                        }
                    }
                    // Move events are consumed while tracking even when no change is reported.
                    res = true;
                }
        }
        return res;
    }

    public PointF getScalePoint() {
        return _scalePoint;
    }

    public boolean isFinnished() {
        return !_trackScaling;
    }

    public interface ScaleGestureListener {
        void startGestureScale(ScaleGestureDetector detector);

        void endGestureScale(ScaleGestureDetector detector);

        void changeGestureScale(ScaleGestureDetector detector);
    }
}
