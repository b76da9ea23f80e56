/*
 * Wraps a list of SeshContact values behind a getter and setter; the list stays null until it is
 * set.
 */
package com.app.sesh.model;

import java.util.List;

public class SeshContacts {

    List<SeshContact> seshContacts;


    public List<SeshContact> getSeshContacts() {
        return seshContacts;
    }

    public void setSeshContacts(List<SeshContact> seshContacts) {
        this.seshContacts = seshContacts;
    }
}
