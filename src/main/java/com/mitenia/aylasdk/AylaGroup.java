/*
 * Models a cloud device group and wraps its group REST calls (create, list, fetch detail, rename,
 * delete, add and remove a device) as Promises. Most methods build a URL from the shared service's
 * Device base plus an apiv1/groups path, queue an AylaRequest on the shared request queue, and
 * settle the Promise from the Volley listeners. Responses are parsed with the shared Gson into
 * AylaGroupContainer wrappers, whose group field holds the actual group. getGroupsAndDevices
 * chains getGroups with one getGroupDetail per group, and those detail requests carry a shared tag
 * so a failure can cancel the rest. Instance methods change this object's fields only after the
 * server answers with success.
 */
package com.mitenia.aylasdk;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mitenia.aylasdk.util.ServiceUrls;
import com.google.gson.annotations.Expose;
import com.rensadex.Onyx.Promise;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * Handles the group REST request
 */
public class AylaGroup implements Serializable {
    /**
     * Group name empty error
     */
    public static final int ERROR_EMPTY_GROUP_NAME = 0;
    /**
     * Unique identifier for this group
     */
    @Expose
    public String key;
    /**
     * Name of this group
     */
    @Expose
    public String name = "";
    /**
     * Total number of devices in the group
     */
    @Expose
    public int device_count;
    /**
     * Devices in this group
     */
    @Expose
    public ArrayList<AylaGroupDevice> devices = new ArrayList<AylaGroupDevice>();
    /**
     * Every getGroupDetail request carries this tag, and the fail handler in getGroupsAndDevices
     * cancels all queued requests with it, so a separate getGroupDetail call still in flight at
     * that moment is cancelled as well.
     */
    private static final String TAG_GET_GROUPS_WITH_DEVICES = "getGroupsAndDevices";

    /**
     * Create a new group
     * @param groupName Name of the new group to create
     * @param deviceKeys Keys of the devices to include in the new group
     * @return Promise with the created AylaGroup, or an error.
     */
    public static Promise create(final String groupName, final Number[] deviceKeys) {
        // Nothing is settled inside run itself apart from body-building errors; resolve and reject
        // are called later from the Volley response and error listeners.
        return new Promise(new Promise.Resolver() {
            @Override
            public void run() {
                String body;
                try {
                    // Builds the nested body, for example with deviceKeys {5, 7}:
                    // {"group":{"name":"x","devices":{"device_id":[5,7]}}}. An empty array sends
                    // "device_id":[], and a null array throws NullPointerException in the loop.
                    JSONStringer postJson = new JSONStringer().object()
                            .key("group").object()
                            .key("name").value(groupName);
                    postJson.key("devices").object()
                            .key("device_id").array();
                    for (Number deviceKey : deviceKeys) {
                        postJson.value(deviceKey);
                    }
                    // The three endObject calls close, in order, the devices object, the group
                    // object and the outer object opened above.
                    postJson.endArray().endObject().endObject().endObject();
                    body = postJson.toString();
                } catch (JSONException e) {
                    // Rejects with a plain string rather than a VolleyError, so callers can
                    // receive either type; the return stops the request from being sent without a
                    // body.
                    reject("Problem stringifying request object");
                    return;
                }

                String url = MiteNia.sharedInstance().getServiceUrl(ServiceUrls.CloudService.Device, "apiv1/groups");

                AylaRequest request = new AylaRequest(Request.Method.POST, url, body, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The server wraps the created group in a "group" member, so the response
                        // is parsed as a container and unwrapped before resolving.
                        AylaGroup group = AylaRequest.getGson().fromJson(response, AylaGroupContainer.class).group;
                        resolve(group);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        reject(error);
                    }
                });
                AylaRequest.getRequestQueue().add(request);
            }
        });
    }

    /**
     * Get all groups but not include devices for those groups
     * @return Promise with an ArrayList of AylaGroup objects
     */
    public static Promise getGroups() {
        return new Promise(new Promise.Resolver() {
            @Override
            public void run() {
                String url = MiteNia.sharedInstance().getServiceUrl(ServiceUrls.CloudService.Device, "apiv1/groups");
                AylaRequest request = new AylaRequest(Request.Method.GET, url, null, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The list response is a JSON array of wrapped groups; each one is
                        // unwrapped and kept in server order, and an empty array resolves with an
                        // empty list.
                        AylaGroupContainer[] containers = AylaRequest.getGson().fromJson(response, AylaGroupContainer[].class);
                        ArrayList<AylaGroup> groups = new ArrayList<AylaGroup>();
                        for (AylaGroupContainer gc : containers)
                        {
                            groups.add(gc.group);
                        }
                        resolve(groups);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        reject(error);
                    }
                });
                AylaRequest.getRequestQueue().add(request);
            }
        });
    }

    /**
     * Get all groups with their included devices
     * @return Promise with an ArrayList of AylaGroup objects
     */
    public static Promise getGroupsAndDevices() {
        // Captured by both then handlers: the first fills it with the listed groups, and the
        // second returns the same list once detail calls have filled each group's devices in
        // place.
        final ArrayList<AylaGroup> expandedGroups = new ArrayList<AylaGroup>();

        return AylaGroup.getGroups().then(new Promise.Runnable() {
            @Override
            public Object run(Object result) {
                ArrayList<Promise> promises = new ArrayList<Promise>();
                // The unchecked cast relies on getGroups resolving with an ArrayList of AylaGroup.
                expandedGroups.addAll((ArrayList<AylaGroup>) result);

                for (AylaGroup group : expandedGroups) {
                    promises.add(group.getGroupDetail());
                }

                // The combined result is not used by the next step, because each getGroupDetail
                // resolves with the same group object it updated, which is already in
                // expandedGroups.
                return Promise.all(promises);
            }
        }).then(new Promise.Runnable() {
            @Override
            public Object run(Object result) {
                return expandedGroups;
            }
        }).fail(new Promise.Runnable() {
            // On any failure in the chain, the remaining tagged detail requests are dropped before
            // the original reason is passed on as a rejection, so callers still see the error.
            @Override
            public Object run(Object result) {
                // Cancel any pending requests tagged for this operation
                AylaRequest.getRequestQueue().cancelAll(TAG_GET_GROUPS_WITH_DEVICES);

                return Promise.reject(result);
            }
        });
    }

    /**
     * Get Group Details
     * @return Promise with an AylaGroup object
     */
    public Promise getGroupDetail() {
        return new Promise(new Promise.Resolver() {
            @Override
            public void run() {
                // The group key is appended as text; a null key yields a path ending in
                // "groups/null".
                String url = MiteNia.sharedInstance().getServiceUrl(ServiceUrls.CloudService.Device, "apiv1/groups/" + key);

                AylaRequest request = new AylaRequest(Request.Method.GET, url, null, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AylaGroupContainer container = AylaRequest.getGson().fromJson(response, AylaGroupContainer.class);
                        // Replaces the list's contents rather than the list reference, so callers
                        // holding this list see the new devices; the lock is the same list object
                        // that the addDevice and removeDevice callbacks lock.
                        synchronized (devices) {
                            devices.clear();
                            for (AylaGroupDevice aylaDevice : container.group.devices) {
                                devices.add(aylaDevice);
                            }
                        }
                        // Resolves with this group rather than the parsed copy; only devices is
                        // refreshed, while name and device_count keep their earlier values.
                        resolve(AylaGroup.this);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        reject(error);
                    }
                });
                // This tag is what lets getGroupsAndDevices cancel outstanding detail fetches on
                // failure.
                request.setTag(TAG_GET_GROUPS_WITH_DEVICES);
                AylaRequest.getRequestQueue().add(request);
            }
        });
    }

    /**
     * Rename a group
     * @param name New name of the group
     * @return Promise with an AylaGroup object, or an error.
     */
    public Promise rename(final String name) {
        return new Promise(new Promise.Resolver() {
            @Override
            public void run() {
                // The empty-name check runs before any request and rejects with the integer
                // ERROR_EMPTY_GROUP_NAME; a null name throws here instead.
                if (name.equals("")) {
                    reject(ERROR_EMPTY_GROUP_NAME);
                    return;
                }

                String body;
                try {
                    JSONStringer postJson = new JSONStringer().object()
                            .key("group").object()
                            .key("name").value(name)
                            .endObject().endObject();
                    // Produces {"group":{"name":"<new name>"}} as the PUT body.
                    body = postJson.toString();
                } catch (JSONException e) {
                    reject("Problem stringifying request object");
                    return;
                }

                String url = MiteNia.sharedInstance().getServiceUrl(ServiceUrls.CloudService.Device, "apiv1/groups/" + key);

                AylaRequest request = new AylaRequest(Request.Method.PUT, url, body, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        synchronized (name) {
                            // The local name changes only after the server accepts the rename; the
                            // response body is not parsed.
                            AylaGroup.this.name = name;
                        }
                        resolve(AylaGroup.this);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        reject(error);
                    }
                });
                AylaRequest.getRequestQueue().add(request);
            }
        });
    }

    /**
     * Delete a group
     * @return Promise with the response string
     */
    public Promise delete() {
        return new Promise(new Promise.Resolver() {
            @Override
            public void run() {
                String url = MiteNia.sharedInstance().getServiceUrl(ServiceUrls.CloudService.Device, "apiv1/groups/" + key);

                AylaRequest request = new AylaRequest(Request.Method.DELETE, url, null, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Resolves with the raw response text; this object's fields are not
                        // changed by a delete.
                        resolve(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        reject(error);
                    }
                });
                AylaRequest.getRequestQueue().add(request);
            }
        });
    }

    /**
     * Add a device to the group
     * @param key Key of the device
     * @return Promise with the response string (or this group if the device is already in it), or an error.
     */
    public Promise addDevice(final Number key) {
        // Checked before any Promise work, so a null key returns an already rejected Promise and
        // sends no request.
        if (key == null) {
            return Promise.reject("Invalid device");
        }

        // Keys are compared by longValue so an Integer stored key and, say, a Long argument of
        // equal value match. The check only sees devices loaded by an earlier getGroupDetail or
        // addDevice, so an unloaded group always sends the request.
        for (AylaGroupDevice device : devices) {
            if (device.key.longValue() == key.longValue()) {
                return Promise.resolve(this);
            }
        }

        return new Promise(new Promise.Resolver() {
            @Override
            public void run() {
                String body;
                try {
                    // Sends the key as a JSON string, for example {"device_id":"42"}.
                    JSONStringer postJson = new JSONStringer().object()
                            .key("device_id").value(key.toString())
                            .endObject();
                    body = postJson.toString();
                } catch (JSONException e) {
                    reject("Problem stringifying request object");
                    return;
                }

                String url = MiteNia.sharedInstance().getServiceUrl(ServiceUrls.CloudService.Device,
                        "apiv1/groups/" + AylaGroup.this.key + "/devices");

                AylaRequest request = new AylaRequest(Request.Method.POST, url, body,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // The response holds the whole updated group; only the device
                                // matching the requested key is appended, and device_count is
                                // copied only when that match is found.
                                AylaGroup group = AylaRequest.getGson().fromJson(response, AylaGroupContainer.class).group;
                                synchronized (devices) {
                                    for (AylaGroupDevice aylaDevice : group.devices) {
                                        if (aylaDevice.key.longValue() == key.longValue()) {
                                            devices.add(aylaDevice);
                                            device_count = group.device_count;
                                            break;
                                        }
                                    }
                                }
                                // Resolves with the raw response string, not this group, unlike
                                // the duplicate case above.
                                resolve(response);
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        reject(error);
                    }
                });
                AylaRequest.getRequestQueue().add(request);
            }
        });
    }

    /**
     * Remove a device from the group
     * @param key Key of the device to remove
     * @return Promise with the response string, or an error.
     */
    public Promise removeDevice(final Number key) {
        if (key == null) {
            return Promise.reject("Invalid device");
        }

        return new Promise(new Promise.Resolver() {
            @Override
            public void run() {
                // For group key 10 and device 42 the path is apiv1/groups/10/devices/42.
                String url = MiteNia.sharedInstance().getServiceUrl(ServiceUrls.CloudService.Device,
                        "apiv1/groups/" + AylaGroup.this.key + "/devices/" + key.toString());

                AylaRequest request = new AylaRequest(Request.Method.DELETE, url, null,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // The delete response is expected to carry the updated group
                                // wrapper, whose device_count is copied when the device is found
                                // locally.
                                AylaGroup group = AylaRequest.getGson().fromJson(response, AylaGroupContainer.class).group;
                                synchronized (devices) {
                                    // Removing inside the for-each is followed at once by break,
                                    // so the iterator is never advanced after the list changes; if
                                    // no local device matches, neither devices nor device_count
                                    // change.
                                    for (AylaGroupDevice aylaDevice : devices) {
                                        if (aylaDevice.key.longValue() == key.longValue()) {
                                            devices.remove(aylaDevice);
                                            device_count = group.device_count;
                                            break;
                                        }
                                    }
                                }
                                // Resolves with the raw response string whether or not a local
                                // device was removed.
                                resolve(response);
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        reject(error);
                    }
                });
                AylaRequest.getRequestQueue().add(request);
            }
        });
    }
}
