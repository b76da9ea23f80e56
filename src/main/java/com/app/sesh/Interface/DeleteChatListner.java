/*
 * One callback, id, passes a String id to the implementer.
 */
package com.app.sesh.Interface;

public interface DeleteChatListner {

    void id(String id);



}
