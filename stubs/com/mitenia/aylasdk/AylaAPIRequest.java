// Stand-in for the cloud SDK's com.mitenia.aylasdk.AylaAPIRequest.
package com.mitenia.aylasdk;

/**
 * Handle of an asynchronous SDK call (returned by the calls; nothing is done with it).
 */
public class AylaAPIRequest {
    /**
     * Success value of calls that answer with no data.
     */
    public static class EmptyResponse {
    }
}
