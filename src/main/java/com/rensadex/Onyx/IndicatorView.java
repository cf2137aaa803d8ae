/*
 * Draws one page indicator: either a filled circle, white when active and dark grey otherwise, or,
 * when marked as home, a home icon scaled to the view. setIsHome must be called before the view is
 * laid out, because the scaled icon is built only in onSizeChanged, and onDraw uses it whenever
 * the home flag is set.
 */
package com.rensadex.Onyx;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class IndicatorView extends View {

	boolean mIsActive = false;
	boolean mIsHome   = false;

	int mInactiveColor = Color.parseColor("#333333");
	int mActiveColor   = Color.WHITE;

	Paint  mPaint;
	Bitmap mHomeBitmap;

	public IndicatorView(Context context) {
		super(context);
		init();
	}

	private void init() {
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Paint.Style.FILL);
	}

	public boolean getIsActive() {
		return mIsActive;
	}

	/**
	 * Redraws at once so the circle picks up the new colour.
	 */
	public void setIsActive(boolean isActive) {
		this.mIsActive = isActive;
		this.invalidate();
	}

	public boolean isHome() {
		return mIsHome;
	}

	public void setIsHome(boolean isHome) {
		this.mIsHome = isHome;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		if (mIsHome) {
			Bitmap bitmap  = BitmapFactory.decodeResource(getResources(), R.drawable.home_icon);
			float imgRatio_wh = (float) bitmap.getWidth() / (float) bitmap.getHeight();
			int width  = w;
			int height = h;

			// Fits the icon's longer side to the view. A 100x50 icon in a 40x40 view has ratio 2,
			// so the width stays 40 and the height becomes round(40 / 2) = 20. A square icon takes
			// the else branch and matches the height.
			if (bitmap.getWidth() > bitmap.getHeight()) {
				height = Math.round((float) width / imgRatio_wh);
			} else {
				width = Math.round((float) height * imgRatio_wh);
			}

			mHomeBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (!mIsHome) {
			mPaint.setColor(mIsActive ? mActiveColor : mInactiveColor);
			canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 2, mPaint);
		} else {
			mPaint.setColor(Color.WHITE);
			canvas.drawBitmap(mHomeBitmap, 0, 0, mPaint);
		}
	}
}
