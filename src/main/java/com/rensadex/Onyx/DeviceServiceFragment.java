/*
 * Shows the servicing dealer's name and phone for the current device, and lets the user dial that
 * phone or open the editor. onResume and onModelUpdate both refill the two text views from the
 * model's dlrName and dlrPhone values. The phone is reformatted, and it is hidden when it does not
 * have seven or ten digits. Tapping the phone opens the dialer with the stored value, and the Edit
 * menu item opens DeviceServiceEditFragment.
 */
package com.rensadex.Onyx;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Formatter;

public class DeviceServiceFragment extends DeviceFragmentAbstract {

    TextView mDealerName;
    TextView mDealerPhone;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.device_service_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getView() == null) {
            return;
        }

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.device_service_actionbar_title);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
        }

        mDealerName = (TextView) getView().findViewById(R.id.dealer_name);
        mDealerPhone = (TextView) getView().findViewById(R.id.dealer_phone);

        // Dials only when a non-empty stored phone exists, and puts the raw stored value into the
        // tel: URI rather than the formatted text on screen. ACTION_DIAL opens the dialer with the
        // number filled in; it does not place the call.
        mDealerPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getModel().dlrPhone != null && getModel().dlrPhone.getValue() != null
                        && !getModel().dlrPhone.getValue().equals("")) {
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    callIntent.setData(Uri.parse("tel:" + getModel().dlrPhone.getValue()));
                    startActivity(callIntent);
                }
            }
        });
        // Dims the phone while it is pressed as touch feedback. Returning false leaves the event
        // unconsumed, so the click listener above still fires.
        mDealerPhone.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch (View v, MotionEvent event){
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(.5f);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.setAlpha(1.0f);
                        break;
                }

                return false;
            }
        });

        OnyxApplication.trackView("Servicing Dealer");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.edit_menu, menu);
        updateMenuEditButtonAppearance(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_edit) {
            openFragment(new DeviceServiceEditFragment(), "device_service_edit", false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Refreshes on every resume, so values saved in the editor appear when the editor is popped
     * off the back stack.
     */
    @Override
    public void onResume() {
        super.onResume();
        onModelUpdate(null);
    }

    @Override
    public void onModelUpdate(final String propertyName) {
        if (getModel() == null) {
            return;
        }

        // Nothing is updated unless both values are present, so the views keep their previous
        // contents while either one is missing.
        if (getModel().dlrName != null && getModel().dlrName.getValue() != null
                && getModel().dlrPhone != null && getModel().dlrPhone.getValue() != null) {
            String dlrName = (String) getModel().dlrName.getValue();
            String dlrPhone = (String) getModel().dlrPhone.getValue();
            // Stripping non-digits normalises any punctuation in the stored value. For example
            // "555.123.4567" becomes 5551234567, which is shown as "(555) 123-4567".
            dlrPhone = dlrPhone.replaceAll("\\D", "");

            // Any digit count other than 7 or 10, including none, hides the phone view altogether.
            if (dlrPhone.isEmpty() || !(dlrPhone.length() == 7 || dlrPhone.length() == 10)) {
                mDealerPhone.setVisibility(View.GONE);
            } else {
                Formatter f = new Formatter();

                if (dlrPhone.length() == 10) {
                    f.format("(%s) %s-%s", dlrPhone.substring(0,3), dlrPhone.substring(3,6), dlrPhone.substring(6,10));
                } else if (dlrPhone.length() == 7) {
                    f.format("%s-%s", dlrPhone.substring(0,3), dlrPhone.substring(3,7));
                }

                mDealerPhone.setText(f.toString());
                mDealerPhone.setVisibility(View.VISIBLE);
            }

            // An empty name shows the no_service_dealer string in its place.
            if (!dlrName.isEmpty()) {
                mDealerName.setText(dlrName);
            } else {
                mDealerName.setText(getString(R.string.no_service_dealer));
            }
        }

    }

    /**
     * Has no body in this class; it receives the menu right after edit_menu is inflated.
     */
    public void updateMenuEditButtonAppearance(Menu menu) {

    }

}
