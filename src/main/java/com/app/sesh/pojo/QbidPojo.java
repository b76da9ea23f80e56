package com.app.sesh.pojo;

/**
 * Reply model of WebInterface.insertQBID and liveStatus. Nothing reads the reply, so it has no
 * fields.
 */
public class QbidPojo {
}
