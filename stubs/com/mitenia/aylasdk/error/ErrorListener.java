// Stand-in for the cloud SDK's com.mitenia.aylasdk.error.ErrorListener.
package com.mitenia.aylasdk.error;

/**
 * Error callback of every asynchronous SDK call; called once, on the main thread.
 */
public interface ErrorListener {
    void onErrorResponse(AylaError error);
}
