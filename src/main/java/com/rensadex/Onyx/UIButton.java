/*
 * A compound view inflated from ui_button that stacks an optional active-indicator image, an image
 * button and an optional white caption vertically and centred. init finds the child views first
 * and then applies the XML attributes through the same public setters that callers use at runtime.
 * Click and touch listeners are forwarded to the inner image button, which dims while pressed.
 * Enabled state is shown through alpha and the active state through the indicator's visibility.
 */
package com.rensadex.Onyx;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class UIButton extends LinearLayout {

  ImageView mIndicatorView;
  ImageButton mButtonView;
  TextView mTextView;

  /**
   * Can become null when the uib_text attribute is absent, because getString returns null then;
   * setText copes with that.
   */
  String mText = "";
  int mSrc;
  boolean mIsEnabled = true;
  boolean mIsActive = false;
  boolean mHasActiveIndicator = false;
  boolean mHasTitle = true;

  public UIButton(Context context) {
    super(context);
    init(null);
  }

  public UIButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(attrs);
  }

  public UIButton(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(attrs);
  }

  /**
   * Every constructor calls this; the code-only constructor passes null attrs, which keeps the
   * field defaults.
   */
  private void init(AttributeSet attrs) {
    // Inflate the view layout, e.g. see res/layout/ui_button.xml
    inflate(getContext(), R.layout.ui_button, this);
    setOrientation(LinearLayout.VERTICAL);
    setGravity(Gravity.CENTER);

    // Get views inside the custom layout
    mIndicatorView = (ImageView) findViewById(R.id.button_active_indicator);
    mButtonView = (ImageButton) findViewById(R.id.button_icon);
    mTextView = (TextView) findViewById(R.id.button_text);
    mTextView.setTextColor(Color.WHITE);

    // Load attributes (indices into R.styleable.UIButton)
    if (attrs!=null) {
      TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.UIButton);
      mHasTitle = typedArray.getBoolean(R.styleable.UIButton_uib_hasTitle, true);
      mHasActiveIndicator = typedArray.getBoolean(R.styleable.UIButton_uib_hasActiveIndicator, false);
      mText = typedArray.getString(R.styleable.UIButton_uib_text);
      mSrc = typedArray.getResourceId(R.styleable.UIButton_uib_src, 0);
      // Frees the styled attributes once read; they must not be used after this.
      typedArray.recycle();
    }

    // Initialize views
    setHasTitle(mHasTitle);
    setText(mText);
    setHasActiveIndicator(mHasActiveIndicator);
    setSrc(mSrc);
    mButtonView.setOnTouchListener(new UIButtonTouch());
  }

  public void setText(String text) {
    mText = text;
    // A null is stored as is in mText but shown as an empty caption.
    if (text == null) {
      text = "";
    }
    mTextView.setText(text);
  }

  public void setText(int resourceId) {
    String text = getContext().getString(resourceId);
    setText(text);
  }

  public void setHasTitle(boolean hasTitle) {
    mHasTitle = hasTitle;
    mTextView.setVisibility((hasTitle ? View.VISIBLE : View.GONE));
  }

  public void setHasActiveIndicator(boolean hasActiveIndicator) {
    mHasActiveIndicator = hasActiveIndicator;
    // With an indicator the view starts INVISIBLE, keeping its space so switching the active state
    // never shifts the layout; without one it is GONE and takes no space.
    mIndicatorView.setVisibility((hasActiveIndicator ? View.INVISIBLE : View.GONE));
  }

  public void setSrc(int src) {
    mSrc = src;
    mButtonView.setImageResource(mSrc);
  }

  @Override
  public void setEnabled(boolean isEnabled) {
    // Only the inner image button is switched, and it is drawn at half alpha while disabled.
    mIsEnabled = isEnabled;

    mButtonView.setEnabled(mIsEnabled);
    mButtonView.setAlpha(mIsEnabled ? 1.0f : 0.5f);
  }

  public void setActive(boolean isActive) {
    mIsActive = isActive;
    // Has no visible effect unless the button was given an active indicator.
    if (mHasActiveIndicator) {
      mIndicatorView.setVisibility((isActive ? View.VISIBLE : View.INVISIBLE));
    }
  }

  @Override
  public void setOnClickListener(View.OnClickListener onClickListener) {
    mButtonView.setOnClickListener(onClickListener);
  }

  @Override
  public void setOnTouchListener(View.OnTouchListener onTouchListener) {
    // A view holds one touch listener, so a listener passed here replaces the pressed-state
    // dimming set in init.
    mButtonView.setOnTouchListener(onTouchListener);
  }

  // Dims the button while it is pressed
  class UIButtonTouch implements View.OnTouchListener {

    @Override
    public boolean onTouch(View view, MotionEvent event) {
      int action = event.getAction();
      switch (action) {
        case MotionEvent.ACTION_DOWN:
          // Alpha is restored on up or cancel, so a press that ends in a cancel does not leave the
          // button dim.
          view.setAlpha(0.5f);
          break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
          view.setAlpha(1.0f);
          break;
      }

      // so that the onclick still fires.
      return false;
    }
  }
}
