// Stand-in for the cloud SDK's com.mitenia.aylasdk.util.AylaPredicate.
package com.mitenia.aylasdk.util;

/**
 * Filter applied by the SDK to lists it returns (e.g. Wi-Fi scan results).
 */
public interface AylaPredicate<T> {
    boolean test(T t);
}
