// Stand-in for the cloud SDK's com.mitenia.aylasdk.AylaProperty.
package com.mitenia.aylasdk;

import com.android.volley.Response;
import com.mitenia.aylasdk.error.ErrorListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A device property as last fetched from the service: its value (Integer, Float or String, as the
 * service keeps it) and when that value was set.
 */
public class AylaProperty {
    String name;
    private Object mValue;
    private Date mDataUpdatedAt;
    private transient AylaDevice mDevice;

    public AylaProperty() {
    }

    AylaProperty(AylaDevice device, String name) {
        mDevice = device;
        this.name = name;
    }

    void update(StubCloud.Prop prop) {
        mValue = prop.value;
        mDataUpdatedAt = prop.updatedAt;
    }

    private StubCloud.Prop cloud() {
        StubCloud.Prop prop = mDevice == null ? null : mDevice.cloud().props.get(name);
        if (prop == null) {
            throw StubCloud.notFound("property " + name);
        }
        return prop;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return mValue;
    }

    public Date getDataUpdatedAt() {
        return mDataUpdatedAt;
    }

    /**
     * Sets the value here only, with no service (demo mode).
     */
    public void setMockValue(Object value) {
        mValue = value;
        mDataUpdatedAt = new Date();
    }

    /**
     * Sends a new value to the device; the device's listeners are told once it is set.
     */
    public AylaAPIRequest createDatapoint(Object value, Map<String, String> metadata,
                                          Response.Listener<AylaDatapoint> listener, ErrorListener errorListener) {
        return StubCloud.answer(listener, errorListener, () -> {
            StubCloud.Prop prop = cloud();
            AylaDatapoint datapoint = StubCloud.write(prop, value);
            update(prop);
            StubCloud.post(mDevice::notifyChanged);
            return datapoint;
        });
    }

    /**
     * The property's history: at most count datapoints (the newest ones; 0 = all) created
     * between from and to (null = no limit), oldest first.
     */
    public AylaAPIRequest fetchDatapoints(int count, Date from, Date to, Response.Listener<AylaDatapoint[]> listener,
                                         ErrorListener errorListener) {
        return StubCloud.answer(listener, errorListener, () -> {
            List<AylaDatapoint> list = new ArrayList<>();
            for (AylaDatapoint datapoint : cloud().history) {
                Date at = datapoint.getCreatedAt();
                if ((from == null || !at.before(from)) && (to == null || !at.after(to))) {
                    list.add(datapoint);
                }
            }
            int first = count > 0 ? Math.max(0, list.size() - count) : 0;
            return list.subList(first, list.size()).toArray(new AylaDatapoint[0]);
        });
    }

    public AylaAPIRequest fetchTriggers(Response.Listener<AylaPropertyTrigger[]> listener, ErrorListener errorListener) {
        return StubCloud.answer(listener, errorListener, () -> cloud().triggers.toArray(new AylaPropertyTrigger[0]));
    }

    public AylaAPIRequest createTrigger(AylaPropertyTrigger trigger, Response.Listener<AylaPropertyTrigger> listener,
                                        ErrorListener errorListener) {
        return StubCloud.answer(listener, errorListener, () -> {
            StubCloud.Prop prop = cloud();
            trigger.id = StubCloud.nextId();
            prop.triggers.add(trigger);
            return trigger;
        });
    }

    public AylaAPIRequest deleteTrigger(AylaPropertyTrigger trigger, Response.Listener<AylaAPIRequest.EmptyResponse> listener,
                                        ErrorListener errorListener) {
        return StubCloud.answer(listener, errorListener, () -> {
            if (!cloud().triggers.remove(trigger)) {
                throw StubCloud.notFound("property trigger");
            }
            return new AylaAPIRequest.EmptyResponse();
        });
    }
}
