/*
 * Shows the device's most recent alerts as a list. onResume shows any events already held, or a
 * loading indicator when there are none. It then asks the model for alerts, and a successful reply
 * rebuilds the list through populateList. populateList keeps reversed copies of the model's
 * system-event and fault lists in mSysEvents and mFaultEvents. The row adapter and the click
 * listener both test membership in mSysEvents to tell the two kinds apart. A click opens a detail
 * fragment, either in a side container on tablets or through openFragment on other devices.
 */
package com.rensadex.Onyx;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.mitenia.aylasdk.AylaDatapoint;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.TimeZone;

public class DeviceAlertsFragment extends DeviceFragmentAbstract {


	/**
	 * Pattern for timestamps with a literal T separator and a trailing literal Z.
	 */
	public static final String ALERT_DATATAPOINT_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	/**
	 * Display pattern: month without a leading zero, two-digit day and year, a literal " | ", then
	 * 12-hour time with an AM/PM marker.
	 */
	public static final String ALERT_DATE_FORMAT = "M'.'dd'.'yy' | 'h':'mm' 'a";

	private AlertAdapter mAdapter;

	/**
	 * Reversed copies of the model's lists, kept between resumes. Any datapoint not found in
	 * mSysEvents is drawn and reported as a fault.
	 */
	private ArrayList<AylaDatapoint> mSysEvents;
	private ArrayList<AylaDatapoint> mFaultEvents;

	/**
	 * Stored as each row's tag, so getView reuses the child views and onItemClick reads the shown
	 * title and time from them.
	 */
	private static class AlertViewHolder {
		ImageView icon;
		TextView title;
		TextView time;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps mSysEvents and mFaultEvents across configuration changes,
		// so onResume can redraw them before the model answers.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.device_alerts_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (getView() == null) return;

		// Assumes the host activity is an AppCompatActivity; the cast fails otherwise.
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.device_alerts_actionbar_title);
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
		}

		if (Util.isTablet(getActivity()))
			getActivity().getWindow().setBackgroundDrawableResource(R.color.brand_color_primary);

		ListView list = (ListView) getView().findViewById(R.id.alert_list_view);

		// populateList writes into this adapter, so it must exist before onResume calls
		// populateList.
		mAdapter = new AlertAdapter(getActivity());

		list.setAdapter(mAdapter);

		list.setOnItemClickListener(new AlertClick());

		OnyxApplication.trackView("Alerts");
	}

	@Override
	public void onResume() {
		super.onResume();

		// Events held from an earlier load are shown at once; only a first load shows the spinner.
		if (mSysEvents != null || mFaultEvents != null) {
			populateList();
		}
		else {
			showLoading();
		}

		// The default runnable hides the loading indicator and the success runnable rebuilds the
		// list from the model.
		getModel().getAlerts(new AylaHandler(this)
			.setOnDefault(new AylaRunnable() {
				@Override
				public void run() {
					hideLoading();
				}
			})
			.setOnSuccess(new AylaRunnable() {
				@Override
				public void run() {
					populateList();
				}
			})
		);
	}

	private void populateList() {
		if (getView() == null) {
			return;
		}

		final TextView emptyText = (TextView) getView().findViewById(R.id.empty_view);

		// The empty message starts visible and is hidden only once at least one alert made it into
		// the list.
		emptyText.setVisibility(View.VISIBLE);

		ArrayList<AylaDatapoint> adapterList = new ArrayList<>();

		// Per-kind counter, reset before the fault loop, so each kind contributes at most ten
		// rows, twenty in all.
		int i = 0;

		// The copy is taken only when the model has entries, so an empty model result keeps the
		// events shown before. Each copy is reversed once, in place, so taking the first ten
		// below gives the last ten of the model's list.
		if (getModel().SysEventDatapoints.size() > 0) {
			mSysEvents = new ArrayList<>(getModel().SysEventDatapoints);
			Collections.reverse(mSysEvents);
		}

		if (mSysEvents != null) {
			// Take at most 10 non-blank system events
			for (AylaDatapoint alert : mSysEvents) {
				// Blank values are skipped and do not count toward the ten. For example, the
				// values "", "A", " ", "B" add only A and B, leaving i at 2. getValue is expected
				// to be non-null here.
				Object alertValue = alert.getValue();

				if (alertValue.equals("") || alertValue.equals(" ")) continue;
				adapterList.add(alert);
				i++;
				if (i == 10) break;
			}
		}

		// Restart the count so faults get their own limit of ten.
		i = 0;

		if (getModel().FaultDatapoints.size() > 0) {
			mFaultEvents = new ArrayList<>(getModel().FaultDatapoints);
			Collections.reverse(mFaultEvents);
		}

		if (mFaultEvents != null) {
			// Take at most 10 non-blank faults
			for (AylaDatapoint alert : mFaultEvents) {
				Object alertValue = alert.getValue();
				if (alertValue.equals("") || alertValue.equals(" ")) continue;
				adapterList.add(alert);
				i++;
				if (i == 10) break;
			}
		}

		// Compares rhs to lhs, so a later createdAt sorts first and system events and faults
		// interleave newest first.
		mAdapter.setComparator(new Comparator<AylaDatapoint>() {
			@Override
			public int compare(AylaDatapoint lhs, AylaDatapoint rhs) {
				return rhs.getCreatedAt().compareTo(lhs.getCreatedAt());
			}
		});
		mAdapter.setData(adapterList);

		// Show alert description for the first alert if tablet
		if (adapterList.size() == 0) {
			emptyText.setVisibility(View.VISIBLE);
		}
		else {
			// On tablets the first row is clicked in code so the detail pane shows it. getView(0,
			// null, null) builds a fresh row whose tag holds the holder that onItemClick reads.
			if (Util.isTablet(getActivity())) {
				ListView list = (ListView) getActivity().findViewById(R.id.alert_list_view);
				list.performItemClick(mAdapter.getView(0, null, null), 0, 0);
			}

			emptyText.setVisibility(View.GONE);
		}

		hideLoading();
	}

	private class AlertAdapter extends CustomAdapter<AylaDatapoint> {

		public AlertAdapter(Context context) {
			super(context);
		}

		@Override
		public int getCount() {
			// Delegates unchanged to the base adapter.
			return super.getCount();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AlertViewHolder holder;
			if (convertView == null) {
				// inflate the layout
				convertView = getInflater().inflate(R.layout.list_item_alert, parent, false);

				// well set up the ViewHolder
				holder = new AlertViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.alert_list_item_icon);
				holder.title = (TextView) convertView.findViewById(R.id.alert_list_item_title);
				holder.time = (TextView) convertView.findViewById(R.id.alert_list_item_time);

				convertView.setTag(holder);
			}
			else {
				holder = (AlertViewHolder) convertView.getTag();
			}

			// Highlight selected list item
			if (getSelected() == position) {
				convertView.setBackgroundColor(getContext().getResources().getColor(R.color.brand_color_secondary));
			}
			else {
				convertView.setBackground(getContext().getResources().getDrawable(R.drawable.list_item_selector));
			}

			AylaDatapoint alert = getItem(position);

			// List membership, tested with equals, decides the kind, the icon and the title color.
			if (mSysEvents != null && mSysEvents.contains(alert)) {
				// An acknowledged alert, looked up by its creation time, is drawn at half opacity.
				convertView.setAlpha(getModel().isSysEventAck(alert.getCreatedAt()) ? 0.5f : 1f);
				holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.alert_icon_2));
				holder.title.setTextColor(getResources().getColor(R.color.alert_2_color));
			}
			else {
				convertView.setAlpha(getModel().isFaultAck(alert.getCreatedAt()) ? 0.5f : 1f);
				holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.alert_icon_1));
				holder.title.setTextColor(getResources().getColor(R.color.alert_1_color));
			}

			// Parse the title and ensure it's not an empty string
			holder.title.setText(alert.getValue() == "" ? getResources().getString(R.string.alert_unknown) : alert.getValue().toString());

			// Locale.US fixes the AM/PM text; the time is shown in the device's default time zone.
			SimpleDateFormat formatter = new SimpleDateFormat(ALERT_DATE_FORMAT, Locale.US);
			formatter.setTimeZone(TimeZone.getDefault());
			holder.time.setText(formatter.format(alert.getCreatedAt()));

			return convertView;
		}
	}

	private class AlertClick implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The view must be a row built by getView, since its tag is cast to AlertViewHolder.
			AylaDatapoint item = (AylaDatapoint) parent.getAdapter().getItem(position);
			AlertViewHolder holder = (AlertViewHolder) view.getTag();

			Bundle bundle = new Bundle();
			bundle.putString("alert_time", holder.time.getText().toString());
			bundle.putString("alert_title", holder.title.getText().toString());
			// alert_type is 0 for a system event and 1 for a fault, including every item when no
			// system events are held.
			bundle.putInt("alert_type", (mSysEvents == null || !mSysEvents.contains(item)) ? 1 : 0);

			DeviceAlertDetailFragment fragment = getAlertDetailFragment();

			// The timestamp goes through a setter, separately from the argument bundle.
			fragment.setAlertDatapointTimestamp(item.getCreatedAt());

			fragment.setArguments(bundle);

			// Tablets mark the row selected and swap the detail container in place; other devices
			// push the detail screen.
			if (Util.isTablet(getActivity())) {
				((AlertAdapter)parent.getAdapter()).setSelected(position);
				FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.alert_detail_cont, fragment, "device_alert_detail");
				transaction.commit();
			}
			else {
				openFragment(fragment, "device_alert_detail", false);
			}
		}
	}
	/**
	 * Builds a new detail fragment for each click.
	 */
	public DeviceAlertDetailFragment getAlertDetailFragment() {
		return new DeviceAlertDetailFragment();
	}
}
