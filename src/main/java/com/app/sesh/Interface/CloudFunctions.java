/*
 * Retrofit service in which each method POSTs to a named server function and returns a Call that
 * the caller must execute or enqueue. The Retrofit instance's converter serializes request bodies
 * from the given objects. Replies come back as a JSONObject, a list of MyDataModel, or an
 * AtomicIdPojo.
 */
package com.app.sesh.Interface;

import com.app.sesh.model.RequestContacts;
import com.app.sesh.pojo.AtomicIdPojo;
import com.app.sesh.pojo.CustomNotificationPojo;
import com.app.sesh.pojo.DeleteGroupPojo;
import com.app.sesh.pojo.ManagePokePojo;
import com.app.sesh.pojo.NotificationPojo;
import com.app.sesh.utils.MyDataModel;

import java.util.List;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface CloudFunctions {

    @POST("multicastGeneric")
    Call<JSONObject> customNotification(@Body CustomNotificationPojo customNotificationPojo);

    @POST("getRegisteredUsers")
    Call<List<MyDataModel>> getRegisteredContacts(@Body RequestContacts requestContacts);

    /**
     * Posts with no request body.
     */
    @POST("getAtomicId")
    Call<AtomicIdPojo> getAtomicId();

    @POST("manageUserPoke")
    Call<JSONObject> manageUserPoke(@Body ManagePokePojo managePokePojo);

    @POST("callnotif")
    Call<JSONObject> sendNotification(@Body NotificationPojo notificationPojo);

    @POST("deletegroup")
    Call<JSONObject> deleteGroup(@Body DeleteGroupPojo notificationPojo);

}
