package com.rensadex.OnyxCML.Views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import com.zendara.Connect.R;

/**
 * One segment of a tab group (e.g. the holiday occurrence and weekday rows). It takes its own
 * clicks, so a click listener receives this view, and its look follows isSelected() through a
 * state_selected background. A background given in XML is kept; otherwise the tab background is
 * used with white text.
 */
public class TabButton extends AppCompatTextView {

    public TabButton(Context context) {
        super(context);
        init();
    }

    public TabButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TabButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setClickable(true);
        setFocusable(true);
        setGravity(Gravity.CENTER);
        if (getBackground() == null) {
            setBackgroundResource(R.drawable.tab_button_background);
            setTextColor(Color.WHITE);
        }
    }
}
