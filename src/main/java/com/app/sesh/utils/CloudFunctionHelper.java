/*
 * Lazily builds one Retrofit client for the cloud-functions endpoint and uses it to post group
 * call notifications. sendGroupNotificationThroughCloud packs the call and group details into a
 * NotificationPojo. For started and poke actions it first reads the caller's image from Firebase
 * and adds it before sending; for other actions it sends at once. Every send is asynchronous and
 * reports to one shared callback that only logs, so callers never learn whether delivery worked.
 */
package com.app.sesh.utils;

import android.util.Log;

import com.app.sesh.Interface.CloudFunctions;
import com.app.sesh.pojo.DataPojo;
import com.app.sesh.pojo.NotificationPojo;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class CloudFunctionHelper {
    private static final String TAG = "CloudFunctionHelper";

    /**
     * Created on the first getRetrofitInstance call and reused afterwards, so the HTTP client,
     * converter and base URL are fixed at that moment.
     */
    private static Retrofit retrofit;

    /**
     * Each call returns a fresh CloudFunctions proxy from retrofit.create, but all proxies share
     * the single Retrofit and its OkHttp client.
     */
    public static CloudFunctions getRetrofitInstance() {
        if (retrofit != null) {
            return retrofit.create(CloudFunctions.class);
        } else {
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(interceptor)
                    .connectTimeout(1, TimeUnit.MINUTES)
                    .readTimeout(1, TimeUnit.MINUTES)
                    .writeTimeout(1, TimeUnit.MINUTES)
                    .build();
            // All requests go to one base URL, so the per-host limit is the effective cap: up to
            // 100 calls can be in flight before further ones queue.
            client.dispatcher().setMaxRequests(100);
            client.dispatcher().setMaxRequestsPerHost(100);


            // Java field names become lower case with underscores in JSON, so callStatus is sent
            // as call_status, while a name like group_id stays as it is.
            Gson gson = new GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                    .create();

            retrofit = new Retrofit.Builder()
                    .baseUrl(Constant.SeshCloud_URL)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .client(client)
                    .build();

            return retrofit.create(CloudFunctions.class);
        }
    }


    /**
     * Send notification to Conference start.
     */
    public static void sendGroupNotificationThroughCloud(String callid, String action, String conftype, String groupName, String starterName, String Caller, String groupID, List<Integer> tickerTo) {
        // Send notification to group
        final NotificationPojo notifyData = new NotificationPojo();
        Log.e(TAG, "sendGroupNotificationThroughCloud: ");
        try {
            final DataPojo data = new DataPojo();
            data.setBody(conftype);
            data.setGroup_id(groupID);
            data.setCall(callid);
            data.setCallStatus(action);
            data.setFull_screen_text(starterName);
            notifyData.setData(data);
            notifyData.setGid(groupID);
            notifyData.setBody(conftype);
            notifyData.setSession(groupName);
            notifyData.setTitle("Sesh");
            notifyData.setUid(Caller);
            notifyData.setProduction(true);
            // The ringer list is copied into an int array, and an empty array is set when the list
            // is null or empty, so the field is always present. A null element throws on unboxing,
            // lands in the catch below, and nothing is sent.
            if (tickerTo != null && tickerTo.size() > 0) {
                int[] intArray = new int[tickerTo.size()];
                for (int i = 0; i < tickerTo.size(); i++) {
                    intArray[i] = tickerTo.get(i);
                }
                notifyData.setFullRingerTo(intArray);
            } else {
                int[] intArray = new int[0];
                notifyData.setFullRingerTo(intArray);
            }


            // A null action throws here and is swallowed by the catch, so no notification goes
            // out.
            if (action.equals(Constant.Call_STARTED) || action.equals(Constant.Call_POKE)) {
                String path = "appusers/" + Caller + "/image/";
                DatabaseReference mRef = FirebaseDatabase.getInstance().getReference(path);
                mRef.keepSynced(true);
                mRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        Log.e(TAG, snapshot.getValue() + "");
                        // data is the same object already attached to notifyData, so setting the
                        // image now still changes the payload sent on the next line. The snapshot
                        // value is turned into a string, so a missing image becomes the text null.
                        data.setImage(snapshot.getValue() + "");
                        Log.e(TAG, "image" + "sendGroupNotificationThroughCloud: " + notifyData.toString());
                        getRetrofitInstance().sendNotification(notifyData).enqueue(sendNotificationCallBack);
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        Log.e(TAG, "onCancelled: error while loading image" + error);

                        // A failed image read still sends the notification, only without an image.
                        getRetrofitInstance().sendNotification(notifyData).enqueue(sendNotificationCallBack);
                    }
                });
            } else {
                getRetrofitInstance().sendNotification(notifyData).enqueue(sendNotificationCallBack);
            }

            // In the image branch this runs before the Firebase listener fires, so the logged
            // payload does not yet have the image.
            Log.e(TAG, "" + "sendGroupNotificationThroughCloud: " + notifyData.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "startConference: " + "error while sending notification");
        }
    }

    /**
     * Raw callback shared by every send. A null body makes onResponse throw inside its try, and
     * the fallback then logs only the response line.
     */
    private static Callback sendNotificationCallBack = new Callback() {
        @Override
        public void onResponse(Call call, Response response) {
            try {
                Log.e(TAG, "onResponse: " + response.toString() + response.body().toString());
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "onResponse: " + response.toString());
            }
        }

        @Override
        public void onFailure(Call call, Throwable t) {
            Log.e(TAG, "onFailure: " + t.toString() + call.toString());
        }
    };
}
