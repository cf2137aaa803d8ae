package com.rensadex.Onyx;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * About screen, opened from the settings page: shows the app's version and opens the license
 * agreement and the privacy policy in LicenseFragment's read-only mode.
 */
public class DeviceAboutFragment extends DeviceFragmentAbstract {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.device_about_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getView() == null) {
            return;
        }

        ((TextView) getView().findViewById(R.id.about_version))
                .setText(getString(R.string.about_version, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE));

        getView().findViewById(R.id.about_license_button).setOnClickListener(new LicenseClick(2));
        getView().findViewById(R.id.about_privacy_button).setOnClickListener(new LicenseClick(4));

        OnyxApplication.trackView("About");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set here rather than once, since LicenseFragment changes the title while it is shown.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.about_actionbar_title);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
        }
    }

    /**
     * Opens the license of the given type (2 EULA, 4 privacy policy) without the agree item.
     */
    private class LicenseClick implements View.OnClickListener {
        private final int mType;

        LicenseClick(int type) {
            mType = type;
        }

        @Override
        public void onClick(View v) {
            Bundle args = new Bundle();
            args.putBoolean(LicenseFragment.ARG_REQUIRE_ACCEPTANCE, false);
            args.putInt(LicenseFragment.ARG_TYPE, mType);
            LicenseFragment fragment = new LicenseFragment();
            fragment.setArguments(args);
            openFragment(fragment, "license", false);
        }
    }
}
