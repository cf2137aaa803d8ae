/*
 * Reserves a strip under every row except the last of a vertical RecyclerView and paints the
 * divider drawable into it across the padded width. getItemOffsets sizes the strip and onDraw
 * paints it, and both use the same last-row test and dividerHeight.
 */
package com.rensadex.OnyxCML.Utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the given drawable, at its intrinsic height, between the rows of a vertical list. No
 * divider follows the last row. A drawable without an intrinsic height (e.g. a plain colour) is
 * drawn 1 px high.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * When this is null, no space is reserved and nothing is drawn.
     */
    private final Drawable mDivider;

    public DividerItemDecoration(Context context, @DrawableRes int drawableRes) {
        mDivider = ContextCompat.getDrawable(context, drawableRes);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // The last row is state.getItemCount() - 1; with 4 items, rows 0 to 2 get a bottom offset.
        if (mDivider != null && position != RecyclerView.NO_POSITION && position < state.getItemCount() - 1) {
            outRect.set(0, 0, 0, dividerHeight());
        } else {
            // Rows without an adapter position, such as ones being removed, get no offset.
            outRect.setEmpty();
        }
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (mDivider == null) {
            return;
        }
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION || position >= state.getItemCount() - 1) {
                continue;
            }
            // translationY is added so the divider moves with a row that is animating.
            int top = child.getBottom() + Math.round(child.getTranslationY());
            mDivider.setBounds(left, top, right, top + dividerHeight());
            mDivider.draw(c);
        }
    }

    private int dividerHeight() {
        // A height of at least 1 px keeps a drawable without an intrinsic height visible.
        return Math.max(1, mDivider.getIntrinsicHeight());
    }
}
