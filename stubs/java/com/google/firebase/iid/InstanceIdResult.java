/*
 * Stand-in for com.google.firebase.iid.InstanceIdResult (not served in a support-library version):
 * the id and token of this install, as FirebaseInstanceId.getInstanceId() answers them.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getId();

    String getToken();
}
