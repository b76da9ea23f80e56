package com.app.sesh.pojo;

import java.util.List;

/**
 * Request body of CloudFunctions.customNotification: a push with a title and body to the listed
 * receivers. Keys (CloudFunctionHelper's snake_case Gson): title, body, receivers, production.
 */
public class CustomNotificationPojo {

    private String title;
    private String body;
    private List<String> receivers;
    private boolean production;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public List<String> getReceivers() {
        return receivers;
    }

    public void setReceivers(List<String> receivers) {
        this.receivers = receivers;
    }

    public boolean isProduction() {
        return production;
    }

    public void setProduction(boolean production) {
        this.production = production;
    }
}
