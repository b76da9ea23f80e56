/*
 * Read-only holder of an app name, a numeric qbid and a type; the fields have package access and
 * no setters.
 */
package com.app.sesh.model;

import java.io.Serializable;

public class UserList implements Serializable {

    String appname;
    int qbid;
    String type;


    public String getAppname() { return appname;}

    public int getQbid() {return qbid;}

    public String getType() { return type; }
}
