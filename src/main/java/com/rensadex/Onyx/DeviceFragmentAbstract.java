/*
 * Base class for the device screens. While a screen is resumed, it listens for local broadcasts of
 * model updates and model errors. An update is passed to onModelUpdate, which by default calls the
 * updatePresentationForUserRole hook. The first error shows a dialog, stops the shared model and
 * clears it. Dismissing that dialog returns to the device list entry. getModel always reads the
 * model held by UTModel.
 */
package com.rensadex.Onyx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;

public abstract class DeviceFragmentAbstract extends CustomFragment {

	/**
	 * A new receiver is registered in each onResume and unregistered in onPause.
	 */
	private BroadcastReceiver mBroadcastListener;

	@Override
	public void onResume() {
		super.onResume();

		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
		IntentFilter filter = new IntentFilter();
		filter.addAction(UTAylaDeviceModel.NOTIFCATION_MODEL_DID_ERROR);
		filter.addAction(UTAylaDeviceModel.NOTIFCATION_MODEL_DID_UPDATE);

		// Resetting this shared flag on every resume lets an error dialog appear again.
		ModelUpdateBroadcastListener.errorDialogShowed = false;

		mBroadcastListener = new ModelUpdateBroadcastListener(this);

		manager.registerReceiver(mBroadcastListener, filter);
	}

	@Override
	public void onPause() {
		super.onPause();

		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastListener);
	}

	/**
	 * May be null after an error has cleared the shared model.
	 */
	public UTTStatModel getModel() {
		return UTModel.getModel();
	}

	public void onModelUpdate(String action) {

		updatePresentationForUserRole();
	}

	void onViewPagerFocus() {}

	public void updatePresentationForUserRole() {
		return;
	}

	private static class ModelUpdateBroadcastListener extends BroadcastReceiver {

		/**
		 * A weak reference keeps the receiver from holding the fragment in memory.
		 */
		WeakReference<DeviceFragmentAbstract> mFragment;
		/**
		 * Static, so all receivers share it: once any fragment shows the dialog, no other shows
		 * one until the next resume.
		 */
		static boolean errorDialogShowed;

		ModelUpdateBroadcastListener(DeviceFragmentAbstract fragment) {
			mFragment = new WeakReference<>(fragment);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			DeviceFragmentAbstract fragment = mFragment.get();

			// Broadcasts are ignored when the fragment is gone, has no view, has no model, or its
			// model is not polling.
			if (fragment == null || fragment.getView() == null ||
				fragment.getModel() == null ||
				!fragment.getModel().isPolling())
				return;

			// An error that arrives after the dialog has been shown takes the else branch and
			// reaches onModelUpdate.
			if (intent.getAction().equals(UTAylaDeviceModel.NOTIFCATION_MODEL_DID_ERROR) && !errorDialogShowed) {

				fragment.hideLoading();

				// Show dialog and go back to device list
				AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());

				builder.setMessage(R.string.error_unable_to_get_device_properties);
				builder.setPositiveButton(R.string.dialog_positive_button, null);

				errorDialogShowed = true;

				// After the model is cleared, getModel returns null, so the check above drops
				// later broadcasts.
				fragment.getModel().stop();
				UTModel.setModel(null);

				mFragment.get().openDialog(builder).setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Pops back to the entry tagged device_list.
						mFragment.get().popBackTo("device_list");
					}
				});
			}
			else {
				fragment.onModelUpdate(intent.getAction());
			}
		}
	}
}
