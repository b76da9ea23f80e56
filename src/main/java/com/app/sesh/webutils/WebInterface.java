/*
 * Declares a Retrofit service of HTTP POST endpoints, resolved against whatever base URL the
 * Retrofit instance that builds it is given. Each method only returns a Call, and nothing is sent
 * until the caller executes or enqueues it. The configured converter turns each response into the
 * declared type. Most endpoints send form-encoded fields, signup sends multipart parts, and group
 * creation sends one serialized object.
 */
package com.app.sesh.webutils;

import com.app.sesh.model.GroupModel;
import com.app.sesh.pojo.CreateGroupPojo;
import com.app.sesh.pojo.OtpPojo;
import com.app.sesh.pojo.QbidPojo;
import com.app.sesh.pojo.SignupPojo;
import com.app.sesh.pojo.group_detail_pojo.GroupDetailPojo;
import com.app.sesh.pojo.group_status.GroupStatus;
import com.google.gson.JsonElement;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface WebInterface {
    /**
     * The response stays a raw JsonElement, so callers must pick out its fields themselves.
     */
    @FormUrlEncoded
    @POST("getotp")
    public Call<JsonElement> insertNumber(@Field("number") String number,@Field("devicetoken") String deviceToken,@Field("type") String deviceType);

    @FormUrlEncoded
    @POST("verifyuser")
    public Call<OtpPojo> optVerification (@Field("otp") String otp, @Field("number") String number);

    /**
     * The image part names no field here, so the MultipartBody.Part must carry its own form-data
     * name, while every text value must already be a RequestBody.
     */
    @Multipart
    @POST("createuser1")
    public Call<SignupPojo> SignUp(@Part("qbid") RequestBody qbid, @Part("name") RequestBody name, @Part("email") RequestBody email, @Part MultipartBody.Part  image,
                                   @Part("devicetoken") RequestBody devicetoken, @Part("number") RequestBody number,
                                   @Part("type") RequestBody type);

    @FormUrlEncoded
    @POST("insertQbid")
    public Call<QbidPojo> insertQBID(@Field("user_id") String user_id, @Field("qbid") String qbid);

    @FormUrlEncoded
    @POST("groupMember_LiveStatus")
    Call<GroupStatus > groupStatus(@Field("group_id") String group_id);

    /**
     * No form encoding: the converter serializes the whole GroupModel as the request body.
     */
    @POST("create_group")
    Call<CreateGroupPojo> createGroup(@Body GroupModel model);

    @FormUrlEncoded
    @POST("groupList")
    Call<GroupDetailPojo > groupDetail(@Field("user_id") String user_id, @Field("zone") String zone);

    @FormUrlEncoded
    @POST("pokeUser")
    Call<GroupStatus > poke(@Field("user_id") String user_id, @Field("member_id") String member_id, @Field("group_id") String group_id);

    @FormUrlEncoded
    @POST("liveStatus")
    Call< QbidPojo > liveStatus(@Field("member_id") String member_id, @Field("group_id") String group_id, @Field("qbG_id") String qbG_id, @Field("live_status")Integer live_status);

}
