// Stand-in for the cloud SDK's com.mitenia.aylasdk.error.PreconditionError.
package com.mitenia.aylasdk.error;

/**
 * A call made before what it needs is in place (e.g. Wi-Fi setup without a session).
 */
public class PreconditionError extends AylaError {
    public PreconditionError(String message) {
        super(ErrorType.Precondition, message);
    }
}
