// Stand-in for the cloud SDK's error class (com.mitenia.aylasdk.error.AylaError).
package com.mitenia.aylasdk.error;

/**
 * An SDK call's failure. The message is never null and carries the service's text (with its HTTP
 * status where there is one, e.g. "401: ..."), which callers search for substrings.
 */
public class AylaError extends RuntimeException {
    public enum ErrorType {
        NetworkError, Timeout, AuthError, ServerError, InvalidArgument, Precondition, NotFound
    }

    private final ErrorType mErrorType;

    public AylaError(ErrorType errorType, String message) {
        super(message);
        mErrorType = errorType;
    }

    public ErrorType getErrorType() {
        return mErrorType;
    }
}
