package com.mitenia.aylasdk;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * Compact device object used inside of an AylaGroup
 */
public class AylaGroupDevice implements Serializable {
    /**
     * Device key (unique identifier) for this device returned from the Ayla service
     */
    @Expose
    public Integer key;
    /**
     * Product name returned from the Ayla service
     */
    @Expose
    public String product_name;
    /**
     * Device serial number
     */
    @Expose
    public String dsn;
    /**
     * Connection status returned from the Ayla service
     */
    @Expose
    public String connection_status;
    /**
     * Product class returned from the Ayla service
     */
    @Expose
    public String product_class;
    /**
     * OEM model returned from the Ayla service
     */
    @Expose
    public String oem_model;
}
