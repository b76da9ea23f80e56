package com.app.sesh.pojo;

/**
 * Reply model of WebInterface.optVerification. Nothing reads the reply, so it has no fields.
 */
public class OtpPojo {
}
