/*
 * Draws a vertical wheel of strings and picks the entry whose row rests at the vertical centre.
 * mScrollY is the pixel offset that both drawing and touch handling use, and mIndex is the
 * selection. A drag moves mScrollY directly. On release, settleTo rounds the target to a whole row
 * and starts an OverScroller. computeScroll then copies the scroller's position into mScrollY on
 * each frame. When a settle that a touch started comes to rest, computeScroll derives mIndex from
 * the position and notifies the listener. setValueIndex sets mIndex at once and only moves the
 * scroll position, so the two paths never both report one change.
 */
package com.rensadex.Onyx;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of strings; the entry in the middle is the value. The entries come from
 * setList or from the app:wheelList attribute (a string-array). Text size and colour come from
 * android:textSize and android:textColor (default 24sp, white).
 */
public class WheelPicker extends View {

    /**
     * Receives the value before and after a change, together with the new index.
     */
    public interface OnValueChangeListener {
        void onValueChanged(WheelPicker picker, String oldVal, String newVal, int newIndex);
    }

    /**
     * mState holds one of these three; getInteractionState hands the raw number out.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_TOUCH = 1;
    private static final int STATE_SETTLING = 2;

    /**
     * Rows of height mItemHeight that the measured height is sized to hold.
     */
    private static final int VISIBLE_ITEMS = 5;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final OverScroller mScroller;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    /**
     * Row height is 1.8 times the text size, so a 48 px text gives (int) 86.4 = 86 px rows.
     */
    private final int mItemHeight;

    private List<String> mList = new ArrayList<>();
    /**
     * Changes only in setList, setValueIndex and at the end of a settle; during a drag getValue
     * still reports the previous entry.
     */
    private int mIndex;
    /** Scroll position in pixels; mIndex * mItemHeight when at rest. */
    private int mScrollY;
    private int mState = STATE_IDLE;
    private OnValueChangeListener mListener;

    /**
     * Obtained on the first touch event of a gesture and recycled on up or cancel.
     */
    private VelocityTracker mVelocityTracker;
    /**
     * mDownY is used only for the touch-slop test, and mLastY for the per-event scroll delta.
     */
    private float mDownY;
    private float mLastY;
    private boolean mDragging;

    public WheelPicker(Context context) {
        this(context, null);
    }

    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WheelPicker);
        CharSequence[] entries = a.getTextArray(R.styleable.WheelPicker_wheelList);
        // The 24sp default is converted to pixels with the current display density.
        float textSize = a.getDimension(R.styleable.WheelPicker_android_textSize,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24, getResources().getDisplayMetrics()));
        mPaint.setColor(a.getColor(R.styleable.WheelPicker_android_textColor, Color.WHITE));
        // The TypedArray must be recycled after its last read, so the colour is read before this
        // line.
        a.recycle();

        if (entries != null) {
            for (CharSequence entry : entries) {
                mList.add(entry.toString());
            }
        }
        mPaint.setTextSize(textSize);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mItemHeight = (int) (textSize * 1.8f);

        mScroller = new OverScroller(context);
        ViewConfiguration config = ViewConfiguration.get(context);
        mTouchSlop = config.getScaledTouchSlop();
        mMinFlingVelocity = config.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = config.getScaledMaximumFlingVelocity();
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        mListener = listener;
    }

    /**
     * Replaces the entries. The selected index is kept, limited to the new list.
     */
    public void setList(List<String> list) {
        mList = new ArrayList<>(list);
        // Stops any running scroll and leaves the settling state, so a later computeScroll cannot
        // reassign mIndex from an old position.
        mScroller.forceFinished(true);
        mState = STATE_IDLE;
        // Keeps the old index within the new list, e.g. index 7 with 5 entries becomes 4; an empty
        // list gives min(7, -1) = -1, then max gives 0, and getValue returns null.
        mIndex = Math.max(0, Math.min(mIndex, mList.size() - 1));
        mScrollY = mIndex * mItemHeight;
        // Layout is requested because the measured width depends on the widest entry.
        requestLayout();
        invalidate();
    }

    /**
     * The entries; empty, never null, when none are set.
     */
    public List<String> getList() {
        // Returns the internal list itself, not a copy.
        return mList;
    }

    /**
     * The selected entry, or null when the list is empty.
     */
    public String getValue() {
        return mList.isEmpty() ? null : mList.get(mIndex);
    }

    public int getValueIndex() {
        return mIndex;
    }

    public void setValue(String value) {
        setValue(value, false, false);
    }

    /**
     * Selects the entry equal to value; a value not in the list is ignored.
     * @param notify whether the listener hears of the change.
     */
    public void setValue(String value, boolean animated, boolean notify) {
        int index = mList.indexOf(value);
        if (index >= 0) {
            setValueIndex(index, animated, notify);
        }
    }

    /**
     * Selects the entry at index; an index outside the list is ignored.
     * @param notify whether the listener hears of the change.
     */
    public void setValueIndex(int index, boolean animated, boolean notify) {
        if (index < 0 || index >= mList.size()) {
            return;
        }
        // The old value is read before mIndex changes, so the listener gets both values.
        String oldValue = getValue();
        mIndex = index;
        // Leaves the state idle, so the end of the animated scroll does not take the settle path
        // in computeScroll.
        mState = STATE_IDLE;
        int target = index * mItemHeight;
        // Before the first layout there is nothing to animate, so the position jumps straight to
        // the target.
        if (animated && isLaidOut()) {
            mScroller.forceFinished(true);
            mScroller.startScroll(0, mScrollY, 0, target - mScrollY, 300);
        } else {
            mScroller.forceFinished(true);
            mScrollY = target;
        }
        invalidate();
        // The listener hears at once, before any animation ends, and also when the index is
        // unchanged.
        if (notify && mListener != null) {
            mListener.onValueChanged(this, oldValue, getValue(), index);
        }
    }

    /**
     * 0 when idle, 1 while touched, 2 while a scroll started by the user settles.
     */
    public int getInteractionState() {
        return mState;
    }

    public void setTextAlignment(Paint.Align align) {
        mPaint.setTextAlign(align);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float width = 0;
        for (String entry : mList) {
            width = Math.max(width, mPaint.measureText(entry));
        }
        // The width is the widest entry plus padding plus one row height as margin, e.g. 120 + 0 +
        // 86 = 206 px.
        int w = (int) width + getPaddingLeft() + getPaddingRight() + mItemHeight;
        int h = mItemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
        // resolveSize caps or replaces the wanted size according to the parent's measure spec.
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mList.isEmpty()) {
            return;
        }
        // drawText anchors at x according to the paint's alignment, so x is the left edge, the
        // right edge or the middle of the content area.
        float x;
        if (mPaint.getTextAlign() == Paint.Align.LEFT) {
            x = getPaddingLeft();
        } else if (mPaint.getTextAlign() == Paint.Align.RIGHT) {
            x = getWidth() - getPaddingRight();
        } else {
            x = (getPaddingLeft() + getWidth() - getPaddingRight()) / 2f;
        }
        float center = (getPaddingTop() + getHeight() - getPaddingBottom()) / 2f;
        // Kept at least 1 so the fade below never divides by zero when the padding leaves no
        // height.
        float halfHeight = Math.max(1, center - getPaddingTop());
        // Ascent is negative, so subtracting this average from the row's y moves the baseline down
        // and centres the glyphs on y.
        float textOffset = (mPaint.descent() + mPaint.ascent()) / 2;
        // The fade writes into the shared paint, so the base alpha is saved here and restored
        // after the loop.
        int alpha = mPaint.getAlpha();

        // Only rows within halfHeight of the centre are drawn. With mScrollY 172, rows of 86 and
        // halfHeight 215, first is (int) -0.5 = 0 and last is (int) 4.5 + 1 = 5, capped at the
        // last index.
        int first = Math.max(0, (int) ((mScrollY - halfHeight) / mItemHeight));
        int last = Math.min(mList.size() - 1, (int) ((mScrollY + halfHeight) / mItemHeight) + 1);
        for (int i = first; i <= last; i++) {
            // Row i sits exactly at the centre when mScrollY equals i * mItemHeight.
            float y = center + i * mItemHeight - mScrollY;
            // Entries fade towards the edges; a disabled wheel is dimmed.
            float fade = Math.max(0, 1 - Math.abs(y - center) / halfHeight);
            mPaint.setAlpha((int) (alpha * fade * (isEnabled() ? 1 : 0.4f)));
            canvas.drawText(mList.get(i), x, y - textOffset, mPaint);
        }
        mPaint.setAlpha(alpha);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets a disabled or empty wheel pass touches on.
        if (!isEnabled() || mList.isEmpty()) {
            return false;
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a running settle so the finger catches the wheel where it is.
                mScroller.forceFinished(true);
                mState = STATE_TOUCH;
                mDragging = false;
                mDownY = mLastY = event.getY();
                // Claiming the down event is what makes the view receive the move and up events
                // that follow.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Dragging starts only after the finger has moved more than the touch slop from
                // the down point; smaller movements end as a tap.
                if (!mDragging && Math.abs(event.getY() - mDownY) > mTouchSlop) {
                    mDragging = true;
                    if (getParent() != null) {
                        // Keeps a scrolling parent from taking over the gesture once the wheel is
                        // dragging.
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (mDragging) {
                    // Moving the finger down makes the delta positive and lowers mScrollY, which
                    // brings earlier entries into view. The result is clamped to the rows.
                    mScrollY = clamp(mScrollY - (int) (event.getY() - mLastY));
                    invalidate();
                }
                // Updated on every move, so the first dragging step uses only the movement since
                // the last event and does not jump by the slop distance.
                mLastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                int target;
                if (mDragging) {
                    // Velocity in pixels per second, capped at the system maximum.
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                    int velocity = (int) mVelocityTracker.getYVelocity();
                    target = mScrollY;
                    if (Math.abs(velocity) > mMinFlingVelocity) {
                        // The fling only computes where a throw would stop, with the velocity
                        // negated because scrolling runs against the finger. It is then cancelled
                        // and settleTo animates to that stop instead.
                        mScroller.fling(0, mScrollY, 0, -velocity, 0, 0, 0, maxScroll());
                        target = mScroller.getFinalY();
                        mScroller.forceFinished(true);
                    }
                } else {
                    // A tap moves the tapped entry to the middle.
                    float center = (getPaddingTop() + getHeight() - getPaddingBottom()) / 2f;
                    // The tap's distance from the centre is added to the position. A tap 86 px
                    // below the centre at mScrollY 172 gives 258, which settles on index 3.
                    target = mScrollY + (int) (event.getY() - center);
                }
                settleTo(target);
                releaseVelocityTracker();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture snaps to the row nearest the current position.
                settleTo(mScrollY);
                releaseVelocityTracker();
                return true;
        }
        return true;
    }

    private void settleTo(int scrollY) {
        // Rounds to the nearest row and clamps it: 130 / 86 = 1.51 rounds to 2, giving 172.
        int target = clamp(Math.round((float) scrollY / mItemHeight) * mItemHeight);
        int distance = target - mScrollY;
        // Marks the scroll as user-started, so computeScroll updates mIndex when it ends.
        mState = STATE_SETTLING;
        // The duration is 200 ms plus half the distance, capped at 800 ms. For 86 px that is 243
        // ms, and from 1200 px on it is always 800 ms.
        mScroller.startScroll(0, mScrollY, 0, distance, Math.min(800, 200 + Math.abs(distance) / 2));
        invalidate();
    }

    @Override
    public void computeScroll() {
        // While the scroller runs, mScrollY follows it and a redraw asks for the next frame.
        if (mScroller.computeScrollOffset()) {
            mScrollY = mScroller.getCurrY();
            invalidate();
            return;
        }
        if (mState == STATE_SETTLING) {
            mState = STATE_IDLE;
            // The index comes from the resting position, clamped to the list, and the listener
            // fires only when it differs from the previous one.
            int index = Math.max(0, Math.min(mList.size() - 1, Math.round((float) mScrollY / mItemHeight)));
            if (index != mIndex) {
                String oldValue = getValue();
                mIndex = index;
                if (mListener != null) {
                    mListener.onValueChanged(this, oldValue, getValue(), index);
                }
            }
        }
    }

    private int maxScroll() {
        // The furthest position puts the last row at the centre; it is 0 for an empty or one-entry
        // list.
        return Math.max(0, (mList.size() - 1) * mItemHeight);
    }

    private int clamp(int scrollY) {
        return Math.max(0, Math.min(maxScroll(), scrollY));
    }

    private void releaseVelocityTracker() {
        if (mVelocityTracker != null) {
            // The field is cleared so the next gesture obtains a fresh tracker.
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }
}
