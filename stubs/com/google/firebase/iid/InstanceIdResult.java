// Stand-in for Firebase's com.google.firebase.iid.InstanceIdResult.
package com.google.firebase.iid;

/**
 * The push registration of this install.
 */
public interface InstanceIdResult {
    String getToken();
}
