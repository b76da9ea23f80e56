/*
 * Replacement for io.agora.rtm.RtmClientListener of the Agora RTM SDK 1.x: a client's connection
 * events, called on the RTM delivery thread.
 */
package io.agora.rtm;

/**
 * Connection state changes, peer messages and token expiry of one client.
 */
public interface RtmClientListener {
    void onConnectionStateChanged(int state, int reason);

    void onMessageReceived(RtmMessage message, String peerId);

    void onTokenExpired();
}
