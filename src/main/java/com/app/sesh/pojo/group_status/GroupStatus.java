package com.app.sesh.pojo.group_status;

/**
 * Reply model of WebInterface.groupStatus and poke. Nothing reads the reply, so it has no fields.
 */
public class GroupStatus {
}
