/*
 * Reads, writes and deletes a device's postal address on the cloud device service, wrapping each
 * HTTP call in a promise. Each of the three static methods builds the same endpoint from the
 * device key, queues a Volley request on the shared AylaRequest queue, and settles the promise
 * from the response or error callback. Address bodies travel wrapped in an object under the "addr"
 * key, which the private container models for both sending and parsing. A separate deserializer
 * fills an address field by field, leaving an empty string for any key that is missing or null.
 */
package com.mitenia.aylasdk;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mitenia.aylasdk.util.ServiceUrls;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.rensadex.Onyx.Promise;

import java.io.Serializable;
import java.lang.reflect.Type;

/**
 * Address object that can be returned for devices that support it
 */
public class AylaDeviceAddress implements Serializable {
    @Expose
    public String street = "";
    @Expose
    public String city = "";
    @Expose
    public String state = "";
    @Expose
    public String country = "";

    /**
     * The service's JSON names this field "zip", so Gson reads and writes it under that key rather
     * than the field name.
     */
    @Expose
    @SerializedName("zip")
    public String postalCode = "";

    /**
     * Container class used for communication with service
     */
    private static class AylaDeviceAddressContainer {
        /**
         * Matches the "addr" wrapper key around the address in request and response bodies;
         * parsing a body without that key leaves this null, and the promise then resolves with
         * null.
         */
        @Expose
        @SerializedName("addr")
        private AylaDeviceAddress address;
    }

    /**
     * Get the address for the specified AylaDevice from the service
     * @param device Device to get the address for
     * @return A promise that resolves in an AylaDeviceAddress in retrieval success case
     */
    public static Promise getAddressForDevice(final AylaDevice device) {
        return new Promise(new Promise.Resolver() {
            @Override
            public void run() {
                // A null device or key throws a NullPointerException here, before any request is
                // queued; a device key of 42, for example, gives the relative path
                // apiv1/devices/42/addr, which getServiceUrl resolves against the Device cloud
                // service.
                String url = MiteNia.sharedInstance()
                        .getServiceUrl(ServiceUrls.CloudService.Device,
                                "apiv1/devices/" + device.getKey().toString() + "/addr");

                // A GET carries no body, so null is passed for it.
                AylaRequest request = new AylaRequest(Request.Method.GET, url, null,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                AylaDeviceAddress addr = AylaRequest.getGson()
                                        .fromJson(response, AylaDeviceAddressContainer.class).address;
                                resolve(addr);
                            }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network and HTTP failures reject with the VolleyError itself, so callers
                        // see the raw failure.
                        reject(error);
                    }
                });
                // Nothing is sent until the request is queued; the listeners above then settle the
                // promise when it completes.
                AylaRequest.getRequestQueue().add(request);
            }
        });
    }

    /**
     * Update or add the address for the specified AylaDevice to the service
     * @param device Device to add or update an address to
     * @param address Information to be added or updated
     * @return A promise that resolves in an AylaDeviceAddress in success case
     */
    public static Promise updateAddressForDevice(final AylaDevice device, final AylaDeviceAddress address) {
        return new Promise(new Promise.Resolver() {
            @Override
            public void run() {
                AylaDeviceAddressContainer container = new AylaDeviceAddressContainer();
                // Wrapping under "addr" gives the body the same shape that the response is parsed
                // with.
                container.address = address;
                // The body is serialized before the request is built, so later changes to the
                // address object do not alter what is sent.
                final String body = AylaRequest.getGson().toJson(container);

                String url = MiteNia.sharedInstance()
                        .getServiceUrl(ServiceUrls.CloudService.Device,
                                "apiv1/devices/" + device.getKey().toString() + "/addr");

                // PUT both adds and replaces, so one method covers creating and updating the
                // address.
                AylaRequest request = new AylaRequest(Request.Method.PUT, url, body,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                AylaDeviceAddress addr = AylaRequest.getGson()
                                        .fromJson(response, AylaDeviceAddressContainer.class).address;
                                resolve(addr);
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
     * Delete the address for the specified AylaDevice from the service
     * @param device Device to delete address for
     * @return A promise that resolves to a boolean in success case
     */
    public static Promise deleteAddressForDevice(final AylaDevice device) {
        return new Promise(new Promise.Resolver() {
            @Override
            public void run() {
                String url = MiteNia.sharedInstance()
                        .getServiceUrl(ServiceUrls.CloudService.Device,
                                "apiv1/devices/" + device.getKey().toString() + "/addr");

                AylaRequest request = new AylaRequest(Request.Method.DELETE, url, null,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // The response body is ignored; any successful response resolves
                                // with true.
                                resolve(true);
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
     * Builds an address from a plain address object, not the "addr" wrapper. A key that is absent
     * or JSON null leaves its field at the empty-string default rather than null, so
     * {"city":"Oslo","zip":null} gives city Oslo and postalCode "". A JSON element that is not an
     * object makes getAsJsonObject throw.
     */
    public static class AylaDeviceAddressTypeAdapter implements JsonDeserializer<AylaDeviceAddress> {
        @Override
        public AylaDeviceAddress deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            AylaDeviceAddress address = new AylaDeviceAddress();

            JsonObject jsonObject = json.getAsJsonObject();
            // Both checks are needed: has guards against a missing key, and isJsonNull guards
            // against an explicit null, on which getAsString would throw.
            if (jsonObject.has("street") && !jsonObject.get("street").isJsonNull()) {
                address.street = jsonObject.get("street").getAsString();
            }
            if (jsonObject.has("city") && !jsonObject.get("city").isJsonNull()) {
                address.city = jsonObject.get("city").getAsString();
            }
            if (jsonObject.has("state") && !jsonObject.get("state").isJsonNull()) {
                address.state = jsonObject.get("state").getAsString();
            }
            if (jsonObject.has("country") && !jsonObject.get("country").isJsonNull()) {
                address.country = jsonObject.get("country").getAsString();
            }
            // The JSON key is "zip" while the field is postalCode, matching the SerializedName on
            // that field.
            if (jsonObject.has("zip") && !jsonObject.get("zip").isJsonNull()) {
                address.postalCode = jsonObject.get("zip").getAsString();
            }
            return address;
        }
    }
}
