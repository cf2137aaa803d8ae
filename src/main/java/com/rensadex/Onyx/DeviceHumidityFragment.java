/*
 * Shows and edits the thermostat's humidify and dehumidify setpoints with two wheel pickers tied
 * to the model's HumStg1 and DHStg1 properties. onActivityCreated finds both pickers and gives
 * each its own SetpointValueChangeListener. onResume clears the pending-change list and forces a
 * refresh. onModelUpdate loads the picker lists once, enables each picker from its raw value and
 * copies model values into the pickers. A change on either picker sends both setpoints together,
 * and they stay in mUserHumidityDatapoints until the handler's default callback removes them.
 * While any remain, model updates leave the pickers alone.
 */
package com.rensadex.Onyx;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.mitenia.aylasdk.AylaDatapoint;
import com.mitenia.aylasdk.AylaProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeviceHumidityFragment extends  DeviceFragmentAbstract {

    public WheelPicker humidityPicker;
    public WheelPicker dehumidityPicker;
    /**
     * Datapoints sent but not yet settled; while non-empty, onModelUpdate won't overwrite picker
     * values. It is rebuilt in onResume, which drops anything still pending from before a pause.
     */
    private List<AylaDatapoint> mUserHumidityDatapoints;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across activity recreation; the pickers are still looked up again in
        // onActivityCreated because the view is new.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.device_humidity_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without a view the pickers can't be found, so the action bar and listener setup are
        // skipped entirely.
        if (getView() == null) return;
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.device_humidity_actionbar_title);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
        }

        humidityPicker = (WheelPicker) getView().findViewById(R.id.humidity_setpoint);
        humidityPicker.setOnValueChangeListener(new SetpointValueChangeListener());
        dehumidityPicker = (WheelPicker) getView().findViewById(R.id.dehumidity_setpoint);
        dehumidityPicker.setOnValueChangeListener(new SetpointValueChangeListener());

        OnyxApplication.trackView("Humidity");
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh list drops stale pending entries, and the direct onModelUpdate call paints
        // current values at once instead of waiting for the next property change.
        mUserHumidityDatapoints = new ArrayList<AylaDatapoint>();
        onModelUpdate(null);
    }

    @Override
    public void onModelUpdate(String propertyName) {
        if (getModel() == null) return;

        if (getModel().HumStg1 != null && getModel().HumStg1.getValue() != null
                && getModel().DHStg1 != null && getModel().DHStg1.getValue() != null) {
            // A raw value of 255 disables the matching picker.
            humidityPicker.setEnabled(((int) getModel().HumStg1.getValue()) != 255);
            dehumidityPicker.setEnabled(((int) getModel().DHStg1.getValue()) != 255);
        }

        // The lists are loaded only on the first update whose model already has humidify
        // setpoints; the dehumidify list is loaded at the same moment, so it must be ready by then
        // too.
        if (humidityPicker.getList().size() == 0 && getModel().humidifySetpoints().size() > 0) {
            humidityPicker.setList(getModel().humidifySetpoints());
            dehumidityPicker.setList(getModel().dehumidifySetpoints());
        }

        // Only refresh the pickers while the user isn't interacting and no user change is pending
        if (getModel().HumStg1 != null && getModel().DHStg1 != null &&
                humidityPicker.getInteractionState() == 0 &&
                dehumidityPicker.getInteractionState() == 0 &&
                mUserHumidityDatapoints.size() == 0) {
            // The value is turned into a string, e.g. 45 becomes "45", because the picker deals in
            // strings, as its getValue and listener show.
            humidityPicker.setValue("" + getModel().HumStg1.getValue(), true, false);
            dehumidityPicker.setValue("" + getModel().DHStg1.getValue(), true, false);
        }

        updatePresentationForUserRole();
    }

    private class SetpointValueChangeListener implements WheelPicker.OnValueChangeListener {
        @Override
        public void onValueChanged(WheelPicker picker, String oldVal, String newVal, int position) {
            // Set the humidify and dehumidify setpoints - if they're disabled, use current value
            if (getModel().HumStg1 == null || getModel().DHStg1 == null) return;

            final List<AylaDatapoint> datapoints = new ArrayList<AylaDatapoint>();
            // Properties and datapoints are paired by position, so HumStg1 goes with the humidify
            // value and DHStg1 with the dehumidify value; the add order below must match.
            final List properties = Arrays.asList(getModel().HumStg1, getModel().DHStg1);
            // A disabled picker sends the model's current value back, so a 255 is resent
            // unchanged; e.g. humidify enabled at "40" with dehumidify disabled sends 40 and 255.
            AylaDatapoint humiditySetpoint = new AylaDatapoint(humidityPicker.isEnabled() ? Integer.parseInt(
                    humidityPicker.getValue()) : (int) getModel().HumStg1.getValue());
            AylaDatapoint dehumiditySetpoint = new AylaDatapoint(dehumidityPicker.isEnabled() ? Integer.parseInt(
                    dehumidityPicker.getValue()) : (int) getModel().DHStg1.getValue());

            datapoints.add(humiditySetpoint);
            datapoints.add(dehumiditySetpoint);
            // Recorded before sending so that a model update arriving during the request doesn't
            // snap the pickers back to old values.
            mUserHumidityDatapoints.addAll(datapoints);

            getModel().setProperties(properties, datapoints, new AylaHandler(DeviceHumidityFragment.this)
                    .setOnDefault(new AylaRunnable() {
                        @Override
                        public void run() {
                            // Removes only this change's datapoints, so other changes sent
                            // meanwhile stay pending and keep the pickers frozen until they settle
                            // too.
                            mUserHumidityDatapoints.removeAll(datapoints);
                        }
                    }));
        }
    }
}
