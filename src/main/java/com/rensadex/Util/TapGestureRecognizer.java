/*
 * Counts consecutive taps made with a set number of fingers and calls tapRequirementReached when
 * the count reaches tapsRequired (by default two fingers and three taps). onTouch records when the
 * first finger goes down, then judges each secondary finger lift. The press must be short, and
 * each tap must follow the last within a window that widens with the count.
 */
package com.rensadex.Util;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Note: This class doesn't care about the proximity between fingers
 * and also allows tapping with more than the specified number of fingers.
 */
public abstract class TapGestureRecognizer implements View.OnTouchListener {

    // taps must be faster than this
    private static final int TIMEOUT_SINGLE = ViewConfiguration.getTapTimeout() + 100;

    private int mNumberOfTaps = 0;
    private long mLastTapTimeMs = 0;
    private long mTouchDownMs = 0;

    private int tapsRequired = 3;
    private int fingersRequired = 2;

    public TapGestureRecognizer() {

    }

    public TapGestureRecognizer(int fingersRequired, int tapsRequired) {
        this.tapsRequired = tapsRequired;
        this.fingersRequired = fingersRequired;
    }

    private void reset() {
        mNumberOfTaps = 0;
        mLastTapTimeMs = 0;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        long now = System.currentTimeMillis();
        long timeSinceLastTap = now - mLastTapTimeMs;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                mTouchDownMs = now;
            }
            break;
            case MotionEvent.ACTION_POINTER_UP: {
                // The pointer count still includes the lifting finger, so with two required, a tap
                // registers when the first of two fingers lifts.
                if (event.getPointerCount() != fingersRequired) {
                    reset();
                } else {
                    long pressDuration = now - mTouchDownMs;
                    if (pressDuration > TIMEOUT_SINGLE ) { // finger held too long
                        reset();
                    } else {
                        // The allowed gap grows with each tap: after two taps, the next must come
                        // within 2 × TIMEOUT_SINGLE of the last.
                        if (mNumberOfTaps > 0 && timeSinceLastTap < TIMEOUT_SINGLE * mNumberOfTaps) {
                            ++mNumberOfTaps;
                        } else { // too long between taps, so start over
                            mNumberOfTaps = 1;
                        }

                        mLastTapTimeMs = now;

                        // The count is not reset here, so further taps go past tapsRequired and
                        // fire nothing until a reset or a late tap starts over.
                        if (mNumberOfTaps == tapsRequired) { // multi-tap detected!
                            tapRequirementReached();
                        }
                    }
                }
            }
        }

        // Consumes every event so the view keeps receiving the rest of each gesture.
        return true;
    }

    public abstract void tapRequirementReached();
}
