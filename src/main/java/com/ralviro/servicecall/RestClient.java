/*
 * Wraps one shared asynchronous HTTP client whose requests all go to a base URL plus a path
 * suffix. setTimeOutLimition changes that client, so its limits apply to every later request from
 * any caller.
 */
package com.ralviro.servicecall;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.entity.StringEntity;

public class RestClient {
    /**
     * A system property can override the base; the suffix is appended directly, so the base must
     * end with a slash.
     */
    private static final String BASE_URL = System.getProperty("servicecall.baseUrl", "http://203.0.113.10/TS/");

    private static AsyncHttpClient client = new AsyncHttpClient();

    public static void setTimeOutLimition(){
        client.setTimeout(10 * 1000); // 10 second timeout
        client.setResponseTimeout(10 * 1000);// 10 second timeout
        // Up to three retries, waiting ten seconds between them.
        client.setMaxRetriesAndTimeout(3,10 * 1000);
        client.setConnectTimeout(10 * 1000);// 10 second timeout
        client.setMaxConnections(3);
    }


    public static void get(RequestParams params, AsyncHttpResponseHandler responseHandler, String extension) {
        client.get((BASE_URL + extension), params, responseHandler);
    }

    public static void post(RequestParams params, AsyncHttpResponseHandler responseHandler, String extension) {
        client.post((BASE_URL + extension), params, responseHandler);
    }

    public static void post(Context context, StringEntity entity, String contentType, AsyncHttpResponseHandler responseHandler, String extension) {
        client.post(context, (BASE_URL + extension), entity, contentType, responseHandler);
    }

}
