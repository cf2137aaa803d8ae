// Stand-in for the cloud SDK's com.mitenia.aylasdk.change.Change.
package com.mitenia.aylasdk.change;

/**
 * Describes what changed on a device; handed to DeviceChangeListener.deviceChanged.
 */
public class Change {
}
