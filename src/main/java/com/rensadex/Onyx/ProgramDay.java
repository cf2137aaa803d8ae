/*
 * Shows one day of a temperature program as side-by-side columns, one per period, built from a
 * list of ProgramPeriodData. setPeriodData rebuilds the children through addViews: per period, an
 * optional top label, a time button and heat and cool setpoint buttons. The configuration setters
 * must therefore run before it, and setTempRanges before the first layout. onMeasure and onLayout
 * size children to the column width, fix the dashed-area height and place each setpoint button
 * vertically by scaling its value into the temperature range; onDraw then paints the
 * pressed-column highlight and the dashed separators. Touches go through a GestureDetector that
 * maps x to a column and reports taps to OnPeriodClickListener, while button clicks go to
 * OnProgramButtonClickListener with that period's data.
 */
package com.rensadex.Onyx;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * View for one day of a program
 *
 */
public class ProgramDay extends ViewGroup {

    /**
     * Type codes stored in each ProgramDayButton and passed to OnProgramButtonClickListener;
     * onLayout places time buttons along the bottom row and heat and cool buttons by their
     * setpoint.
     */
    public static final int PERIOD_TIME_BUTTON = 0;
    public static final int PERIOD_HEAT_BUTTON = 1;
    public static final int PERIOD_COOL_BUTTON = 2;

    /**
     * Receives the clicked button, its type code and the entry of the current period list at that
     * button's period index.
     */
    public interface OnProgramButtonClickListener {
        public void onClick(View v, int type, ProgramPeriodData data);
    }

    /**
     * Receives the column index computed in PeriodClickDetector.onDown; it can be 0 even when the
     * first period is disabled and its highlight is not drawn.
     */
    public interface OnPeriodClickListener {
        public void onClick(int period);
    }

    /**
     * Called once per period by addViews; returning null leaves that period without a label.
     */
    public interface TopLabelGenerator {
        public View createTopLabelForPeriod(int period, ProgramPeriodData data);
    }

    private Rect mPeriodClickRect = new Rect();
    private Paint mPeriodClickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Index of the pressed column, or -1 when none; set in onDown, cleared by cancelPeriodClick
     * and read by drawPeriodClickRect.
     */
    private int mPeriodClickDown = -1;
    GestureDetector mPeriodClickDetector;
    private OnPeriodClickListener mPeriodClickListener = null;

    /**
     * Labels keyed by period index, filled in addViews and cleared in setPeriodData.
     */
    public SparseArray<View> topLabels = new SparseArray<View>();


    /**
     * Height of the first label child, taken in onLayout; it pushes setpoint buttons down below
     * the labels and keeps its last value when there is no label.
     */
    private int mTopLabelHeight = 0;
    /**
     * Set from the view width in onSizeChanged and used by layout and drawing; onMeasure computes
     * its own local width instead.
     */
    private int mColumnWidth;
    private Path mColumnSeparatorPath = new Path();
    private Paint mColumnSeparatorPaint;
    private int mPrimaryColor = Color.WHITE;
    private int mSecondaryColor = Color.parseColor("#777777");
    private int mRedColor = Color.parseColor("#af190a");
    private int mBlueColor = Color.parseColor("#0068ed");
    private Paint mLinePaint;
    private Rect mTmpContainerRect = new Rect();
    /**
     * Bottom y of the separators and the highlight, and the lower limit for setpoint placement;
     * set in onLayout.
     */
    private int mDashedLineHeight = 0;
    private int mLineWidth;
    /**
     * One LayoutParams instance shared by every non-time child, so rewriting its width in
     * onMeasure updates all of them at once.
     */
    private ViewGroup.LayoutParams mChildLayoutParams = new ViewGroup.LayoutParams(0, 0);

    /**
     * Holds {max, min, max - min} from setTempRanges and is read by getTopForValue, so it must be
     * set before the first layout that has setpoint buttons.
     */
    private int[] mTempRange;
    private int mPeriodAmount = 4;
    private boolean hasTimeButtons = true;
    private boolean firstPeriodDisabled = true;
    /**
     * Gap in pixels between adjacent columns, added once per preceding column to every x position.
     */
    private int columnMargin = 0;

    private TopLabelGenerator mTopLabelGenerator = null;

    private boolean isCelsiusEnabled = false;
    private boolean disableButtonListeners = false;

    private ArrayList<ProgramPeriodData> mPeriodData = new ArrayList<ProgramPeriodData>();

    private int mDay;
    private OnProgramButtonClickListener mProgramButtonClickListener;

    public ProgramDay(Context context) {
        super(context);
        init(null);
    }

    public ProgramDay(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ProgramDay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        DisplayMetrics display = getResources().getDisplayMetrics();

        // ViewGroup skips onDraw by default; clearing this flag lets the separators and the
        // highlight be painted.
        setWillNotDraw(false);

        this.mPeriodClickDetector = new GestureDetector(getContext(), new PeriodClickDetector());

        // sets paint of Period Clicked area when clicked to be semi-transparent white
        mPeriodClickPaint.setStyle(Paint.Style.FILL);
        mPeriodClickPaint.setColor(Color.parseColor("#44FFFFFF"));

        // 1dp truncated to whole pixels, used as stroke width and as thickness of the setpoint
        // lines.
        mLineWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, display);
        // Dash pattern of 5dp drawn followed by a 3dp gap.
        float dashIntervals[] = new float[]{TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                display), TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, display)};

        mColumnSeparatorPaint = new Paint();
        mColumnSeparatorPaint.setAntiAlias(true);
        mColumnSeparatorPaint.setStyle(Paint.Style.STROKE);
        mColumnSeparatorPaint.setColor(mPrimaryColor);
        mColumnSeparatorPaint.setStrokeWidth(mLineWidth);
        mColumnSeparatorPaint.setPathEffect(new DashPathEffect(dashIntervals, 0));

        mLinePaint = new Paint();
        mLinePaint.setAntiAlias(false);
        mLinePaint.setStrokeWidth(mLineWidth);

        // Preview Data for Tools
        if (this.isInEditMode()) {
            // Sample data for the layout editor; these ranges give 90 over 50, a span of 40, and
            // the five entries match mPeriodAmount = 5, which addViews reads.
            setTempRanges(88, 50, 90, 52);
            mPeriodAmount = 5;

            mPeriodData.add(new ProgramPeriodData(1,0,50,90,10,0));
            mPeriodData.add(new ProgramPeriodData(1,1,69,71,11,0));
            mPeriodData.add(new ProgramPeriodData(1,2,71,75,12,0));
            mPeriodData.add(new ProgramPeriodData(1,3,69,71,22,0));
            mPeriodData.add(new ProgramPeriodData(1,4,50,90,23,0));

            addViews();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Keeps mColumnWidth in step with the real width so onLayout and onDraw use the same
        // column grid.
        mColumnWidth = getColumnWidthWithViewWidth(w);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Time buttons get the parent's spec with their own layout params, so they size to their
        // text, while labels and setpoint buttons are forced to exactly one column width. Buttons
        // that are GONE are skipped, but other children are measured regardless. This view takes
        // the spec sizes whatever their mode.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        int columnWidth = getColumnWidthWithViewWidth(viewWidth);

        int columnWidthMeasureSpec = MeasureSpec.makeMeasureSpec(columnWidth, MeasureSpec.EXACTLY);

        mChildLayoutParams.width = columnWidth;
        mChildLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child instanceof ProgramDayButton) {
                if (child.getVisibility() != View.GONE) {
                    if (((ProgramDayButton) child).getType() == PERIOD_TIME_BUTTON) {
                        measureChild(child, widthMeasureSpec, heightMeasureSpec);
                    } else {
                        child.setLayoutParams(mChildLayoutParams);
                        measureChild(child, columnWidthMeasureSpec, heightMeasureSpec);
                    }
                }
            } else {
                child.setLayoutParams(mChildLayoutParams);
                measureChild(child, columnWidthMeasureSpec, heightMeasureSpec);
            }
        }

        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = getChildCount();

        // find top label and lowest button
        boolean topLabelFound = false;
        boolean lowButtonFound = false;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child instanceof ProgramDayButton) {
                if (hasTimeButtons) {
                    mDashedLineHeight = getHeight() - child.getMeasuredHeight();
                } else {
                    mDashedLineHeight = getHeight();
                }
                lowButtonFound = true;
            } else {
                mTopLabelHeight = child.getMeasuredHeight();
                topLabelFound = true;
            }

            if (lowButtonFound && topLabelFound) {
                break;
            }
        }

        // Labels are placed by their order among label children, which equals their period only
        // when every earlier period also got a label.
        int topLabelCount = 0;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            int childHeight = child.getMeasuredHeight();
            if (child instanceof ProgramDayButton) {
                ProgramDayButton button = (ProgramDayButton) child;
                int type = button.getType();
                int period = button.getPeriod();
                if (type == PERIOD_TIME_BUTTON) {
                    // Starts half its measured width before the column's left boundary but spans a
                    // full column width: column width 100, margin 0, measured width 60 and period
                    // 1 give left 70 and right 170; for period 0 it starts left of x 0.
                    mTmpContainerRect.left = mColumnWidth * period - child.getMeasuredWidth() / 2 + columnMargin * period;
                    mTmpContainerRect.top = getHeight() - childHeight;
                    mTmpContainerRect.right = mTmpContainerRect.left + mColumnWidth;
                    mTmpContainerRect.bottom = mTmpContainerRect.top + childHeight;
                } else {
                    // Setpoint buttons read the current list by period index, so the list must
                    // still hold that index at layout time.
                    ProgramPeriodData data = mPeriodData.get(period);
                    int tempValue = type == PERIOD_HEAT_BUTTON ? data.heatSetpoint : data.coolSetpoint;
                    mTmpContainerRect.top = getTopForValue(type, tempValue, childHeight);
                    mTmpContainerRect.bottom = mTmpContainerRect.top + childHeight;
                    mTmpContainerRect.left = mColumnWidth * period + columnMargin * period;
                    mTmpContainerRect.right = mTmpContainerRect.left + mColumnWidth;

                    button.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                }
            } else {
                // label
                mTmpContainerRect.top = 0;
                mTmpContainerRect.left = mColumnWidth * topLabelCount + columnMargin * topLabelCount;
                mTmpContainerRect.right = mTmpContainerRect.left + mColumnWidth;
                mTmpContainerRect.bottom = mTmpContainerRect.top + mTopLabelHeight;

                topLabelCount++;
            }
            child.layout(mTmpContainerRect.left, mTmpContainerRect.top, mTmpContainerRect.right,
                    mTmpContainerRect.bottom);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawPeriodClickRect(canvas);

        drawColumnSeparators(canvas);

    }

    //function to find column width based on width of view
    private int getColumnWidthWithViewWidth(int width) {

        // Columns share what is left after the n - 1 gaps: width 1000, margin 20 and 4 periods
        // give (1000 - 60) / 4 = 235. mPeriodAmount must be above 0.
        int marginTotal = columnMargin * (mPeriodAmount - 1);

        int viewWidth = width - marginTotal;

        return viewWidth / mPeriodAmount;
    }

    private void drawPeriodClickRect(Canvas canvas) {
        // -1 means no column is pressed; period 0 is highlighted only when the first period is
        // enabled.
        if (mPeriodClickDown >= (firstPeriodDisabled ? 1 : 0)) {
            // The highlight spans one column from the top down to mDashedLineHeight, so it stops
            // above the time-button row.
            mPeriodClickRect.top = 0;
            mPeriodClickRect.left = mColumnWidth * mPeriodClickDown + columnMargin * mPeriodClickDown;
            mPeriodClickRect.right = mPeriodClickRect.left + mColumnWidth;
            mPeriodClickRect.bottom = mDashedLineHeight;

            canvas.drawRect(mPeriodClickRect, mPeriodClickPaint);
        }
    }

    /**
     * Each column gets its own path holding its left and right edge, so with a margin of 0
     * neighbouring edges are drawn twice on the same x. With a margin, each gap is bordered by two
     * lines.
     */
    private void drawColumnSeparators(Canvas canvas) {
        if (mColumnWidth > 0) {
            for (int i = 0; i < mPeriodAmount; i++) {
                // The path is reused, so it is rewound so that each draw holds only this column's
                // two lines with this column's paint color.
                mColumnSeparatorPath.rewind();

                mColumnSeparatorPath.moveTo(mColumnWidth * i + columnMargin * i, 0);
                mColumnSeparatorPath.lineTo(mColumnWidth * i + columnMargin * i, mDashedLineHeight);

                mColumnSeparatorPath.moveTo(mColumnWidth * (i + 1) + columnMargin * i, 0);
                mColumnSeparatorPath.lineTo(mColumnWidth * (i + 1) + columnMargin * i, mDashedLineHeight);

                mColumnSeparatorPaint.setColor(firstPeriodDisabled && i == mPeriodAmount ? mSecondaryColor : mPrimaryColor);
                canvas.drawPath(mColumnSeparatorPath, mColumnSeparatorPaint);

            }
        } else {
            // Used while mColumnWidth is not positive, for example before onSizeChanged has run:
            // single lines at multiples of mColumnWidth, ignoring the margin, with the last one
            // grey when the first period is disabled.
            for (int i = 1; i <= mPeriodAmount; i++) {
                mColumnSeparatorPath.rewind();
                mColumnSeparatorPath.moveTo(mColumnWidth * i, 0);
                mColumnSeparatorPath.lineTo(mColumnWidth * i, mDashedLineHeight);

                mColumnSeparatorPaint.setColor(firstPeriodDisabled && i == mPeriodAmount ? mSecondaryColor : mPrimaryColor);
                canvas.drawPath(mColumnSeparatorPath, mColumnSeparatorPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector claims down and tap events only when a period listener is set; an UP it
        // does not consume, for example after the finger moved, and any CANCEL fall through to
        // clear the highlight.
        if (mPeriodClickDetector.onTouchEvent(event)) {
            return true;
        }

        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                cancelPeriodClick();
                break;
        }

        return super.onTouchEvent(event);
    }

    private class PeriodClickDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Without a period listener the down is not claimed and no column is highlighted.
            if (mPeriodClickListener == null) {
                return false;
            }

            float x = e.getAxisValue(MotionEvent.AXIS_X);
            // The pressed column comes from splitting the full width evenly, without columnMargin.
            // Width 400 and 4 periods give 100 px steps, so x 250 selects period 2; getWidth() /
            // mPeriodAmount is integer division, so the pixels it leaves at the right edge belong to the
            // last column.
            mPeriodClickDown = Math.min((int) Math.floor(x / (getWidth() / mPeriodAmount)), mPeriodAmount - 1);
            invalidate();

            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (mPeriodClickListener == null) {
                return false;
            }

            // Reports the column stored on the down, then clears the highlight.
            mPeriodClickListener.onClick(mPeriodClickDown);
            cancelPeriodClick();

            return true;
        }
    }

    private void cancelPeriodClick() {
        mPeriodClickDown = -1;
        invalidate();
    }

    /**
     * Keeps a reference to the caller's list rather than a copy; layout and button clicks later
     * read it by index. The list needs at least mPeriodAmount entries, and every child is rebuilt.
     */
    public void setPeriodData(int day, ArrayList<ProgramPeriodData> periodData) {
        mDay = day;
        mPeriodData = periodData;

        removeAllViews();
        topLabels.clear();

        addViews();
    }

    public void setTempRanges(int maxTempHeat, int minTempHeat, int maxTempCool, int minTempCool) {
        int maxTemp = Math.max(maxTempHeat, maxTempCool);
        int minTemp = Math.min(minTempHeat, minTempCool);

        // Heat and cool share one scale: (88, 50, 90, 52) gives max 90, min 50 and span 40.
        mTempRange = new int[]{maxTemp, minTemp, maxTemp - minTemp};
    }

    public void setOnProgramButtonClickListener(OnProgramButtonClickListener listener) {
        mProgramButtonClickListener = listener;
    }

    public void setOnPeriodClickListener (OnPeriodClickListener listener)
    {
        mPeriodClickListener = listener;
    }

    public View getTopLabelView(int index) {
        return topLabels.get(index);
    }

    public void setTopLabelGenerator(TopLabelGenerator generator)
    {
        mTopLabelGenerator = generator;
    }

    /**
     * These setters only store values and neither rebuild children nor request layout; they take
     * effect at the next setPeriodData, which reads all of them through addViews, or at the next
     * measure and layout for the margin and period count.
     */
    public void setHasTimeButtons(boolean value)
    {
        hasTimeButtons = value;
    }

    public void setFirstPeriodDisabled(boolean value)
    {
        firstPeriodDisabled = value;
    }

    public void setPeriodAmount(int amount)
    {
        mPeriodAmount = amount;
    }

    public void setColumnMargin(int margin)
    {
        columnMargin = margin;
    }

    public void setCelsiusEnabled(boolean value)
    {
        isCelsiusEnabled = value;
    }

    public void setDisableButtonListeners(boolean value)
    {
        disableButtonListeners = value;
    }

    private void addViews() {
        // Paddings of 8dp, 10dp and 16dp converted to pixels; the time buttons use the smaller
        // pair and the setpoint buttons the larger.
        int smallPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getContext().getResources().getDisplayMetrics());
        int smallVerticalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getContext().getResources().getDisplayMetrics());
        int largePadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getContext().getResources().getDisplayMetrics());

        // Children are added per period in the order label, time, heat, cool, which the first pass
        // in onLayout relies on.
        for (int i = 0; i < mPeriodAmount; i++) {
            // setup top label
            View topLabel = null;
            if (mTopLabelGenerator != null) {
                topLabel = mTopLabelGenerator.createTopLabelForPeriod(i, mPeriodData.get(i));
            }
            if (topLabel != null) {
                topLabels.put(i, topLabel);
                addView(topLabel);
            }

            // setup data for day button
            ProgramPeriodData periodData = null;
            if (i < mPeriodAmount) {
                periodData = mPeriodData.get(i);
            }

            // setup button for given period
            if (hasTimeButtons) {
                ProgramDayButton button = new ProgramDayButton(getContext(), PERIOD_TIME_BUTTON,
                        i);
                button.setPadding(smallPadding, smallVerticalPadding, smallPadding, smallVerticalPadding);
                // With the first period disabled, period 0's time button shows the midnight string
                // with no background, tag or listeners.
                if (firstPeriodDisabled && (i == 0 || i == mPeriodAmount)) {
                    button.setText(getResources().getString(R.string.program_day_midnight));
                    button.setDrawBackground(false);
                } else {
                    // Formats the hour, minute and time-of-day strings of the period data into the
                    // time resource; the tag carries the same data object.
                    button.setText(getResources().getString(R.string.program_day_time,
                            periodData.getStringHour(), periodData.getStringMinute(), periodData.getStringTimeOfDay()));
                    button.setTag(periodData);
                    // With listeners disabled, buttons are display-only and also get no press
                    // feedback.
                    if(!disableButtonListeners) {
                        button.setOnClickListener(new ProgramDayButtonClick());
                        button.setOnTouchListener(new ProgramDayButtonTouch());
                    }
                }
                addView(button);
            }

            if (!firstPeriodDisabled || i != mPeriodAmount) {
                // Heat buttons
                ProgramDayButton heatButton = new ProgramDayButton(getContext(), PERIOD_HEAT_BUTTON, i);
                // Only the label text is converted with UTTempSetpoint.fahrenheitToCelcius; layout
                // still uses the raw setpoint, so setTempRanges must use the same unit as the
                // setpoint fields.
                if (isCelsiusEnabled) {
                    heatButton.setText(getResources().getString(
                            R.string.program_day_setpoint_celsius, UTTempSetpoint
                            .fahrenheitToCelcius(periodData.heatSetpoint)));
                } else {
                    heatButton.setText(getResources().getString(
                            R.string.program_day_setpoint, periodData.heatSetpoint));
                }

                heatButton.setTag(periodData);
                heatButton.setPadding(largePadding, largePadding, largePadding, largePadding);
                // Period 0, when disabled, gets no background and no listeners; the constructor
                // greys its text and onDraw greys its line.
                if (firstPeriodDisabled && i == 0) {
                    heatButton.setDrawBackground(false);
                } else {
                    if(!disableButtonListeners) {
                        heatButton.setOnClickListener(new ProgramDayButtonClick());
                        heatButton.setOnTouchListener(new ProgramDayButtonTouch());
                    }
                }
                addView(heatButton);

                //Cool Buttons
                ProgramDayButton coolButton = new ProgramDayButton(getContext(), PERIOD_COOL_BUTTON, i);
                if (isCelsiusEnabled) {
                    coolButton.setText(getResources().getString(
                            R.string.program_day_setpoint_celsius, UTTempSetpoint
                            .fahrenheitToCelcius(periodData.coolSetpoint)));
                } else {
                    coolButton.setText(getResources().getString(
                            R.string.program_day_setpoint, periodData.coolSetpoint));
                }

                coolButton.setTag(periodData);
                coolButton.setPadding(largePadding, largePadding, largePadding, largePadding);
                if (firstPeriodDisabled && i == 0) {
                    coolButton.setDrawBackground(false);
                } else {
                    if(!disableButtonListeners) {
                        coolButton.setOnClickListener(new ProgramDayButtonClick());
                        coolButton.setOnTouchListener(new ProgramDayButtonTouch());
                    }
                }
                addView(coolButton);
            } else {
                break;
            }
        }
    }

    /**
     * Maps a setpoint to a button top, with the range max at the top. Dashed height 600, label 100
     * and button 100 leave 300 px for a span of 40, so 7.5 px per degree. Cool 75 under max 90
     * gives 100 + 112 = 212. Heat 70 gives 100 + 150 + 100 = 350, since heat buttons are shifted
     * down one button height. Subtracting two button heights keeps a cool button at max and a heat
     * button at min inside the dashed area.
     */
    private int getTopForValue(int type, int value, int height) {
        int valueOffset = mTempRange[0] - value;
        int tempHeight = mDashedLineHeight - mTopLabelHeight - height * 2;
        float valueOffsetPercent = (float) tempHeight / (float) mTempRange[2];

        return mTopLabelHeight + (int) (valueOffsetPercent * valueOffset) + (type == PERIOD_HEAT_BUTTON ? height : 0);
    }

    /**
     * Press feedback: on down the text alpha drops to 76 (255 * 0.3 truncated) and is restored to
     * 255 on up or cancel, keeping the RGB. Returning false lets the click listener still run.
     */
    private class ProgramDayButtonTouch implements OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            TextView tv = (TextView) v;
            int textColor = tv.getCurrentTextColor();
            if (action == MotionEvent.ACTION_DOWN) {
                tv.setTextColor(Color.argb((int) (255 * 0.3), Color.red(textColor),
                        Color.green(textColor), Color.blue(textColor)));
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                tv.setTextColor(Color.argb(255 * 1, Color.red(textColor),
                        Color.green(textColor), Color.blue(textColor)));
            }
            return false;
        }
    }

    private class ProgramDayButtonClick implements OnClickListener {

        @Override
        public void onClick(View v) {
            // The period index, not the tag, selects the data, so the callback sees the current
            // list's entry.
            ProgramDayButton button = (ProgramDayButton) v;

            if (mProgramButtonClickListener != null) {
                mProgramButtonClickListener.onClick(v, button.getType(), mPeriodData.get(button.getPeriod()));
            }
        }
    }

    /**
     * Program Day Button. Currently used for TIME, HEAT, and COOL
     */
    private class ProgramDayButton extends TextView {
        /**
         * One of the PERIOD_* type codes and the column index of the period this button belongs
         * to.
         */
        private int mType;
        private int mPeriod;

        private Paint mBackgroundPaint;
        private RectF mBackgroundRectF = new RectF();
        private Rect mBackgroundRect = new Rect();
        private float mBorderRadius;
        /**
         * Inset in pixels (6dp) between the view bounds and the drawn background shape.
         */
        private int mBackgroundPad;

        private boolean mDrawBackground = true;

        public ProgramDayButton(Context context, int type, int period) {
            super(context);

            mType = type;
            mPeriod = period;

            mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mBackgroundPaint.setColor(Color.parseColor("#363636"));
            mBorderRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
            mBackgroundPad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getContext().getResources().getDisplayMetrics());

            int textColor = mPrimaryColor;
            // Buttons of period 0 are drawn in the secondary grey when the first period is
            // disabled.
            if (firstPeriodDisabled)
            {
                if(mPeriod == 0 || mPeriod == mPeriodAmount) {
                    textColor = mSecondaryColor;
                }
            }

            setTextColor(textColor);
            // Time text is 14sp and setpoint text 16sp.
            setTextSize(TypedValue.COMPLEX_UNIT_SP, mType == PERIOD_TIME_BUTTON ? 14 : 16);
        }

        public int getType() {
            return mType;
        }

        public int getPeriod() {
            return mPeriod;
        }

        /**
         * False hides the background shape only; the setpoint line and the text are still drawn.
         */
        public void setDrawBackground(boolean value) {
            mDrawBackground = value;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Order matters: background first, then the setpoint line, then super.onDraw paints
            // the text on top.
            if (mDrawBackground && (mType == PERIOD_HEAT_BUTTON || mType == PERIOD_COOL_BUTTON)) {
                if(isCelsiusEnabled) {
                    TextPaint paint = getPaint();

                    // Builds a pill around the text bounds, which are relative to the baseline.
                    // With a pad of 6 and bounds left 0, right 40, top -20, bottom 0 it becomes 64
                    // x 41, is moved to the origin and then centered, so in a 100 x 80 view it
                    // spans (18, 19.5) to (82, 60.5). A corner radius of half the height rounds
                    // the ends fully.
                    paint.getTextBounds(getText().toString(), 0, getText().length(), mBackgroundRect);

                    mBackgroundRectF.left = mBackgroundRect.left - mBackgroundPad * 2;
                    mBackgroundRectF.top = mBackgroundRect.bottom - mBackgroundPad * 1.75f;
                    mBackgroundRectF.right = mBackgroundRect.right + mBackgroundPad * 2;
                    mBackgroundRectF.bottom = -mBackgroundRect.top + mBackgroundPad * 1.75f;

                    mBackgroundRectF.offset(-mBackgroundRectF.left, -mBackgroundRectF.top);
                    mBackgroundRectF.offset(getMeasuredWidth() / 2 - mBackgroundRectF.width() / 2.0f,
                            getMeasuredHeight() / 2 - mBackgroundRectF.height() / 2.0f);

                    canvas.drawRoundRect(mBackgroundRectF, mBackgroundRectF.height()/2, mBackgroundRectF.height()/2, mBackgroundPaint);
                }
                else
                {
                    // Circle centered in the view, inset by the pad: a 100 x 80 view gives radius
                    // 34.
                    canvas.drawCircle(getWidth()/2, getHeight()/2, Math.min(getWidth(), getHeight()) / 2 - mBackgroundPad, mBackgroundPaint);
                }
            } else if (mDrawBackground && mType == PERIOD_TIME_BUTTON) {
                // Full-width rounded rectangle, inset by the pad at top and bottom only.
                mBackgroundRectF.left = 0;
                mBackgroundRectF.top = mBackgroundPad;
                mBackgroundRectF.right = getMeasuredWidth();
                mBackgroundRectF.bottom = getMeasuredHeight() - mBackgroundPad;

                canvas.drawRoundRect(mBackgroundRectF, mBorderRadius, mBorderRadius, mBackgroundPaint);
            }
            // The heat line runs along the top edge and the cool line along the bottom edge. With
            // getTopForValue both land at label height plus scaled offset plus one button height,
            // so each line marks its setpoint, with the heat button below it and the cool button
            // above it.
            if (mType == PERIOD_HEAT_BUTTON) {
                mLinePaint.setColor(firstPeriodDisabled && mPeriod == 0 ? mSecondaryColor : mRedColor);

                canvas.drawRect(-(getWidth() / 2), 0, getWidth(), mLineWidth, mLinePaint);
            } else if (mType == PERIOD_COOL_BUTTON) {
                mLinePaint.setColor(firstPeriodDisabled && mPeriod == 0 ? mSecondaryColor : mBlueColor);

                canvas.drawRect(-(getWidth() / 2), getHeight() - mLineWidth, getWidth(), getHeight(), mLinePaint);
            }

            super.onDraw(canvas);
        }
    }

}
