// Stand-in for Fast Android Networking's AndroidNetworking (com.androidnetworking), which no registry here
// serves: only the calls the app makes, done through the OkHttp client given to initialize().
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

import okhttp3.Call;
import okhttp3.OkHttpClient;

public class AndroidNetworking {

    private static OkHttpClient client;

    public static void initialize(Context context, OkHttpClient okHttpClient) {
        client = okHttpClient;
    }

    public static ANRequest.Builder get(String url) {
        return new ANRequest.Builder(client, "GET", url);
    }

    public static ANRequest.Builder post(String url) {
        return new ANRequest.Builder(client, "POST", url);
    }

    /** A multipart/form-data POST. */
    public static ANRequest.Builder upload(String url) {
        return new ANRequest.Builder(client, "UPLOAD", url);
    }

    /** Cancels the queued and running requests whose tag equals the given one. */
    public static void cancel(Object tag) {
        for (Call call : client.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) call.cancel();
        }
        for (Call call : client.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) call.cancel();
        }
    }

    public static void cancelAll() {
        client.dispatcher().cancelAll();
    }
}
