/*
 * Controls the thermostat fan mode through fanStg, a local bit-flag copy of the model's FanStg1
 * value. The fan button toggles between the Off and Low flags. The arrow buttons step the interval
 * flag through 15, 30, 45 and Always. Each change redraws the screen first, then writes fanStg to
 * the model. While that write is pending, isModelUpdating blocks model-driven refreshes and arrow
 * clicks, so the old value cannot overwrite the local change. setupViewProperties must run before
 * attachListeners, which uses the buttons it finds.
 */
package com.rensadex.Onyx;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mitenia.aylasdk.AylaDatapoint;

public class DeviceFanFragment extends DeviceFragmentAbstract {

	/**
	 * Bit flags mirroring FanStg1; the FanStg1Enum values are OR'd in and tested with AND.
	 */
	public int fanStg;

	public UIButton fanButton;
	public UIButton rightButton;
	public UIButton leftButton;
	public TextView fanText;

	/**
	 * Set by updateModel and cleared by the write handler's default runnable.
	 */
	public boolean isModelUpdating = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.device_fan_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setupViewProperties();
		attachListeners();
	}

	public void setupViewProperties() {
		if (getView() == null) return;

		fanButton = (UIButton) getView().findViewById(R.id.fan_mode_button);
		rightButton = (UIButton) getView().findViewById(R.id.right_arrow);
		leftButton = (UIButton) getView().findViewById(R.id.left_arrow);
		fanText = (TextView) getView().findViewById(R.id.fan_mode_text);
	}

	public void attachListeners() {
		fanButton.setOnClickListener(new FanButtonClick());
		rightButton.setOnClickListener(new ArrowButtonClick(ArrowButtonClick.RIGHT));
		leftButton.setOnClickListener(new ArrowButtonClick(ArrowButtonClick.LEFT));
	}

	/**
	 * Off set: clear Off and set Low. Otherwise, Low set: set Off and clear Low. When neither flag
	 * is set, nothing changes. Interval bits are left as they are.
	 */
	public void handleFan() {
		if ((fanStg & UTTStatModel.FanStg1Enum.FanStg1Off.getValue()) > 0) {
			fanStg &= ~UTTStatModel.FanStg1Enum.FanStg1Off.getValue();
			fanStg |= UTTStatModel.FanStg1Enum.FanStg1Low.getValue();
			updatePresentation();
			updateModel();
		}
		else if ((fanStg & UTTStatModel.FanStg1Enum.FanStg1Low.getValue()) > 0) {
			fanStg |= UTTStatModel.FanStg1Enum.FanStg1Off.getValue();
			fanStg &= ~UTTStatModel.FanStg1Enum.FanStg1Low.getValue();
			updatePresentation();
			updateModel();
		}
	}

	public void updateLocalModel() {
		// A value not yet arrived reads as 0, which sets no flag.
		fanStg = getModel().FanStg1.getValue() == null ? 0 : (Integer)getModel().FanStg1.getValue();
	}

	public void updatePresentation() {
		// With no value from the model yet, the arrows and interval text are hidden and the button
		// shows the auto label.
		if (getModel().FanStg1 == null || getModel().FanStg1.getValue() == null) {
			leftButton.setVisibility(View.INVISIBLE);
			rightButton.setVisibility(View.INVISIBLE);
			fanText.setVisibility(View.INVISIBLE);
			fanButton.setText(R.string.fan_mode_button_auto);
			return;
		}

		// Off is checked before Low, so a value with both flags set is drawn as auto.
		if ((fanStg & UTTStatModel.FanStg1Enum.FanStg1Off.getValue()) > 0) {
			leftButton.setVisibility(View.INVISIBLE);
			rightButton.setVisibility(View.INVISIBLE);
			fanText.setVisibility(View.INVISIBLE);
			fanButton.setText(R.string.fan_mode_button_auto);
		}
		else if ((fanStg & UTTStatModel.FanStg1Enum.FanStg1Low.getValue()) > 0) {
			fanButton.setText(R.string.fan_mode_button_on);

			// Subclasses can return false to keep the arrows hidden.
			if (hasArrowButtons()) {
				leftButton.setVisibility(View.VISIBLE);
				rightButton.setVisibility(View.VISIBLE);
			}

			fanText.setVisibility(View.VISIBLE);

			// The first set interval flag in the order 15, 30, 45, Always picks the text; if none
			// is set, the previous text stays.
			if ((fanStg & UTTStatModel.FanStg1Enum.FanStg115.getValue()) > 0) {
				fanText.setText(getString(R.string.fan_mode_text_interval, 15));
			}
			else if ((fanStg & UTTStatModel.FanStg1Enum.FanStg130.getValue()) > 0) {
					fanText.setText(getString(R.string.fan_mode_text_interval, 30));
			}
			else if ((fanStg & UTTStatModel.FanStg1Enum.FanStg145.getValue()) > 0) {
					fanText.setText(getString(R.string.fan_mode_text_interval, 45));
			}
			else if ((fanStg & UTTStatModel.FanStg1Enum.FanStg1Always.getValue()) > 0) {
					fanText.setText(getString(R.string.fan_mode_text_always));
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Both the model and the FanStg1 property must exist before their values are read.
		if(getModel() == null || getModel().FanStg1 == null) return;

		updateLocalModel();
		updatePresentation();
	}

	@Override
	public void onModelUpdate(String action) {
		if(getModel() == null || getModel().FanStg1 == null) return;

		// Ignores model updates while this fragment's own write is pending.
		if (isModelUpdating) return;

		updateLocalModel();
		updatePresentation();
	}

	@Override
	void onViewPagerFocus() {
		super.onViewPagerFocus();

		OnyxApplication.trackView("Fan");
	}

	public void updateModel() {
		isModelUpdating = true;
		onModelUpdate(null);

		// Wraps the current fanStg as the new property value.
		AylaDatapoint datapoint = new AylaDatapoint<>(fanStg);

		getModel().setProperty(getModel().FanStg1, datapoint,
			new AylaHandler(this)
				.setOnDefault(new AylaRunnable() {
					@Override
					public void run() {
						// Runs whatever the outcome of the write, so later model updates refresh
						// the screen again.
						isModelUpdating = false;
					}
				})
		);
	}

	/**
	 * Hook that subclasses can override.
	 */
	public boolean hasArrowButtons() { return true; }

	public class FanButtonClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			handleFan();
		}
	}

	class ArrowButtonClick implements View.OnClickListener {
		public final static int LEFT = 0;
		public final static int RIGHT = 1;

		private int mDirection;

		ArrowButtonClick(int direction) { mDirection = direction; }

		@Override
		public void onClick(View v) {
			// Clicks are dropped while a write is pending.
			if (isModelUpdating) return;

			if (((fanStg & UTTStatModel.FanStg1Enum.FanStg1Off.getValue()) > 0 ||
				 (fanStg & UTTStatModel.FanStg1Enum.FanStg1Low.getValue()) > 0)) {
				// Right steps 15 to 30 to 45 to Always and back to 15; left steps the other way.
				// Each step clears all bits above the lowest four, then sets the new interval
				// flag. For example, Low with 30 plus a right click keeps Low and sets 45.
				if ((fanStg & UTTStatModel.FanStg1Enum.FanStg115.getValue()) > 0) {
					fanStg &= 0xF;

					fanStg |= (mDirection == LEFT ? UTTStatModel.FanStg1Enum.FanStg1Always :
											  UTTStatModel.FanStg1Enum.FanStg130).getValue();
				}
				else if ((fanStg & UTTStatModel.FanStg1Enum.FanStg130.getValue()) > 0) {
					fanStg &= 0xF;

					fanStg |= (mDirection == LEFT ? UTTStatModel.FanStg1Enum.FanStg115 :
							UTTStatModel.FanStg1Enum.FanStg145).getValue();
				}
				else if ((fanStg & UTTStatModel.FanStg1Enum.FanStg145.getValue()) > 0) {
					fanStg &= 0xF;

					fanStg |= (mDirection == LEFT ? UTTStatModel.FanStg1Enum.FanStg130 :
							UTTStatModel.FanStg1Enum.FanStg1Always).getValue();
				}
				else if ((fanStg & UTTStatModel.FanStg1Enum.FanStg1Always.getValue()) > 0) {
					fanStg &= 0xF;

					fanStg |= (mDirection == LEFT ? UTTStatModel.FanStg1Enum.FanStg145 :
							UTTStatModel.FanStg1Enum.FanStg115).getValue();
				}

				// Runs even when no interval flag was set and fanStg is unchanged.
				updatePresentation();
				updateModel();
			}
		}
	}
}
