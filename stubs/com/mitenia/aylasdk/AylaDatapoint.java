// Stand-in for the cloud SDK's com.mitenia.aylasdk.AylaDatapoint.
package com.mitenia.aylasdk;

import java.util.Date;

/**
 * One value of a property, with the time it was created.
 */
public class AylaDatapoint<T> {
    private final T mValue;
    private final Date mCreatedAt;

    public AylaDatapoint(T value) {
        this(value, new Date());
    }

    AylaDatapoint(T value, Date createdAt) {
        mValue = value;
        mCreatedAt = createdAt;
    }

    public T getValue() {
        return mValue;
    }

    public Date getCreatedAt() {
        return mCreatedAt;
    }
}
