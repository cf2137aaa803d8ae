/*
 * Draws a stroked chevron that can be rotated to point in any direction. Paint color and width
 * come from the ArrowView XML attributes when present, otherwise white and 1. onSizeChanged builds
 * the square bounds and path, and onDraw rotates the canvas about that square's center before
 * stroking the path. onDraw reads mBounds and mPath, so it needs a size change to have happened
 * first.
 */
package com.rensadex.OnyxCML.Views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.rensadex.Onyx.R;

public class ArrowView extends View {

    private Paint mStrokePaint;
    private RectF mBounds;

    /**
     * Canvas rotation in degrees, clockwise on screen; the path points right, so 45 turns it to
     * point down and to the right.
     */
    private float mRotateDegrees = 45f;

    private Path mPath;


    public ArrowView(Context context) {
        super(context);
        init(context, null);
    }

    public ArrowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ArrowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray a = null;
        if (attrs != null) {
            a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ArrowView, 0, 0);
        }

        mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setColor(a != null ? a.getColor(R.styleable.ArrowView_arrow_color, Color.WHITE) : Color.WHITE);
        mStrokePaint.setStrokeWidth(a != null ? a.getDimension(R.styleable.ArrowView_arrow_lineWidth, 1) : 1);

        if(a != null)
            a.recycle();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        calculateBounds();
    }

    private void calculateBounds() {
        float horizontalPadding = getPaddingLeft() + getPaddingRight();
        float verticalPadding = getPaddingTop() + getPaddingBottom();

        // Side of the square drawing area is the smaller content dimension, so the arrow stays
        // square in a view that is not.
        float sizeForBoundingRect = (float) Math.min((double)(getWidth() - horizontalPadding), (double)(getHeight() - verticalPadding));

        mBounds = new RectF(0, 0, sizeForBoundingRect, sizeForBoundingRect);

        mPath = new Path();
        // Half of the squared side minus stroke width; its root is each leg's horizontal and
        // vertical extent at 45 degrees. For side 100 and stroke 2: 98² / 2 = 4802, and its root
        // is about 69.3.
        double leg = Math.pow((sizeForBoundingRect - mStrokePaint.getStrokeWidth()), 2) / 2;
        float legWithoutStroke = (float) Math.sqrt(leg);
        // Legs run from the top and bottom edges to an apex at the middle of the right edge,
        // giving a right-pointing chevron.
        mPath.moveTo(mBounds.right - legWithoutStroke, mBounds.top);
        mPath.lineTo(mBounds.right, mBounds.height()/2);
        mPath.lineTo(mBounds.right - legWithoutStroke, mBounds.bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();
        canvas.rotate(mRotateDegrees, mBounds.centerX(), mBounds.centerY());
        canvas.drawPath(mPath, mStrokePaint);
        canvas.restore();
    }

    public void setSize(int size) {
        // Setting right and bottom resizes the view at once, and the minimums keep it at least
        // this size in the next layout.
        setRight(size);
        setBottom(size);
        this.setMinimumWidth(size);
        this.setMinimumHeight(size);
        requestLayout();
        invalidate();
    }

    public void setColor(int color) {
        mStrokePaint.setColor(color);
        invalidate();
    }

    public void setLineWidth(int width) {
        mStrokePaint.setStrokeWidth(width);
        invalidate();
    }

    /**
     * Stores the rotation for the given angle, offset by the arrow's default 45 degrees.
     * @param degrees the angle to point at
     */
    public void setAngle(float degrees) {
        mRotateDegrees = degrees - 45f;
        invalidate();
    }
}
