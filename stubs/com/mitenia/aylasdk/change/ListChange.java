// Stand-in for the cloud SDK's com.mitenia.aylasdk.change.ListChange.
package com.mitenia.aylasdk.change;

/**
 * A change of the device manager's device list.
 */
public class ListChange extends Change {
}
