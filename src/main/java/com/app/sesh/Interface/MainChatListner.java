/*
 * One callback, moveToPrticipant, hands an int index to the implementer.
 */
package com.app.sesh.Interface;

public interface MainChatListner {
    void moveToPrticipant(int index);
}
