// Stand-in for the cloud SDK's com.mitenia.aylasdk.AylaDevice.
package com.mitenia.aylasdk;

import com.android.volley.Response;
import com.mitenia.aylasdk.change.Change;
import com.mitenia.aylasdk.error.AylaError;
import com.mitenia.aylasdk.error.ErrorListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A device of the signed-in user (owned, or shared with a grant). Its plain fields survive a Gson
 * round trip; the properties fetched so far are kept, one object per name.
 */
public class AylaDevice {
    public enum ConnectionStatus {
        Online("Online"), Offline("Offline");

        private final String mStringValue;

        ConnectionStatus(String stringValue) {
            mStringValue = stringValue;
        }

        public String getStringValue() {
            return mStringValue;
        }
    }

    public enum RegistrationType {
        APMode
    }

    public interface DeviceChangeListener {
        void deviceChanged(AylaDevice device, Change change);

        void deviceError(AylaDevice device, AylaError error);

        void deviceLanStateChanged(AylaDevice device, boolean lanEnabled, AylaError error);
    }

    /**
     * How a device is shared with the user; null for the user's own devices.
     */
    public static class Grant {
        public String role;
    }

    Integer key;
    String dsn;
    String productName;
    String oemModel;
    String productClass;
    ConnectionStatus connectionStatus;
    Grant grant;
    private transient StubCloud.Device mCloud;
    private transient Map<String, AylaProperty> mProperties = new LinkedHashMap<>();
    private transient List<DeviceChangeListener> mListeners = new ArrayList<>();

    public AylaDevice() {
    }

    AylaDevice(StubCloud.Device device, String email) {
        mCloud = device;
        key = device.key;
        dsn = device.dsn;
        productName = device.product_name;
        oemModel = device.oem_model;
        productClass = device.product_class;
        connectionStatus = ConnectionStatus.Online.getStringValue().equals(device.connection_status)
                ? ConnectionStatus.Online : ConnectionStatus.Offline;
        if (!email.equals(device.owner)) {
            grant = new Grant();
            grant.role = device.shares.get(email);
        }
    }

    StubCloud.Device cloud() {
        if (mCloud == null) {
            throw StubCloud.notFound("device " + dsn);
        }
        return mCloud;
    }

    public Integer getKey() { return key; }
    public String getDsn() { return dsn; }
    public String getProductName() { return productName; }
    public void setProductName(String productName) { this.productName = productName; }
    public String getOemModel() { return oemModel; }
    public String getProductClass() { return productClass; }
    public ConnectionStatus getConnectionStatus() { return connectionStatus; }
    public void setConnectionStatus(ConnectionStatus connectionStatus) { this.connectionStatus = connectionStatus; }
    public Grant getGrant() { return grant; }

    /**
     * The property of that name if it has been fetched, else null.
     */
    public AylaProperty getProperty(String name) {
        return mProperties.get(name);
    }

    public List<AylaProperty> getProperties() {
        return new ArrayList<>(mProperties.values());
    }

    /**
     * Loads the named properties from the service; names the device lacks are left out.
     */
    AylaProperty[] load(String[] names) {
        List<AylaProperty> loaded = new ArrayList<>();
        for (String name : names) {
            StubCloud.Prop prop = cloud().props.get(name);
            if (prop != null) {
                AylaProperty property = mProperties.get(name);
                if (property == null) {
                    property = new AylaProperty(this, name);
                    mProperties.put(name, property);
                }
                property.update(prop);
                loaded.add(property);
            }
        }
        return loaded.toArray(new AylaProperty[0]);
    }

    public AylaAPIRequest fetchProperties(String[] names, Response.Listener<AylaProperty[]> listener,
                                          ErrorListener errorListener) {
        return StubCloud.answer(listener, errorListener, () -> load(names));
    }

    /**
     * Renames the device in the service (this object keeps its name until setProductName).
     */
    public AylaAPIRequest updateProductName(String name, Response.Listener<AylaAPIRequest.EmptyResponse> listener,
                                            ErrorListener errorListener) {
        return StubCloud.answer(listener, errorListener, () -> {
            cloud().product_name = name;
            return new AylaAPIRequest.EmptyResponse();
        });
    }

    public AylaAPIRequest fetchNotifications(Response.Listener<AylaDeviceNotification[]> listener, ErrorListener errorListener) {
        return StubCloud.answer(listener, errorListener, () -> cloud().notifications.toArray(new AylaDeviceNotification[0]));
    }

    /**
     * Stores a copy of the notification (without apps) and answers with that copy.
     */
    public AylaAPIRequest createNotification(AylaDeviceNotification notification,
                                             Response.Listener<AylaDeviceNotification> listener, ErrorListener errorListener) {
        return StubCloud.answer(listener, errorListener, () -> {
            AylaDeviceNotification created = new AylaDeviceNotification();
            created.id = StubCloud.nextId();
            created.setNotificationType(notification.getNotificationType());
            created.setThreshold(notification.getThreshold());
            cloud().notifications.add(created);
            return created;
        });
    }

    public AylaAPIRequest deleteNotification(AylaDeviceNotification notification,
                                             Response.Listener<AylaAPIRequest.EmptyResponse> listener, ErrorListener errorListener) {
        return StubCloud.answer(listener, errorListener, () -> {
            if (!cloud().notifications.remove(notification)) {
                throw StubCloud.notFound("device notification");
            }
            return new AylaAPIRequest.EmptyResponse();
        });
    }

    public void addListener(DeviceChangeListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(DeviceChangeListener listener) {
        mListeners.remove(listener);
    }

    void notifyChanged() {
        for (DeviceChangeListener listener : new ArrayList<>(mListeners)) {
            listener.deviceChanged(this, new Change());
        }
    }

    /**
     * The device reported a new value of a property: it is fetched and the listeners are told.
     */
    void reported(String name) {
        load(new String[]{name});
        notifyChanged();
    }

    void shutDown() {
        mListeners.clear();
    }
}
