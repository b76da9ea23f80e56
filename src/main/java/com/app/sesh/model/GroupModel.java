package com.app.sesh.model;

/**
 * Request body of WebInterface.createGroup. The code never fills one (the groups are created in
 * Firebase as FirebaseGroup), so it has no fields.
 */
public class GroupModel {
}
