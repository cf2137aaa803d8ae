package com.rensadex.Onyx;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A one-line title that can change its text by sliding the old text up and out while the new
 * text slides in from below. Reads android:textSize, android:textStyle and android:textColor
 * from its layout (default 18sp, bold, white).
 */
public class SlidingTextView extends FrameLayout {

    // Must stay in ascending order of attribute id.
    private static final int[] ATTRS = {android.R.attr.textSize, android.R.attr.textStyle, android.R.attr.textColor};
    private static final long DURATION = 300;

    private TextView mCurrent;
    private TextView mOther;

    public SlidingTextView(Context context) {
        this(context, null);
    }

    public SlidingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        float size = a.getDimension(0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                getResources().getDisplayMetrics()));
        int style = a.getInt(1, Typeface.BOLD);
        int color = a.getColor(2, Color.WHITE);
        a.recycle();

        mCurrent = makeLabel(size, style, color);
        mOther = makeLabel(size, style, color);
        mOther.setVisibility(View.INVISIBLE);
    }

    private TextView makeLabel(float size, int style, int color) {
        TextView label = new TextView(getContext());
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        label.setTypeface(label.getTypeface(), style);
        label.setTextColor(color);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setGravity(Gravity.CENTER);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return label;
    }

    /**
     * Shows the text. When animated, the old text slides out; an unchanged text is left as is.
     */
    public void setText(CharSequence text, boolean animated) {
        if (text == null) {
            text = "";
        }
        if (TextUtils.equals(text, mCurrent.getText())) {
            return;
        }
        mCurrent.animate().cancel();
        mOther.animate().cancel();
        if (!animated || getHeight() == 0) {
            mOther.setVisibility(View.INVISIBLE);
            mCurrent.setTranslationY(0);
            mCurrent.setText(text);
            return;
        }

        TextView old = mCurrent;
        mCurrent = mOther;
        mOther = old;

        int height = getHeight();
        mCurrent.setText(text);
        mCurrent.setTranslationY(height);
        mCurrent.setVisibility(View.VISIBLE);
        mCurrent.animate().translationY(0).setDuration(DURATION).start();
        old.animate().translationY(-height).setDuration(DURATION)
                .withEndAction(() -> old.setVisibility(View.INVISIBLE)).start();
    }
}
