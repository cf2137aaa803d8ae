/*
 * Shows either the end-user licence or the privacy policy, chosen by the ARG_TYPE argument: 2
 * selects the licence and any other value the policy. When ARG_REQUIRE_ACCEPTANCE is true, an
 * agree item is offered. Accepting stores 0 under the matching preference key, then opens the next
 * unaccepted licence as a new instance of this fragment, or the activity's login fragment once
 * none remain. The fragment must be created with an arguments bundle, since each of these steps
 * reads from it.
 */
package com.rensadex.Onyx;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

public class LicenseFragment extends CustomFragment {

    public static final String ARG_TYPE = "arg_type";
    public static final String ARG_REQUIRE_ACCEPTANCE = "arg_acceptance";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only show the agree option when acceptance is required
        if (getArguments().getBoolean(ARG_REQUIRE_ACCEPTANCE, false)) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.agree_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.menu_item_agree) {
            return super.onOptionsItemSelected(item);
        }

        SharedPreferences prefs = getActivity().getSharedPreferences("OnyxPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Type 2, or a missing type, writes pref_eula and any other type writes pref_privacy. This
        // matches the default of 2 used in onResume, so the text the user accepted and the stored
        // key agree.
        String key = getArguments().getInt(ARG_TYPE, 2) == 2 ? "pref_eula" : "pref_privacy";
        getArguments().getInt(ARG_TYPE, 2);
        editor.putInt(key, 0).apply();

        openNextFragment();

        return true;
    }

    public void openNextFragment() {
        // A result of 0 means nothing is left to accept; any other value is passed on unchanged as
        // the next fragment's ARG_TYPE.
        int unacceptedLicense = UTModel.getUnacceptedLicense(getContext());

        if (unacceptedLicense == 0) {
            openFragment(((OnyxActivity) getActivity()).getLoginFragment(), null, true);
        } else {
            // Open the next license by type
            Bundle bundle = new Bundle();
            bundle.putBoolean(LicenseFragment.ARG_REQUIRE_ACCEPTANCE, true);
            bundle.putInt(LicenseFragment.ARG_TYPE, unacceptedLicense);

            Fragment fragment = new LicenseFragment();
            fragment.setArguments(bundle);
            openFragment(fragment, null, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.license_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Uses the same default of 2 as onOptionsItemSelected, so a bundle without a type shows,
        // and on acceptance records, the licence.
        int type = getArguments().getInt(ARG_TYPE, 2);

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(type == 2 ? R.string.eula_actionbar_title : R.string.privacy_policy_actionbar_title);
        }

        TextView textView = (TextView) getView().findViewById(R.id.license_type);
        textView.setText(getString(type == 2 ? R.string.eula_label : R.string.privacy_policy_label));

        textView = (TextView) getView().findViewById(R.id.license);
        textView.setText(getString(type == 2 ? R.string.eula : R.string.privacy_policy));
    }
}
