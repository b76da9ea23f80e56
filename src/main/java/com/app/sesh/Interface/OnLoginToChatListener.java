/*
 * Single callback, onLoggedIn, reports a boolean status to its implementer.
 */
package com.app.sesh.Interface;

public interface OnLoginToChatListener {
    void onLoggedIn(boolean status);
}
