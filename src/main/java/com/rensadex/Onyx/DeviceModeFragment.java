/*
 * Shows five mode buttons and sends the chosen one to the model's UsrMd1 property. A button's
 * index in mButtons is the value it sends and the value it matches when highlighted. onModelUpdate
 * enables buttons from SysStg capability bits and marks the active one. A mode picked locally is
 * preferred over the reported one until the handler's default callback clears it.
 */
package com.rensadex.Onyx;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mitenia.aylasdk.AylaDatapoint;

import java.util.ArrayList;
import java.util.Arrays;

///////////////////////////////////////////////////////////////////////////////////////////////
// DeviceModeFragment: shows controls for thermostat mode settings                            //
///////////////////////////////////////////////////////////////////////////////////////////////
public class DeviceModeFragment extends DeviceFragmentAbstract {
    private UIButton mOffButton;
    private UIButton mHeatButton;
    private UIButton mCoolButton;
    private UIButton mAutoButton;
    private UIButton mEHeatButton;
    /**
     * Order is Off, Heat, Cool, Auto, EHeat, and each index is that button's UsrMd1 value; e.g.
     * Cool is 2.
     */
    private ArrayList<UIButton> mButtons;
    /**
     * Mode tapped locally and not yet settled; null means the highlight follows UsrMd1.
     */
    private Number mSelectedMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.device_mode_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getView() == null) return;

        mOffButton = (UIButton) getView().findViewById(R.id.mode_off_button);
        mOffButton.setOnClickListener(new ModeButtonClick());
        mHeatButton = (UIButton) getView().findViewById(R.id.mode_heat_button);
        mHeatButton.setOnClickListener(new ModeButtonClick());
        mCoolButton = (UIButton) getView().findViewById(R.id.mode_cool_button);
        mCoolButton.setOnClickListener(new ModeButtonClick());
        mAutoButton = (UIButton) getView().findViewById(R.id.mode_auto_button);
        mAutoButton.setOnClickListener(new ModeButtonClick());
        mEHeatButton = (UIButton) getView().findViewById(R.id.mode_eheat_button);
        mEHeatButton.setOnClickListener(new ModeButtonClick());

        mButtons = new ArrayList<>(Arrays.asList(mOffButton, mHeatButton, mCoolButton, mAutoButton,
                mEHeatButton));
    }

    @Override
    public void onResume() {
        super.onResume();
        onModelUpdate(null);
    }

    /**
     * The view is tracked when this page gains pager focus, not when the fragment is created.
     */
    @Override
    void onViewPagerFocus() {
        super.onViewPagerFocus();
        OnyxApplication.trackView("Mode");
    }

    @Override
    public void onModelUpdate(String propertyName) {
        super.onModelUpdate(propertyName);
        if (getModel() == null) return;

        if (getModel().SysStg != null) {
            // SysStg is a bit set and each button needs its bit. Auto needs the Heat, Cool and
            // SysStgAutoEnabled bits together, so Heat and Cool alone leave Auto disabled; Off is
            // never changed here.
            int systemModes = (Integer) getModel().SysStg.getValue();
            mHeatButton.setEnabled(
                    (systemModes & UTTStatModel.SysStgEnum.SysStgHeat.getValue()) > 0
            );
            mCoolButton.setEnabled(
                    (systemModes & UTTStatModel.SysStgEnum.SysStgCool.getValue()) > 0
            );
            mAutoButton.setEnabled(
                    (systemModes & UTTStatModel.SysStgEnum.SysStgHeat.getValue()) > 0
                            && (systemModes & UTTStatModel.SysStgEnum.SysStgCool.getValue()) > 0
                            && (systemModes & UTTStatModel.SysStgEnum.SysStgAutoEnabled.getValue()) > 0
            );
            mEHeatButton.setEnabled(
                    (systemModes & UTTStatModel.SysStgEnum.SysStgEHeat.getValue()) > 0
            );
        }

        if (getModel().UsrMd1 != null) {
            int mode = (Integer) getModel().UsrMd1.getValue();
            // Each button is active only when its index equals the chosen mode; e.g. UsrMd1 = 1
            // lights Heat alone, unless mSelectedMode holds another index.
            for (int i = 0, len = mButtons.size(); i < len; i++) {
                if (mSelectedMode != null) {
                    mButtons.get(i).setActive(mSelectedMode.intValue() == i);
                } else {
                    mButtons.get(i).setActive(mode == i);
                }
            }
        }

        updatePresentationForUserRole();
    }

    /**
     * Unlike onModelUpdate, which never touches Off, this disables all five buttons.
     */
    public void showDisabled() {
        mOffButton.setEnabled(false);
        mHeatButton.setEnabled(false);
        mCoolButton.setEnabled(false);
        mAutoButton.setEnabled(false);
        mEHeatButton.setEnabled(false);
    }

    ///////////////////////////////////////////////////////////////
    // Getters & Setters
    ///////////////////////////////////////////////////////////////
    void setSelectedButton(Number val) {
        // Clearing and setting a value both redraw immediately; cleared, the highlight follows
        // the device's reported mode.
        if (val == null) {
            mSelectedMode = null;
            onModelUpdate(null);
        } else {
            mSelectedMode = val;
            onModelUpdate(null);
        }
    }

    ///////////////////////////////////////////////////////////////
    // Listeners
    ///////////////////////////////////////////////////////////////
    class ModeButtonClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (getModel().UsrMd1 == null) return;

            // The clicked view's parent is what mButtons holds, so its index is the mode; a view
            // outside the list gives -1 and is dropped below.
            Number mode = mButtons.indexOf((UIButton)v.getParent());
            if (mode.intValue() < 0 || mode.intValue() > 4) return;

            // The highlight is set before sending so the tap shows at once; the default callback
            // clears it, after which UsrMd1 decides again.
            setSelectedButton(mode);
            AylaDatapoint<Integer> datapoint = new AylaDatapoint<Integer>(mode.intValue());
            getModel().setProperty(getModel().UsrMd1, datapoint,
                    new AylaHandler(DeviceModeFragment.this)
                            .setOnDefault(new AylaRunnable() {
                                @Override
                                public void run() {
                                    setSelectedButton(null);
                                }
                            }));
        }
    }
}
