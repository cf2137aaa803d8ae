/*
 * Lets the user edit a device's product name and its push, email and SMS notification settings,
 * reading the current trigger state from the model and writing changes back. When the activity is
 * created, setupViewProperties binds the views. Then loadData runs the promises from
 * getDataLoadPromises through Promise.all. On success, onDataLoadSuccess fills the form; on
 * failure, onDataLoadError shows a dialog. Pressing done runs validateForm and then updateModel.
 * updateModel sends a name update and a property trigger update, and the success of the property
 * update fans out into seven more requests. A local checker keeps one flag per request and calls
 * onUpdateModelComplete once all eight flags are set.
 */
package com.rensadex.Onyx;

import android.os.Bundle;
import android.os.Looper;
import android.text.InputType;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.android.volley.Response;
import com.mitenia.aylasdk.AylaAPIRequest;
import com.mitenia.aylasdk.error.AylaError;
import com.mitenia.aylasdk.error.ErrorListener;

import java.util.ArrayList;

public class DeviceSettingsEditFragment extends DeviceFragmentAbstract {

    //
    // View references
    //
    public SwitchCompat emailSwitch;
    /**
     * Unlike the email and phone switches, pushSwitch gets no change listener; its state is only
     * set on load and read on save.
     */
    public SwitchCompat pushSwitch;
    public SwitchCompat phoneSwitch;
    public EditText nameEdit;
    public EditText phoneEdit;
    public EditText emailEdit;

    //
    // Fragment functions
    //

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained across activity recreation, so onActivityCreated runs again,
        // rebinds these view fields to the new views and reloads the data.
        setRetainInstance(true);

        // enable options menu
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.device_settings_edit_fragment, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // add done button
        inflater.inflate(R.menu.done_menu, menu);
        // The done item is always enabled; input is checked only when it is pressed, in
        // validateForm.
        showDoneEnabled(menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    public void showDoneEnabled(Menu menu) {
        // Enable the done button
        MenuItem doneButton = menu.findItem(R.id.menu_item_done);
        doneButton.setEnabled(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast requires the host activity to be an AppCompatActivity, otherwise it throws
        // ClassCastException.
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.device_settings_actionbar_title);
        }

        // Views must be bound before loadData, because onDataLoadSuccess and the switch listeners
        // write to these fields.
        setupViewProperties();

        // okay show the fragment
        OnyxApplication.trackView("Device Settings");
        loadData();
    }

    public void setupViewProperties() {
        // Without a view the fields are left unbound.
        if (getView() != null) {
            emailSwitch = (SwitchCompat) getView().findViewById(R.id.email_notification_switch);
            pushSwitch = (SwitchCompat) getView().findViewById(R.id.push_notification_switch);
            phoneSwitch = (SwitchCompat) getView().findViewById(R.id.sms_notification_switch);

            nameEdit = (EditText) getView().findViewById(R.id.item_text);
            phoneEdit = (EditText) getView().findViewById(R.id.settings_edit_phone);
            // Set input type to number to make phone entry easier
            phoneEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
            emailEdit = (EditText) getView().findViewById(R.id.settings_edit_email);

            // These listeners tie each text field's enabled state to its switch. They also fire
            // when enableEmail or enablePhone change the switch programmatically.
            emailSwitch.setOnCheckedChangeListener(new EmailSwitchListener());
            phoneSwitch.setOnCheckedChangeListener(new PhoneSwitchListener());
        }
    }

    //
    // Switch listeners
    //

    public class EmailSwitchListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // Disabling the field keeps its text; updateModel ignores that text and sends null
            // while the switch is off.
            emailEdit.setEnabled(isChecked);
        }
    }

    public class PhoneSwitchListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            phoneEdit.setEnabled(isChecked);
        }
    }

    //
    // Data loading
    //

    //
    // Get required data from model
    //
    public ArrayList<Promise> getDataLoadPromises() {
        // Only the trigger load is needed, so Promise.all resolves once the model's triggers have
        // been fetched.
        ArrayList<Promise> promises = new ArrayList<>();
        promises.add(getTriggers());
        return promises;
    }

    public Promise getTriggers() {
        return new Promise(new Promise.Resolver() {
            @Override
            public void run() {
                // The handler uses the main looper, so resolve and reject run on the UI thread; a
                // failure rejects with the handler's error.
                AylaHandler handler = new AylaHandler(DeviceSettingsEditFragment.this, Looper.getMainLooper())
                        .setOnSuccess(new AylaRunnable() {
                    @Override
                    public void run() {
                        resolve(true);
                    }
                }).setOnError(new AylaRunnable() {
                    @Override
                    public void run() {
                        reject(getError());
                    }
                });

                // This call fills the model's fault and sysEvent trigger fields that
                // onDataLoadSuccess reads.
                getModel().getDeviceTriggers(handler);
            }
        });
    }

    /**
     * The result argument is unused; everything comes from the model. Each channel counts as on
     * only when both its fault and sysEvent triggers exist. For example, a fault push trigger with
     * a null sysEvent push trigger leaves the push switch off.
     */
    public void onDataLoadSuccess(Object result) {
        // Set name
        nameEdit.setText(getModel().device.getProductName());

        // Notification Switches
        // Push
        if (getModel().faultPushAppTrigger != null && getModel().sysEventPushAppTrigger != null) {
            pushSwitch.setChecked(true);
        } else {
            pushSwitch.setChecked(false);
        }

        // Email
        if (getModel().faultEmailAppTrigger != null && getModel().sysEventEmailAppTrigger != null) {
            enableEmail();
            // The address is taken from the fault trigger only; the sysEvent trigger's address is
            // not read.
            emailEdit.setText(getModel().faultEmailAppTrigger.getEmailAddress());
        } else {
            disableEmail();
            // The field is cleared so a disabled channel shows no leftover address.
            emailEdit.setText("");
        }

        // Cellular
        if (getModel().faultSmsAppTrigger != null && getModel().sysEventSmsAppTrigger != null) {
            enablePhone();
            phoneEdit.setText(getModel().faultSmsAppTrigger.getPhoneNumber());
        } else {
            disablePhone();
            phoneEdit.setText("");
        }
    }

    // Notification enable/disable

    public void enablePhone() {
        // setChecked fires the switch listener only when the state actually changes, so the
        // explicit setEnabled covers a switch that was already checked.
        phoneSwitch.setChecked(true);
        phoneEdit.setEnabled(true);
    }

    public void disablePhone() {
        phoneSwitch.setChecked(false);
        phoneEdit.setEnabled(false);
    }

    public void enableEmail() {
        emailSwitch.setChecked(true);
        emailEdit.setEnabled(true);
    }

    public void disableEmail() {
        emailSwitch.setChecked(false);
        emailEdit.setEnabled(false);
    }

    public void onDataLoadError() {
        // just show an error saying we failed to load the data
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The button has no listener, so it only closes the dialog; the form keeps whatever it
        // showed before.
        builder.setMessage(getString(R.string.error_loading_device_settings));
        builder.setPositiveButton(R.string.dialog_positive_button, null);
        openDialog(builder);
    }

    private void loadData() {
        // Don't run if the model has not been loaded
        if (getModel() == null)
            return;

        // Interaction stays blocked until one of the two branches below restores it.
        showLoading();
        setAllowInteraction(false);

        Promise.all(getDataLoadPromises())
                .then(new Promise.Runnable() {
                    @Override
                    public Object run(Object result) {
                        // Both branches restore the UI before handing off, so the filled form or
                        // the error dialog can be used.
                        hideLoading();
                        setAllowInteraction(true);
                        onDataLoadSuccess(result);
                        return null;
                    }
                })
                .fail(new Promise.Runnable() {
                    @Override
                    public Object run(Object error) {
                        hideLoading();
                        setAllowInteraction(true);
                        onDataLoadError();
                        return null;
                    }
                })
                .exec(this);
    }

    //
    // Model updates
    //
    public boolean isDemoModel() {
        // Demo models skip every network update in updateModel.
        return getModel() instanceof UTTStatDemoModel;
    }

    private void updateModel() {
        // Skip this if we are a demo model
        if (isDemoModel()) {

            // just pop the fragment
            getActivity().getSupportFragmentManager().popBackStack();
            return;
        }

        // The loading indicator stays up until onUpdateModelComplete, or until
        // openDialogWithMessage hides it for a rejected name.
        showLoading();
        // Holds one flag per outstanding request. Every callback, success or failure, sets its
        // flag and calls checkUpdateComplete, so completion fires when the last outstanding flag
        // is set, whatever each request returned.
        class UpdateCompleteChecker {
            boolean name = false;
            boolean faultPush = false;
            boolean faultEmail = false;
            boolean faultSMS = false;
            boolean sysEventPush = false;
            boolean sysEventEmail = false;
            boolean sysEventSMS = false;
            boolean deviceNotification = false;

            /**
             * Stays null when every request succeeds. Each failure overwrites it, so only the last
             * failure's message is shown. For example, if email fails and then SMS fails, the SMS
             * message appears.
             */
            String error = null;

            void checkUpdateComplete() {
                // Dismiss the fragment when everything is complete
                if (name && faultPush && faultEmail && faultSMS
                        && sysEventPush && sysEventEmail && sysEventSMS && deviceNotification) {
                    onUpdateModelComplete(error);
                }
            }
        }
        final UpdateCompleteChecker checker = new UpdateCompleteChecker();

        // Name
        final String name = nameEdit.getText().toString();
        // The name is sent only if it differs from the current product name. An unchanged name
        // counts as done at once, in the else branch.
        if (!name.equals(getModel().device.getProductName())) {
            // openDialogWithMessage hides the indicator shown above, and returning here sends no
            // requests and leaves the checker unused.
            if (name.isEmpty()) {
                openDialogWithMessage(R.string.error_invalid_product_name);
                return;
            }
            getModel().device.updateProductName(name, new Response.Listener<AylaAPIRequest.EmptyResponse>() {
                @Override
                public void onResponse(AylaAPIRequest.EmptyResponse response) {
                    checker.name = true;
                    // The local product name changes only after the server accepts it.
                    getModel().device.setProductName(name);
                    checker.checkUpdateComplete();
                }
            }, new ErrorListener() {
                @Override
                public void onErrorResponse(AylaError lastError) {
                    // A failure still sets the flag, so completion is not blocked; only the
                    // message records it.
                    checker.name = true;
                    checker.error = getString(R.string.error_update_name);
                    checker.checkUpdateComplete();
                }
            });
        } else
            checker.name = true;

        // The property trigger update runs first. The seven notification requests are sent only
        // from its success callback, and its error path marks all seven flags itself.
        getModel().updatePropertyTriggers(new AylaHandler(null)
                .setOnSuccess(new AylaRunnable() {
                    @Override
                    public void run() {
                        // When a switch is off, null is passed instead of the field's text. When
                        // it is on, the text is passed as typed.
                        String email = null;
                        if (emailSwitch.isChecked())
                            email = emailEdit.getText().toString();

                        String phoneNumber = null;
                        if (phoneSwitch.isChecked())
                            phoneNumber = phoneEdit.getText().toString();

                        // The push state is passed negated, here and in the two push calls below:
                        // a checked switch passes false.
                        getModel().updateDeviceNotificationApplicationTriggers(
                                !pushSwitch.isChecked(), email, phoneNumber)
                                .then(new Promise.Runnable() {
                                    @Override
                                    public Object run(Object result) {
                                        checker.deviceNotification = true;
                                        checker.checkUpdateComplete();
                                        return null;
                                    }
                                }).fail(new Promise.Runnable() {
                            @Override
                            public Object run(Object error) {
                                checker.deviceNotification = true;
                                checker.error = getString(R.string.error_update_notification);
                                checker.checkUpdateComplete();
                                return null;
                            }
                        }).exec();

                        // Each of the six channel calls has its own flag. The fault and sysEvent
                        // calls for the same channel share one error message.
                        getModel().updateFaultEmailApplicationTriggers(
                                email, new AylaHandler(null).setOnSuccess(new AylaRunnable() {
                            @Override
                            public void run() {
                                checker.faultEmail = true;
                                checker.checkUpdateComplete();
                            }
                        }).setOnError(new AylaRunnable() {
                            @Override
                            public void run() {
                                checker.faultEmail = true;
                                checker.error = getString(R.string.error_update_email_notification);
                                checker.checkUpdateComplete();
                            }
                        })
                        );

                        getModel().updateSysEventEmailApplicationTriggers(
                                email, new AylaHandler(null).setOnSuccess(new AylaRunnable() {
                            @Override
                            public void run() {
                                checker.sysEventEmail = true;
                                checker.checkUpdateComplete();
                            }
                        }).setOnError(new AylaRunnable() {
                            @Override
                            public void run() {
                                checker.sysEventEmail = true;
                                checker.error = getString(R.string.error_update_email_notification);
                                checker.checkUpdateComplete();
                            }
                        })
                        );


                        getModel().updateFaultPushApplicationTriggers(
                                !pushSwitch.isChecked(), new AylaHandler(null).setOnSuccess(new AylaRunnable() {
                            @Override
                            public void run() {
                                checker.faultPush = true;
                                checker.checkUpdateComplete();
                            }
                        }).setOnError(new AylaRunnable() {
                            @Override
                            public void run() {
                                checker.faultPush = true;
                                checker.error = getString(R.string.error_update_push_notification);
                                checker.checkUpdateComplete();
                            }
                        })
                        );

                        getModel().updateSysEventPushApplicationTriggers(
                                !pushSwitch.isChecked(), new AylaHandler(null).setOnSuccess(new AylaRunnable() {
                            @Override
                            public void run() {
                                checker.sysEventPush = true;
                                checker.checkUpdateComplete();
                            }
                        }).setOnError(new AylaRunnable() {
                            @Override
                            public void run() {
                                checker.sysEventPush = true;
                                checker.error = getString(R.string.error_update_push_notification);
                                checker.checkUpdateComplete();
                            }
                        })
                        );

                        getModel().updateFaultSmsApplicationTriggers(
                                phoneNumber, new AylaHandler(null).setOnSuccess(new AylaRunnable() {
                            @Override
                            public void run() {
                                checker.faultSMS = true;
                                checker.checkUpdateComplete();
                            }
                        }).setOnError(new AylaRunnable() {
                            @Override
                            public void run() {
                                checker.faultSMS = true;
                                checker.error = getString(R.string.error_update_sms_notification);
                                checker.checkUpdateComplete();
                            }
                        })
                        );

                        getModel().updateSysEventSmsApplicationTriggers(
                                phoneNumber, new AylaHandler(null).setOnSuccess(new AylaRunnable() {
                            @Override
                            public void run() {
                                checker.sysEventSMS = true;
                                checker.checkUpdateComplete();
                            }
                        }).setOnError(new AylaRunnable() {
                            @Override
                            public void run() {
                                checker.sysEventSMS = true;
                                checker.error = getString(R.string.error_update_sms_notification);
                                checker.checkUpdateComplete();
                            }
                        })
                        );
                    }
                })
                .setOnError(new AylaRunnable() {
                    @Override
                    public void run() {
                        // When the property update fails, none of the six channel updates nor the
                        // device notification update are sent. Their flags are set here under one
                        // shared message.
                        checker.deviceNotification = true;
                        checker.faultPush = true;
                        checker.faultEmail = true;
                        checker.faultSMS = true;
                        checker.sysEventPush = true;
                        checker.sysEventEmail = true;
                        checker.sysEventSMS = true;
                        // The name flag is left to its own request's callback, so completion still
                        // waits for the name update even after this failure.
                        checker.error = getString(R.string.error_update_notification);
                        checker.checkUpdateComplete();
                    }
                })
        );
    }

    /**
     * The loading indicator is hidden in both cases. On error the screen stays open with a dialog,
     * so done can be pressed again; on success the back stack is popped.
     */
    public void onUpdateModelComplete(String errorMessage) {
        hideLoading();

        if (errorMessage != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(errorMessage);
            builder.setPositiveButton(R.string.dialog_positive_button, null);
            openDialog(builder);
            return;
        }

        // just pop the fragment
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Used for validation failures. It also hides the indicator that updateModel may have shown.
     */
    public void openDialogWithMessage(int messageId) {

        // Something went wrong user did not enter required value
        hideLoading();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_alert_title);
        builder.setMessage(messageId);
        builder.setPositiveButton(R.string.dialog_positive_button, null);
        openDialog(builder);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the done item is handled. The method returns false in every case, including after
        // handling done.
        switch(menuItem.getItemId()) {
            case R.id.menu_item_done:
                // An invalid form has already shown its dialog inside validateForm, and nothing is
                // sent.
                if (validateForm()) {
                    // Validation was successful, so hide the keyboard (if visible)
                    hideKeyboard();

                    // Updates model
                    updateModel();
                }
                break;
        }

        return false;
    }

    //
    // Form validation
    //
    public boolean validateForm() {
        // Name
        if (nameEdit.getText().toString().isEmpty()) {
            openDialogWithMessage(R.string.error_invalid_device_name);
            return false;
        }

        // Phone
        if (phoneSwitch.isChecked() &&
                !Patterns.PHONE.matcher(phoneEdit.getText().toString()).matches()) {
            openDialogWithMessage(R.string.error_invalid_phone);
            return false;
        }

        // Email
        if (emailSwitch.isChecked() &&
                !Patterns.EMAIL_ADDRESS.matcher(emailEdit.getText().toString()).matches()) {
            openDialogWithMessage(R.string.error_invalid_email);
            return false;
        }
        return true;
    }


}
