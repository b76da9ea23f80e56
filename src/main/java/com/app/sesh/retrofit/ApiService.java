/*
 * Retrofit endpoints for the app's server: each method maps to a POST on a relative path resolved
 * against the base URL of the Retrofit instance that creates the service. Each returns a Call that
 * sends nothing until execute() or enqueue() runs. Most methods send form-encoded fields, while
 * getContacts and the two push methods send a request body. Every reply comes back as a raw
 * ResponseBody, so callers parse it themselves and must close it.
 */
package com.app.sesh.retrofit;

import com.app.sesh.model.ContactPojo;

import java.util.ArrayList;
import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Headers;
import retrofit2.http.POST;

/**
 * <h1>ApiService Interface</h1>
 * ApiService interface is used
 * to create a call method used
 * to make a request
 *
 * this interface has @method
 * which are used to call from
 * anywhere in the project
 * by creating instance of ApiService
 */

@SuppressWarnings("unused")
public interface ApiService {

    /**
     * The check field carries the onStart argument; all four values go as plain form strings, and
     * Retrofit leaves a null one out of the form.
     */
    @FormUrlEncoded
    @POST("startsesh")
    Call<ResponseBody> seshEvents(@Field("gqbid") String group_q_box_id,
                                  @Field("check") String onStart,
                                  @Field("qbid") String user_q_box_id,
                                  @Field("sessionid") String sessionId);

    /**
     * The list is serialized by the converter factory registered on the Retrofit instance; if none
     * can handle it, Retrofit throws when the call is created.
     */
    @POST("getcontacts")
    Call<ResponseBody> getContacts(@Body ArrayList<ContactPojo.SingleContact> arrayList);

    @FormUrlEncoded
    @POST("verifyuserandlogin")
    Call<ResponseBody> onUserExist(@Field("number") String mobileNumber,
                                   @Field("otp") String otp);


    /**
     * createdby is an int and is written as its decimal text, while members is a single string, so
     * the caller must join the member ids into one value.
     */
    @FormUrlEncoded
    @POST("creategroupapp")
    Call<ResponseBody> createGroup(@Field("gqbid") String gqbid,
                                   @Field("gname") String gname,
                                   @Field("createdby") int createdby,
                                   @Field("grouptype") String grouptype,
                                   @Field("members") String members,
                                   @Field("ts") String ts);

    @FormUrlEncoded
    @POST("pokenotification")
    Call<ResponseBody> poke(@Field("sendtoqbid") String sendtoqbid,
                            @Field("userqbid") String userqbid,
                            @Field("name") String name);

    @FormUrlEncoded
    @POST("chnagegroupname")
    Call<ResponseBody> changeGroupName(@Field("gqbid") String gqbid,
                                       @Field("gname") String gname,
                                       @Field("changedby") String changedby);

    @FormUrlEncoded
    @POST("leavegroup")
    Call<ResponseBody> LeaveGroup(@Field("gqbid") String gqbid,
                                  @Field("qbid") String qbid,
                                  @Field("gname") String gname);

    @FormUrlEncoded
    @POST("deletegroup")
    Call<ResponseBody> deleteGroup(@Field("gqbid") String gqbid,
                                   @Field("gname") String gname,
                                   @Field("qbid") String qbid,
                                   @Field("uname") String uname,
                                   @Field("adminname") String adminname,
                                   @Field("gname") String sameGname);

    @FormUrlEncoded
    @POST("removegroupmember")
    Call<ResponseBody> removeGroup(@Field("gqbid") String gqbid,
                                   @Field("qbid") String qbid,
                                   @Field("gname") String gname,
                                   @Field("removedby") String removedby,
                                   @Field("adminid") String adminid);


    @FormUrlEncoded
    @POST("addnewmemberapp")
    Call<ResponseBody> addNewMember(@Field("gqbid") String gqbid,
                                    @Field("gname") String gname,
                                    @Field("addedby") String addedby,
                                    @Field("adminid") String adminid,
                                    @Field("members") String members);


    /**
     * qbid is an int here but a String in other endpoints; either way it reaches the server as the
     * same form text.
     */
    @FormUrlEncoded
    @POST("createuser1")
    Call<ResponseBody> createUser(@Field("qbid") int qbid,
                                  @Field("name") String name,
                                  @Field("devicetoken") String devicetoken);


    @FormUrlEncoded
    @POST("updatebadge")
    Call<ResponseBody> updateBadge(@Field("gqbid") String gqbid,
                                   @Field("qbid") String qbid);


    /**
     * Only the group id is sent; the history comes back unparsed in the ResponseBody.
     */
    @FormUrlEncoded
    @POST("gethistory")
    Call<ResponseBody> gethistory(@Field("gqbid") String gqbid);


    /**
     * These headers are fixed in the annotation, so every call carries the same Authorization
     * value, and the converter turns the map into JSON.
     */
    @Headers({"Content-Type: application/json",
            "Authorization:key=YOUR_FCM_SERVER_KEY"})
    @POST("send")
    Call<ResponseBody> sendPushMesage(@Body Map<String, Object> params);

    /**
     * This uses the same path and headers as sendPushMesage, but the caller's RequestBody is sent
     * as built, without the converter.
     */
    @Headers({"Content-Type: application/json",
            "Authorization:key=YOUR_FCM_SERVER_KEY"})
    @POST("send")
    Call<ResponseBody> sendPushMesage1(@Body RequestBody body);

}
