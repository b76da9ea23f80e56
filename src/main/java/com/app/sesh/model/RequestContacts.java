package com.app.sesh.model;

import java.util.ArrayList;

/**
 * Request body of CloudFunctions.getRegisteredContacts: the phone numbers (digits only) to look
 * up, sent as {"contacts": [...]}.
 */
public class RequestContacts {

    private ArrayList<String> contacts;

    public ArrayList<String> getContacts() {
        return contacts;
    }

    public void setContacts(ArrayList<String> contacts) {
        this.contacts = contacts;
    }
}
