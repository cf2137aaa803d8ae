/*
 * Wraps one AylaDevice and copies its properties into public fields of the model, found by
 * reflection using each property's name, then announces refreshes to the app through local
 * broadcasts. initWithDevice must run before the other device calls, since they dereference device
 * without a check. Properties come in two ways: on demand through fetchProperties, optionally
 * checked against a list of required names, or pushed through deviceChanged once start has
 * registered the model as a listener. Writes go through createDatapoint, one at a time or batched
 * with Promise.all, and report back to an AylaHandler. The four property-name lists are static, so
 * every instance shares them.
 */
package com.rensadex.Onyx;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.mitenia.aylasdk.AylaDatapoint;
import com.mitenia.aylasdk.AylaDevice;
import com.mitenia.aylasdk.AylaProperty;
import com.mitenia.aylasdk.change.Change;
import com.mitenia.aylasdk.error.AylaError;
import com.mitenia.aylasdk.error.ErrorListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class UTAylaDeviceModel implements AylaDevice.DeviceChangeListener {
    /**
     * Sent after a successful getDeviceProperties fetch and on every deviceChanged callback; the
     * error action below is sent when a fetch fails or required properties are missing.
     */
    public static final String NOTIFCATION_MODEL_DID_UPDATE = "ayla_device_model_updated";
    public static final String NOTIFCATION_MODEL_DID_ERROR = "ayla_device_model_error";
    /**
     * Returned by userRoleForDevice when the device is null or carries no grant.
     */
    public static final String USER_ROLE_OWNER = "OEM::OWNER";
    public AylaDevice device;
    /**
     * Shared by all instances and null until assigned;
     * cacheAllDevicePropertiesValidateRequiredProperties calls toArray on sAllProperties, so it
     * must be filled before that call.
     */
    protected static ArrayList<String> sAllProperties;
    protected static ArrayList<String> sRequiredProperties;
    protected static ArrayList<String> sProgramProperties;
    protected static ArrayList<String> sPolledProperties;
    private String userRole;
    protected ScheduledThreadPoolExecutor mDeviceDetailsPollingTimer;
    protected ScheduledThreadPoolExecutor mPollingTimer;
    protected AylaHandler mReachabilityHandler;
    protected AylaHandler mNotifierHandler;
    protected LocalBroadcastManager mBroadcastManager;
    /**
     * Changed only by start and stop, so it does not track calls made directly to startPolling or
     * stopPolling.
     */
    protected boolean mIsPolling = false;
    public final int SLOW_CONNECTION_DEV_POLLING_INTERVAL = 15;
    public final int NORMAL_CONNECTION_DEV_POLLING_INTERVAL = 5;
    public final int DEVICE_DETAIL_POLLING_INTERVAL = 30;

    /**
     * The context is used only to reach the process-wide LocalBroadcastManager; device stays null
     * until initWithDevice.
     */
    public UTAylaDeviceModel(Context context){
        mBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    public AylaDevice.ConnectionStatus getConnectionStatus(){
        // Throws NullPointerException if called before initWithDevice.
        return this.device.getConnectionStatus();
    }

    public UTAylaDeviceModel initWithDevice(AylaDevice device){
        this.device = device;
        // The role is read once here, so a later change to the device's grant shows only after
        // initWithDevice runs again.
        userRole = userRoleForDevice(device);
        return this;
    }

    public String userRoleForDevice(AylaDevice device){
        if (device != null && device.getGrant() != null){
            return device.getGrant().role;
        }
        return USER_ROLE_OWNER;
    }

    public boolean isPolling(){
        return mIsPolling;
    }

    public void start(){
        // With no device this does nothing, and mIsPolling keeps its old value.
        if (device == null){
            return;
        }
        mIsPolling = true;
        // Here "polling" only registers this model as a listener, so the SDK delivers changes
        // through deviceChanged.
        startPolling();
    }

    public void stop(){
        if (device == null){
            return;
        }
        mIsPolling = false;
        stopPolling();

        /**
         * Reset the LAN mode flag.
         */
        UTModel.isLanModeEnabled = false;
    }

    public void startPolling(){
        device.addListener(this);
    }

    public void stopPolling(){
        device.removeListener(this);
    }
    public String getUserRole() {
        return userRole;
    }

    public ArrayList<String> allProperties(){
        return sAllProperties;
    }

    public ArrayList<String> requiredProperties(){
        return sRequiredProperties;
    }

    public ArrayList<String> polledProperties(){
        return sPolledProperties;
    }

    public ArrayList<String> programProperties(){
        return sProgramProperties;
    }

    /**
     * Both lists must be non-null. Each call runs at most one target callback and sends exactly
     * one broadcast: the update action or the error action.
     */
    public void getDeviceProperties(ArrayList<String> allProperties, ArrayList<String> requiredProperties,
                                    AylaHandler target){
        device.fetchProperties(allProperties.toArray(new String[allProperties.size()]),
                properties -> {
                    // Update properties into member variable
                    Intent intent = new Intent();
                    // Reads the device's full property list rather than the callback's argument,
                    // so validation and field updates cover every property the device holds, not
                    // only the ones just fetched.
                    ArrayList<AylaProperty>allDeviceProperties = new ArrayList<>(device.getProperties());


                    // An empty required list skips validation and always counts as success.
                    if (requiredProperties.size() > 0) {
                        // If required properties are not empty, validate against them
                        if (!validateProperties(allDeviceProperties, requiredProperties)) {
                            // When validation fails the fields are left unchanged, unlike in
                            // cacheAllDevicePropertiesValidateRequiredProperties.
                            intent.setAction(NOTIFCATION_MODEL_DID_ERROR);

                            if (target != null)
                                target.runOnError();
                        } else {
                            // Required properties exist, send notification
                            intent.setAction(NOTIFCATION_MODEL_DID_UPDATE);

                            updateProperties(allDeviceProperties);
                            didUpdateProperties(allDeviceProperties);

                            if (target != null)
                                target.runOnSuccess();
                        }
                    } else {

                        // Required properties are not defined, just send notification
                        intent.setAction(NOTIFCATION_MODEL_DID_UPDATE);
                        updateProperties(allDeviceProperties);
                        didUpdateProperties(allDeviceProperties);

                        if (target != null)
                            target.runOnSuccess();
                    }

                    // The action was set by whichever branch ran, so the target callback fires
                    // before listeners get the broadcast.
                    mBroadcastManager.sendBroadcast(intent);
                }, error -> {
                    // The SDK error is not passed on to the target here.
                    mBroadcastManager.sendBroadcast(new Intent(NOTIFCATION_MODEL_DID_ERROR));
                    if (target != null)
                        target.runOnError();
                }
        );
    }

    /**
     * Always fetches sAllProperties, and treats a null required list like an empty one. Fields are
     * updated even when validation fails. No broadcast is sent and the didUpdateProperties hook is
     * not called.
     */
    public void cacheAllDevicePropertiesValidateRequiredProperties (ArrayList<String> requiredProperties, AylaHandler target){
        device.fetchProperties(allProperties().toArray(new String[allProperties().size()]),
                properties -> {
                    // Update properties into member variable
                    ArrayList<AylaProperty> allDeviceProperties = new ArrayList<>(device.getProperties());

                    if (requiredProperties != null && requiredProperties.size() > 0) {
                        // If required properties are not empty, validate against them
                        if (!validateProperties(allDeviceProperties, requiredProperties)) {
                            // Required properties not set
                            updateProperties(allDeviceProperties);
                            if (target != null)
                                target.runOnError();
                        } else {
                            // Required properties exist
                            updateProperties(allDeviceProperties);
                            if (target != null)
                                target.runOnSuccess();
                        }
                    } else {
                        updateProperties(allDeviceProperties);
                        if (target != null)
                            target.runOnSuccess();

                    }
                }, error -> {
                    if(target != null){
                        // target must carry a non-null error callback, because getOnError() is
                        // used without a check.
                        target.getOnError().setError(error);
                        target.runOnError();
                    }
                }
        );
    }

    /**
     * Counts the properties whose name is in the required list and whose value is non-null, then
     * compares that count with the size of the list. Example: required [a, b] with properties a=1,
     * b=null, c=2 gives numFound 1, which is not 2, so false. An empty required list gives 0 == 0,
     * so true.
     */
    public boolean validateProperties(List<AylaProperty> properties, ArrayList<String> requiredProperties) {
        boolean ret = false;
        int numFound = 0;

        for (AylaProperty property : properties) {
            if (requiredProperties.contains(property.getName())) {
                // Specific data should not be null
                if (property.getValue() != null) {
                    numFound++;
                }
            }
        }

        if (numFound == requiredProperties.size()) {
            ret = true;
        }

        return ret;
    }

    private void updateProperties(ArrayList<AylaProperty> properties) {
        for (AylaProperty property : properties) {
            try {
                // Set the property data into the member variable
                Field propField = this.getClass().getField(property.getName());
                // A field whose type cannot hold an AylaProperty makes set throw
                // IllegalArgumentException, which propagates to the caller.
                propField.set(this, property);
            } catch (NoSuchFieldException ex) {
                // Property is not defined in this model
                continue;
            } catch (IllegalAccessException e) {
                // This skips final or otherwise inaccessible fields, leaving them unchanged.
                continue;
            }
        }
    }

    /**
     * Subclass hook that runs after the fields are set, from getDeviceProperties and deviceChanged
     * only.
     */
    public void didUpdateProperties(ArrayList<AylaProperty> properties){}

    public void getDeviceTriggers(AylaHandler target){}

    /**
     * Sends only datapoint.getValue(). target must be non-null, and the created datapoint or the
     * error is stored on the matching callback before it runs.
     */
    public void setProperty(AylaProperty property, AylaDatapoint datapoint, AylaHandler target){

        property.createDatapoint(datapoint.getValue(), null, created -> {
            if (target.getOnSuccess() != null)
                target.getOnSuccess().setReference(created);

            target.runOnSuccess();
        }, error -> {
            if (target.getOnError() != null)
                target.getOnError().setReference(error);

            target.runOnError();
        });
    }

    public void setProperties(List<AylaProperty> properties, List<AylaDatapoint> datapoints, AylaHandler target){

        // Properties and datapoints are paired by index. Having fewer datapoints fails at once,
        // and any extra datapoints are ignored.
        if (properties.size() > datapoints.size()){
            target.runOnError();
        } else {

            ArrayList<Promise> array = new ArrayList<>();

            for (int i = 0; i < properties.size(); i ++){

                // These final copies give each Resolver its own pair, not the loop variable.
                final AylaProperty prop = properties.get(i);
                final AylaDatapoint dp = datapoints.get(i);

                array.add(new Promise(new Promise.Resolver(){

                    @Override
                    public void run() {
                        prop.createDatapoint(dp.getValue(), null, new Response.Listener<AylaDatapoint>() {
                            @Override
                            public void onResponse(AylaDatapoint response) {
                                resolve(response);
                            }
                        }, new ErrorListener() {
                            @Override
                            public void onErrorResponse(AylaError error) {
                                reject(error);
                            }
                        });
                    }
                }));

            }

            // Success fires only after every write resolves, and failure fires on a rejection.
            // Neither passes the results or the error to target.
            Promise.all(array).then(new Promise.Runnable() {
                @Override
                public Object run(Object input) {
                    target.runOnSuccess();
                    return null;
                }
            }).fail(new Promise.Runnable() {
                @Override
                public Object run(Object input) {
                    target.runOnError();
                    return null;
                }
            }).exec();
        }
    }

    /**
     * The type of change is ignored and every property is copied again. The update and the hook
     * each get their own new list.
     */
    public void deviceChanged(AylaDevice device, Change change){
        updateProperties(new ArrayList<>(device.getProperties()));
        didUpdateProperties(new ArrayList<>(device.getProperties()));
        mBroadcastManager.sendBroadcast(new Intent(NOTIFCATION_MODEL_DID_UPDATE));
    }

    /**
     * Device errors are dropped, and no error broadcast is sent.
     */
    public void deviceError(AylaDevice device, AylaError error){
    }

    @Override
    public void deviceLanStateChanged(AylaDevice aylaDevice, boolean isLan, AylaError aylaError) {

    }

    public AylaDevice getDevice() {
        return device;
    }
}
