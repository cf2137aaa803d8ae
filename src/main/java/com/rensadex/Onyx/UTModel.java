/*
 * Holds app-wide static session state. It signs in through the SDK login manager under
 * AYLA_SESSION_NAME, keeps the authorization and refresh token, and saves the username and
 * encrypted password in private SharedPreferences, which loginLocally later checks with no network
 * call. Device lists come from the session's device manager and are filtered against
 * Constants.ayla_supported_oem_model_list(). fetchDevices waits for the manager when it is not
 * ready yet and caches the result in sDevices. logout stops and clears the current device model,
 * wipes the credentials and shuts down the session. getUnacceptedLicense picks which agreement, if
 * any, still needs acceptance.
 */
package com.rensadex.Onyx;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Response;
import com.mitenia.aylasdk.AylaAPIRequest;
import com.mitenia.aylasdk.AylaDevice;
import com.mitenia.aylasdk.AylaDeviceManager;
import com.mitenia.aylasdk.AylaGroup;
import com.mitenia.aylasdk.MiteNia;
import com.mitenia.aylasdk.auth.AylaAuthorization;
import com.mitenia.aylasdk.auth.UsernameAuthProvider;
import com.mitenia.aylasdk.change.ListChange;
import com.mitenia.aylasdk.error.AylaError;
import com.mitenia.aylasdk.error.ErrorListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UTModel {

    public static final String SHARED_PREFERENCES = "OnyxPreferences";
    public static final String PREF_REMEMBER_ME = "pref_remember_me";
    public static final String PREF_USERNAME = "pref_username";
    public static final String PREF_PASSWORD = "pref_password";
    public static final String PREF_EULA_ACCEPTED = "pref_eula";
    public static final String PREF_PRIVACY_ACCEPTED = "pref_privacy";
    /**
     * The stored accepted version must equal these values. A missing preference reads as -1, so a
     * user who never accepted always fails the check.
     */
    public static final int EULA_VERSION = 0;
    public static final int PRIVACY_VERSION = 0;
    static final String ACTION_AYLA_DEVICE_LIST = "action_ayla_device_list";
    static final String ACTION_AYLA_DEVICE_LIST_ERROR = "action_ayla_device_list_error";
    static final String EXTRA_AYLA_DATA = "action_ayla_data";
    /**
     * Values returned by getUnacceptedLicense, which reports at most one of them at a time.
     */
    public static final int LICENSE_TYPE_NONE = 0;
    public static final int LICENSE_TYPE_EULA = 2;
    public static final int LICENSE_TYPE_PRIVACY = 4;
    /**
     * Ayla supported maximum device number
     */
    static final int MAXIMUM_SUPPORTED_DEVICE_NUM = 10;

    /**
     * The same bytes must be used by Util.encrypt in login and Util.decrypt in loginLocally, so
     * changing them breaks the local check for passwords already stored.
     */
    static final byte[] SALT = "REPLACE_WITH_ENCRYPTION_SALT_32B".getBytes();

    private static AylaAuthorization sUser;
    private static String sRefreshToken;
    private static UTTStatModel sCurrentDeviceModel;
    /**
     * Set by a successful loginLocally and cleared by logout.
     */
    public static boolean isLoggedInLocally = false;
    /**
     * Reset by UTAylaDeviceModel.stop.
     */
    public static boolean isLanModeEnabled = false;

    public static final String AYLA_SESSION_NAME = "OSAyla";

    /**
     * Replacing the model does not stop the old one; only logout calls stop before clearing it.
     */
    public static void setModel(UTTStatModel model){
        sCurrentDeviceModel = model;
    }

    public static UTTStatModel getModel(){
        return sCurrentDeviceModel;
    }

    /**
     * target must be non-null. Credentials are saved only after a successful sign-in, and
     * PREF_REMEMBER_ME is not changed here.
     */
    public static void login(final Context context, final String username, final String password, final AylaHandler target){
        MiteNia.sharedInstance().getLoginManager().signIn(
                new UsernameAuthProvider(username, password),
                AYLA_SESSION_NAME, user -> {
                    sUser = user;
                    sRefreshToken = user.getRefreshToken();
                    SharedPreferences appPref = context.getSharedPreferences(
                            SHARED_PREFERENCES, Context.MODE_PRIVATE);
                    SharedPreferences.Editor prefEditor = appPref.edit();
                    prefEditor.putString(PREF_USERNAME, username);
                    // Stored encrypted; loginLocally decrypts it with the same SALT to compare.
                    prefEditor.putString(PREF_PASSWORD, Util.encrypt(password.getBytes(), SALT));
                    prefEditor.apply();
                    target.runOnSuccess();

                }, error -> {
                    if (target.getOnError() != null)
                        target.getOnError().setError(error);

                    target.runOnError();
                }
        );
    }

    /**
     * Compares the arguments with the saved username and decrypted password. Missing preferences
     * read as empty strings.
     */
    public static boolean loginLocally(Context context, String username, String password){
        SharedPreferences appPref = context.getSharedPreferences(
                UTModel.SHARED_PREFERENCES, Context.MODE_PRIVATE);
        String prefName = appPref.getString(UTModel.PREF_USERNAME, "");
        String prefPassword = appPref.getString(UTModel.PREF_PASSWORD, "");
        String prefPasswordStr = Util.decrypt(prefPassword, SALT);
        Util.decrypt(prefPasswordStr, SALT);

        if (username.equals(prefName) && password.equals(prefPasswordStr)) {
            // Changes a process-wide SDK setting that logout does not restore.
            MiteNia.sharedInstance().getSystemSettings().defaultNetworkTimeoutMs = -1;
            isLoggedInLocally = true;
            return true;
        }

        return false;
    }

    /**
     * Reads the device manager as it is now, without waiting for it to be ready, and does not
     * update sDevices.
     */
    public static ArrayList<AylaDevice> getDevices(){
        return filterUnsupportedDevices(MiteNia.sharedInstance().getSessionManager(AYLA_SESSION_NAME).getDeviceManager().getDevices());
    }

    /**
     * fetchDevices replaces this list with a new one, while logout clears it in place, so a caller
     * holding an older reference keeps that old list.
     */
    public static ArrayList<AylaDevice> sDevices = new ArrayList<>();
    public static Promise fetchDevices(){
        return new Promise(new Promise.Resolver() {
            @Override
            public void run() {
                final AylaDeviceManager dm = MiteNia.sharedInstance().getSessionManager(AYLA_SESSION_NAME).getDeviceManager();
                // Three cases: Ready resolves at once, Error rejects with a null reason, and any
                // other state waits on a listener.
                if (dm.getState() == AylaDeviceManager.DeviceManagerState.Ready) {
                    sDevices = filterUnsupportedDevices(MiteNia.sharedInstance().getSessionManager(AYLA_SESSION_NAME).getDeviceManager().getDevices());
                    resolve(sDevices);
                } else if (dm.getState() == AylaDeviceManager.DeviceManagerState.Error){
                    sDevices = new ArrayList<>();
                    reject(null);
                } else {

                    // The listener removes itself on completion, failure or error, so the promise
                    // settles once. State changes and list changes are ignored.
                    dm.addListener(new AylaDeviceManager.DeviceManagerListener() {
                        @Override
                        public void deviceManagerStateChanged(AylaDeviceManager.DeviceManagerState oldState, AylaDeviceManager.DeviceManagerState newState) {

                        }

                        @Override
                        public void deviceManagerInitComplete(Map<String, AylaError> errors) {
                            // This resolves even when the errors map is not empty.
                            sDevices = filterUnsupportedDevices(MiteNia.sharedInstance().getSessionManager(AYLA_SESSION_NAME).getDeviceManager().getDevices());
                            resolve(sDevices);
                            dm.removeListener(this);
                        }

                        @Override
                        public void deviceManagerInitFailure(AylaError error, AylaDeviceManager.DeviceManagerState errorState) {
                            sDevices = new ArrayList<>();
                            dm.removeListener(this);
                            reject(error);
                        }

                        @Override
                        public void deviceListChanged(ListChange listChange) {

                        }

                        @Override
                        public void deviceManagerError(AylaError error){
                            sDevices = new ArrayList<>();
                            dm.removeListener(this);
                            reject(error);
                        }
                    });
                }
            }
        });
    }

    public static Promise fetchGroupsAndDevices(){
        return AylaGroup.getGroupsAndDevices().then(new Promise.Runnable<Object>() {
            @Override
            public Object run(Object input) {
                // The input is assumed to be a list of groups. It is filtered in place, and that
                // same list is passed on.
                ArrayList<AylaGroup> array = (ArrayList<AylaGroup>)input;
                UTModel.filterUnsupportedGroupDevices(array);
                return array;
            }
        });
    }

    public static ArrayList<AylaDevice> filterUnsupportedDevices(List<AylaDevice> allDevices) {
        ArrayList<AylaDevice> supportedDevices = new ArrayList<>();
        for (AylaDevice device : allDevices) {
            if (isOEMModelSupported(device.getOemModel())) {
                supportedDevices.add(device);
            }
        }

        return supportedDevices;
    }
    public static void filterUnsupportedGroupDevices(ArrayList<AylaGroup> groups){

        AylaGroup group;
        for(int i =0 ; i< groups.size(); i++){
            group = groups.get(i);
            // The loop runs backwards so a removal does not skip an element. Example: with [X, Y],
            // both unsupported, a forward loop removes X at 0, Y moves to 0, and the loop ends at
            // index 1 with Y kept. Going backwards removes both.
            for(int j = group.devices.size() -1 ; j >= 0; j--){
                if(!isOEMModelSupported(group.devices.get(j).oem_model)){
                    group.devices.remove(j);
                }
            }
            // Keeps device_count equal to the filtered list.
            group.device_count = group.devices.size();
        }
    }

    /**
     * Needs an exact, case-sensitive match, and a null oemModel throws NullPointerException.
     */
    private static boolean isOEMModelSupported(String oemModel) {
        // Check to see if this device OEM model is in the supported list

        String[] supportedModels = Constants.ayla_supported_oem_model_list();
        for (String model : supportedModels) {
            if (oemModel.equals(model)) {
                return true;
            }
        }
        return false;
    }

    public static void logout(Context context){

        if(UTModel.getModel() != null){
            // stop removes the model's device listener and resets isLanModeEnabled before the
            // model is dropped.
            UTModel.getModel().stop();
            UTModel.setModel(null);
        }

        sUser = null;
        isLoggedInLocally = false;
        sRefreshToken = null;
        // Clears the current list instance in place.
        sDevices.clear();

        SharedPreferences appPref = context.getSharedPreferences(
                UTModel.SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = appPref.edit();
        // The username is kept while the remember-me flag and the stored password are overwritten.
        prefEditor.putBoolean(UTModel.PREF_REMEMBER_ME, false);
        prefEditor.putString(UTModel.PREF_PASSWORD, "");
        prefEditor.apply();

        // Both the result and any error from the session shutdown are ignored.
        MiteNia.sharedInstance().getSessionManager(AYLA_SESSION_NAME).shutDown(new Response.Listener<AylaAPIRequest.EmptyResponse>() {
            @Override
            public void onResponse(AylaAPIRequest.EmptyResponse response) {
                // do nothing
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                // do nothing
            }
        });
    }

    /**
     * Checks in order: the flavor check, then the EULA, then privacy. Example: with EULA stored as
     * 0 and no privacy value, the privacy read gives -1, which is not 0, so this returns
     * LICENSE_TYPE_PRIVACY.
     */
    public static int getUnacceptedLicense(Context context) {
        SharedPreferences appPref = context.getSharedPreferences(
                UTModel.SHARED_PREFERENCES, Context.MODE_PRIVATE);

        // No license agreement is required for the CML carrier flavor
        if ("carrier_cml".equals(ProductFlavor.ONYX)) {
            return (UTModel.LICENSE_TYPE_NONE);
        }

        if (appPref.getInt(UTModel.PREF_EULA_ACCEPTED, -1) != UTModel.EULA_VERSION) {
            return UTModel.LICENSE_TYPE_EULA;
        }

        if (appPref.getInt(UTModel.PREF_PRIVACY_ACCEPTED, -1) != UTModel.PRIVACY_VERSION) {
            return UTModel.LICENSE_TYPE_PRIVACY;
        }

        return (UTModel.LICENSE_TYPE_NONE);
    }
}
