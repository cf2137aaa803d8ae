/*
 * Picks the text size that best fills the view's content area. It steps the size up in 2-pixel
 * steps from 10 px and keeps the last size whose text width and line height still fit. The content
 * size is recorded on each size change, and the fit is redone on every size or text change.
 */
package com.rensadex.Onyx;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/*
    A special textview that adjusts its own text size to
    best fit its width and height
 */
public class AutoAdjustTextView extends TextView {

    float mWidth;
    float mHeight;
    int mMaxTextSize;

    public AutoAdjustTextView(Context context) {
        super(context);
        init(context, null);
    }

    public AutoAdjustTextView(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context, attrs);
    }

    public AutoAdjustTextView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        init(context, attrs);

    }

    void init(Context context, AttributeSet attrs){

        // Without the attribute, the maximum defaults to Integer.MAX_VALUE, so only width and
        // height limit the size.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AutoAdjustTextView);
        // first attribute of the styleable holds the maximum text size
        mMaxTextSize = a.getDimensionPixelSize(R.styleable.AutoAdjustTextView_aatv_maxTextSize, Integer.MAX_VALUE);

        a.recycle();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Padding is taken off so the fit is tested against the content area only.
        mWidth = w - (getPaddingLeft() + getPaddingRight());
        mHeight = h - (getPaddingTop() + getPaddingBottom());
        resizeText();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        resizeText();
    }

    private void resizeText(){

        // Before the first onSizeChanged both sizes are still zero, so text set earlier is left
        // alone until layout.
        if(getText().length()==0 || mWidth==0 || mHeight==0)
            return;

        int size=10;
        TextPaint textPaint = new TextPaint(this.getPaint());
        textPaint.setTextSize(size);

        while(textPaint.measureText(getText().toString())<=mWidth &&
              (textPaint.getFontMetrics().bottom-textPaint.getFontMetrics().top)<=mHeight &&
                size<=mMaxTextSize){
            size+=2;
            textPaint.setTextSize(size);
        }

        // The loop stops one step past the last size that fit, so step back; e.g. with a max of
        // 15, sizes 10, 12 and 14 pass, 16 fails the max check, giving 14.
        size-=2;

        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    public void setMaxTextSize(int value){
        // No resize runs here, so the new maximum applies only at the next size or text change.
        mMaxTextSize = value;
    }

}
