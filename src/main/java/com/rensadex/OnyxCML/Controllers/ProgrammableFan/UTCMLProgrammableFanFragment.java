/*
 * Shows and edits a thermostat's fan setting as two toggle buttons, one for occupied and one for
 * unoccupied. onResume binds the buttons and calls onModelUpdate, which copies the model's FanStg1
 * into fanStg and redraws both labels. A click flips one half of fanStg, redraws at once and
 * writes the whole value back through the model's setProperty. The click handler, the model
 * refresh and the write callbacks share mIsUpdating. While it is set, clicks are ignored and model
 * refreshes leave the local fanStg alone.
 */
package com.rensadex.OnyxCML.Controllers.ProgrammableFan;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.mitenia.aylasdk.AylaDatapoint;
import com.zendara.Connect.R;
import com.rensadex.Onyx.AylaHandler;
import com.rensadex.Onyx.AylaRunnable;
import com.rensadex.Onyx.DeviceFragmentAbstract;
import com.rensadex.Onyx.OnyxApplication;
import com.rensadex.Onyx.UIButton;
import com.rensadex.OnyxCML.Models.UTCMLTStatModel;

import java.lang.ref.WeakReference;

public class UTCMLProgrammableFanFragment extends DeviceFragmentAbstract {

    protected UIButton mOFanButton;
    protected UIButton mUFanButton;

    /**
     * Set by a click and cleared only in the write's success or error callback; without it a
     * refresh arriving mid-write could put the old value back on screen.
     */
    boolean mIsUpdating = false;
    /**
     * Local copy of FanStg1 as a bit field; the isFan...Auto tests read it, and clicks rewrite it
     * before it is sent.
     */
    int fanStg;

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
        return inflater.inflate(R.layout.programmable_fan_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        OnyxApplication.trackView("Fan Setpoints");
    }

    @Override
    public void onResume() {
        super.onResume();

        // With no inflated view the button lookups below cannot work, so nothing is bound.
        if (null == getView()) {
            return;
        }

        ActionBar ab = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if(null != ab) {
            ab.setDisplayShowCustomEnabled(false);
            ab.setDisplayShowTitleEnabled(true);
            ab.setTitle(R.string.device_fan_actionbar_title);
        }

        // Buttons and their listeners are bound anew on every resume, then onModelUpdate(null)
        // fills them from the current model values.
        mOFanButton = (UIButton)getView().findViewById(R.id.occupied_button);
        mUFanButton = (UIButton)getView().findViewById(R.id.unoccupied_button);

        mOFanButton.setOnClickListener(new FanClick(mOFanButton));
        mUFanButton.setOnClickListener(new FanClick(mUFanButton));

        onModelUpdate(null);
    }

    private void setButtonsEnabled(boolean enabled)
    {
        mOFanButton.setEnabled(enabled);
        mUFanButton.setEnabled(enabled);
    }

    private boolean isFanOccupiedAuto()
    {
        // True when any bit of the occupied-auto flag is set in fanStg; otherwise the button reads
        // ON.
        return (fanStg & UTCMLTStatModel.UTCMLFanStg.UTCMLFanStgOccupiedAuto.getValue()) > 0;
    }

    private boolean isFanUnoccupiedAuto()
    {
        return (fanStg & UTCMLTStatModel.UTCMLFanStg.UTCMLFanStgUnoccupiedAuto.getValue()) > 0;
    }

    @Override
    public void onModelUpdate(String propertyName) {
        // Refreshes are ignored while a write is pending so the value just chosen stays on screen.
        if (mIsUpdating) {
            return;
        }

        // A value not yet arrived reads as 0, the invalid fan value.
        fanStg = getModel().FanStg1.getValue() == null ? 0 : (Integer) getModel().FanStg1.getValue();

        updatePresentation();
        updatePresentationForUserRole();
    }

    public void updatePresentation() {
        // Both buttons are disabled only while fanStg equals the invalid value, and enabled for
        // any other value.
        setButtonsEnabled(fanStg != UTCMLTStatModel.UTCMLFanStg.UTCMLFanStgInvalid.getValue());

        if (isFanOccupiedAuto()) {
            mOFanButton.setText("AUTO");
        } else {
            mOFanButton.setText("ON");
        }
        if (isFanUnoccupiedAuto()) {
            mUFanButton.setText("AUTO");
        } else {
            mUFanButton.setText("ON");
        }
    }

    public void updateModel() {
        // The click handler has already set this; setting it again means a direct call also blocks
        // refreshes until a callback runs.
        mIsUpdating = true;
        AylaDatapoint datapoint = new AylaDatapoint(fanStg);
        getModel().setProperty(getModel().FanStg1, datapoint, new AylaHandler(this)
                .setOnSuccess(new AylaRunnable() {
                    @Override
                    public void run() {
                        mIsUpdating = false;
                    }
                }).setOnError(new AylaRunnable() {
                    @Override
                    public void run() {
                        mIsUpdating = false;
                        // The device kept its value; show that again.
                        onModelUpdate(null);
                    }
                }));
    }

    /**
     * Holds its button weakly and compares it with mOFanButton on click; anything that is not the
     * occupied button, including a collected reference, is handled as the unoccupied one.
     */
    private class FanClick implements View.OnClickListener {
        WeakReference<View> mView;

        public FanClick(View uiButton) {
            mView = new WeakReference<View>(uiButton);
        }

        @Override
        public void onClick(View v) {
            if (mIsUpdating) {
                return;
            }
            mIsUpdating = true;
            // An occupied click keeps bits 2 and 3 of fanStg (mask 0xC) and ORs in the opposite
            // occupied flag; for example, fanStg 14 keeps 14 & 0xC = 12, and the occupied-on or
            // occupied-auto value is added to that.
            if (mView.get() != null && mView.get().equals(mOFanButton) ) {
                if (isFanOccupiedAuto()) {
                    fanStg = UTCMLTStatModel.UTCMLFanStg.UTCMLFanStgOccupiedOn.getValue() | (fanStg & 0xC);
                } else {
                    fanStg = UTCMLTStatModel.UTCMLFanStg.UTCMLFanStgOccupiedAuto.getValue() | (fanStg & 0xC);
                }
            } else {
                // An unoccupied click mirrors this: it keeps bits 0 and 1 (mask 0x3) and ORs in
                // the opposite unoccupied flag.
                if (isFanUnoccupiedAuto()) {
                    fanStg = UTCMLTStatModel.UTCMLFanStg.UTCMLFanStgUnoccupiedOn.getValue() | (fanStg & 0x3);
                } else {
                    fanStg = UTCMLTStatModel.UTCMLFanStg.UTCMLFanStgUnoccupiedAuto.getValue() | (fanStg & 0x3);
                }
            }

            // Labels change before the write so the choice shows at once; if the write fails, the
            // error callback redraws from the model.
            updatePresentation();
            updateModel();
        }
    }
}
