// Stand-in for the cloud SDK's com.mitenia.aylasdk.AylaLog (file logging is not kept).
package com.mitenia.aylasdk;

import com.mitenia.aylasdk.error.PreconditionError;

/**
 * SDK logging set-up.
 */
public class AylaLog {
    public enum LogLevel {
        Debug, Error
    }

    public static void initAylaLog(String tag, String directory, String fileName, LogLevel consoleLevel,
                                   LogLevel fileLevel) throws PreconditionError {
    }
}
