/*
 * Declares one callback, moveBack, which hands an int index to its implementer.
 */
package com.app.sesh.Interface;

public interface ChatListner {
    void moveBack(int my_currentindex);
}
