/*
 * Holds one log entry of six strings (device, OS, phone, function name, observer and time), set
 * together by the constructor and read back through getters. It is Serializable, so Java
 * serialization can carry it as a whole.
 */
package com.app.sesh.model;

import java.io.Serializable;

public class FirebaseLogModel implements Serializable {

    public String device;
    public String os;
    public String phone;
    public String functionName;
    public String observer;
    public String time;

    public FirebaseLogModel(String device, String os, String phone, String functionName, String observer, String time) {
        this.device = device;
        this.os = os;
        this.phone = phone;
        this.functionName = functionName;
        this.observer = observer;
        this.time = time;
    }

    public String getDevice() {
        return device;
    }

    public String getOs() {
        return os;
    }

    public String getPhone() {
        return phone;
    }

    public String getFunctionName() {
        return functionName;
    }

    public String getObserver() {
        return observer;
    }

    public String getTime() {
        return time;
    }
}
