package com.app.sesh.retrofit;

import com.app.sesh.utils.Constant;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the ApiService clients: one on the app's API server (Constant.BASE_URL), used for the
 * contact sync, and one on the push server (Constant.FCM_BASE_URL), used for sendPushMesage.
 * Each Retrofit is built on first use and reused afterwards, the way CloudFunctionHelper builds
 * its own. Bodies are written by a plain Gson, so the JSON keys are the field names (or map keys).
 */
public class RestClient {

    private static final String TAG = "RestClient";

    private static Retrofit retrofit;
    private static Retrofit notificationRetrofit;

    /**
     * ApiService on the API server. The flag's meaning cannot be read off the code (its one
     * caller passes false), so it does not change the client.
     */
    public static ApiService getServices(boolean flag) {
        if (retrofit == null) {
            retrofit = buildRetrofit(Constant.BASE_URL);
        }
        return retrofit.create(ApiService.class);
    }

    /**
     * ApiService on the push server, for sendPushMesage.
     */
    public static ApiService getNotificationServices() {
        if (notificationRetrofit == null) {
            notificationRetrofit = buildRetrofit(Constant.FCM_BASE_URL);
        }
        return notificationRetrofit.create(ApiService.class);
    }

    /**
     * A Retrofit on the base URL with a plain Gson and a logging OkHttp client; BaseFragment's
     * web API client is built here too.
     */
    public static Retrofit buildRetrofit(String baseUrl) {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .connectTimeout(1, TimeUnit.MINUTES)
                .readTimeout(1, TimeUnit.MINUTES)
                .writeTimeout(1, TimeUnit.MINUTES)
                .build();

        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();
    }
}
