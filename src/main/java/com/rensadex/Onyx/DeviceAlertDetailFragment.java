package com.rensadex.Onyx;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.mitenia.aylasdk.AylaDatapoint;
import com.mitenia.aylasdk.AylaProperty;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Detail of one alert: title, time and description, with a button that acknowledges it. Arguments:
 * "alert_title", "alert_time" (already formatted) and "alert_type" (1 fault, 0 system event). The
 * alert's datapoint timestamp is passed through setAlertDatapointTimestamp.
 */
public class DeviceAlertDetailFragment extends DeviceFragmentAbstract {

    private Date mAlertDatapointTimestamp;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.device_alert_detail_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getView() == null) {
            return;
        }

        getView().findViewById(R.id.alert_detail_acknowledge_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acknowledgeAlert(getAlertType());
            }
        });

        OnyxApplication.trackView("Alert Detail");
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() == null) {
            return;
        }

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.device_alerts_actionbar_title);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
        }

        // Same icon and colour per type as the rows of DeviceAlertsFragment.
        boolean fault = getAlertType() == 1;
        String title = getArguments().getString("alert_title", "");
        ((ImageView) getView().findViewById(R.id.alert_detail_icon))
                .setImageResource(fault ? R.drawable.alert_icon_1 : R.drawable.alert_icon_2);
        TextView titleView = (TextView) getView().findViewById(R.id.alert_detail_title);
        titleView.setText(title);
        titleView.setTextColor(getResources().getColor(fault ? R.color.alert_1_color : R.color.alert_2_color));
        ((TextView) getView().findViewById(R.id.alert_detail_time)).setText(getArguments().getString("alert_time", ""));
        ((TextView) getView().findViewById(R.id.alert_detail_description)).setText(getAlertDescription(title));

        updateAcknowledgeButton();
    }

    @Override
    public void onModelUpdate(String action) {
        super.onModelUpdate(action);
        updateAcknowledgeButton();
    }

    public void setAlertDatapointTimestamp(Date timestamp) {
        mAlertDatapointTimestamp = timestamp;
    }

    /**
     * Acknowledges the shown alert by writing its timestamp (DeviceAlertsFragment's datapoint
     * format, UTC) to FaultAck when alertType is 1 (fault), or to SysEventAck when it is 0
     * (system event).
     */
    public void acknowledgeAlert(int alertType) {
        AylaProperty property = getAckProperty(alertType);
        if (property == null || mAlertDatapointTimestamp == null) {
            return;
        }

        SimpleDateFormat format = new SimpleDateFormat(DeviceAlertsFragment.ALERT_DATATAPOINT_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));

        showLoading();
        getModel().setProperty(property, new AylaDatapoint<>(format.format(mAlertDatapointTimestamp)),
                new AylaHandler(this)
                        .setOnDefault(new AylaRunnable() {
                            @Override
                            public void run() {
                                hideLoading();
                            }
                        })
                        .setOnSuccess(new AylaRunnable() {
                            @Override
                            public void run() {
                                updateAcknowledgeButton();
                                // On tablets the alert list is beside this pane: redraw it so the
                                // row shows as acknowledged.
                                ListView list = (ListView) getActivity().findViewById(R.id.alert_list_view);
                                if (list != null && list.getAdapter() != null) {
                                    ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
                                }
                            }
                        })
                        .setOnError(new AylaRunnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                                adb.setMessage(R.string.error_unknown);
                                adb.setPositiveButton(R.string.dialog_positive_button, null);
                                openDialog(adb);
                            }
                        }));
    }

    private int getAlertType() {
        return getArguments() == null ? 1 : getArguments().getInt("alert_type", 1);
    }

    private AylaProperty getAckProperty(int alertType) {
        if (getModel() == null) {
            return null;
        }
        return alertType == 1 ? getModel().FaultAck : getModel().SysEventAck;
    }

    /**
     * The button is disabled once the alert is acknowledged, or when there is nothing to write to
     * (no timestamp, or the model has no ack property, as in the demo).
     */
    private void updateAcknowledgeButton() {
        if (getView() == null) {
            return;
        }
        int type = getAlertType();
        boolean acknowledged = mAlertDatapointTimestamp != null && getModel() != null &&
                (type == 1 ? getModel().isFaultAck(mAlertDatapointTimestamp) : getModel().isSysEventAck(mAlertDatapointTimestamp));
        Button button = (Button) getView().findViewById(R.id.alert_detail_acknowledge_button);
        button.setText(acknowledged ? R.string.alert_acknowledged : R.string.alert_acknowledge);
        button.setEnabled(!acknowledged && getAckProperty(type) != null && mAlertDatapointTimestamp != null);
    }

    /**
     * The alert texts in AylaErrors are named after the device's alert titles, with spaces (and
     * other separators) as '_', e.g. "AIR FILTER REMINDER" -> AIR_FILTER_REMINDER. Unknown titles
     * get AylaErrors.UNKNOWN.
     */
    static String getAlertDescription(String title) {
        String name = title.trim().toUpperCase(Locale.US).replaceAll("[^A-Z0-9]+", "_");
        try {
            return (String) AylaErrors.class.getDeclaredField(name).get(null);
        } catch (Exception e) {
            return AylaErrors.UNKNOWN;
        }
    }
}
