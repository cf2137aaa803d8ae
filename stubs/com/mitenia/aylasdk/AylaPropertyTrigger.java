// Stand-in for the cloud SDK's com.mitenia.aylasdk.AylaPropertyTrigger.
package com.mitenia.aylasdk;

import com.android.volley.Response;
import com.mitenia.aylasdk.error.ErrorListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A rule on a property's value (e.g. "on_change") kept by the service; its application triggers
 * say whom to tell when it fires.
 */
public class AylaPropertyTrigger {
    int id;
    private String mTriggerType;
    private String mCompareType;
    private String mValue;
    final List<AylaPropertyTriggerApp> apps = new ArrayList<>();

    public String getTriggerType() { return mTriggerType; }
    public void setTriggerType(String triggerType) { mTriggerType = triggerType; }
    public String getCompareType() { return mCompareType; }
    public void setCompareType(String compareType) { mCompareType = compareType; }
    public String getValue() { return mValue; }
    public void setValue(String value) { mValue = value; }

    public AylaAPIRequest fetchApps(Response.Listener<AylaPropertyTriggerApp[]> listener, ErrorListener errorListener) {
        return StubCloud.answer(listener, errorListener, () -> {
            return apps.toArray(new AylaPropertyTriggerApp[0]);
        });
    }

    public AylaAPIRequest createApp(AylaPropertyTriggerApp app, Response.Listener<AylaPropertyTriggerApp> listener,
                                    ErrorListener errorListener) {
        return StubCloud.answer(listener, errorListener, () -> {
            app.id = StubCloud.nextId();
            apps.add(app);
            return app;
        });
    }

    public AylaAPIRequest deleteApp(AylaPropertyTriggerApp app, Response.Listener<AylaAPIRequest.EmptyResponse> listener,
                                    ErrorListener errorListener) {
        return StubCloud.answer(listener, errorListener, () -> {
            if (!apps.remove(app)) {
                throw StubCloud.notFound("application trigger");
            }
            return new AylaAPIRequest.EmptyResponse();
        });
    }
}
