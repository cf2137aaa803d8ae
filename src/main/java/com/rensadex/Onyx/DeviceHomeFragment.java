/*
 * Shows the current temperature from the model's IDTmp1 property. It refreshes on every resume and
 * on every model update. The reading is converted to Celsius when the model has Celsius enabled.
 */
package com.rensadex.Onyx;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class DeviceHomeFragment extends DeviceFragmentAbstract {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.device_home_fragment, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();

		onModelUpdate(null);
	}

	@Override
	void onViewPagerFocus() {
		super.onViewPagerFocus();

		OnyxApplication.trackView("Home");
	}

	@Override
	public void onModelUpdate(String action) {
		// Without a view or a model, nothing is drawn.
		if(getView() == null || getModel() == null) return;

		AutoAdjustTextView tv = (AutoAdjustTextView) getView().findViewById(R.id.temperature_text);

		// No property gives blank text; a property with no value yet shows "--" inside the
		// temperature format.
		if (getModel().IDTmp1 != null) {
			String temp;

			if (getModel().IDTmp1.getValue() != null) {
				// 128 marks an invalid sensor reading
				if ((Integer)getModel().IDTmp1.getValue() == 128) {
					tv.setText("--", TextView.BufferType.NORMAL);
				}
				else {
					int temperature = ((Integer)getModel().IDTmp1.getValue()).intValue();

					if (getModel().isCelsiusEnabled()) {
						// The result is cast to int, which drops any fraction, so 23.9 shows as
						// 23.
						temperature = (int) UTTempSetpoint.fahrenheitToCelcius(temperature);
					}

					temp = "" + temperature;
					tv.setText(getString(R.string.temperature_value, temp), TextView.BufferType.NORMAL);
				}
			}
			else {
				tv.setText(getString(R.string.temperature_value, "--"), TextView.BufferType.NORMAL);
			}
		}
		else {
			tv.setText("", TextView.BufferType.NORMAL);
		}
	}
}
