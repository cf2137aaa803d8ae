package com.zendara.Connect.OnyxCML.Controllers.DeviceSetup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.zendara.Connect.R;
import com.rensadex.Onyx.CustomFragment;

/**
 * First step of device setup: the user picks the thermostat model, which opens that model's setup
 * instructions. Both models continue with the same Wi-Fi steps.
 */
public class CCDeviceSetupModelSelectionFragment extends CustomFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cml_device_setup_model_selection_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getView() == null) {
            return;
        }

        getView().findViewById(R.id.model_standard_button).setOnClickListener(new ModelClick(false));
        getView().findViewById(R.id.model_fx_button).setOnClickListener(new ModelClick(true));
    }

    @Override
    public void onResume() {
        super.onResume();
        hideLoading();

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.device_setup_actionbar_title);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
        }
    }

    /**
     * The next step keeps the "device_setup" tag, so a registration error that pops back to
     * "device_setup" returns to the chosen model's instructions.
     */
    private class ModelClick implements View.OnClickListener {
        private final boolean mIsFX;

        ModelClick(boolean isFX) {
            mIsFX = isFX;
        }

        @Override
        public void onClick(View v) {
            Fragment next = mIsFX ? new CCDeviceSetupFXFragment() : new CCDeviceSetupFragment();
            openFragment(next, "device_setup", false);
        }
    }
}
