package com.mitenia.aylasdk;

import com.google.gson.annotations.Expose;

/**
 * Stores one group object for GSON parsing
 */
public class AylaGroupContainer {
    /**
     * Wraps the single group that the service nests under a "group" key.
     */
    @Expose
    AylaGroup group;
}
