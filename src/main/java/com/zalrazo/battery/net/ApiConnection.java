/*
 * Sends one blocking HTTP request through OkHttp and wraps the status code and body bytes in a
 * Result. create parses the URL, which throws MalformedURLException if it is invalid, and builds a
 * client with 5-second connect and read timeouts. request records the method and body, builds a
 * GET or POST Request and executes it on the calling thread. The outcome is stored in the result
 * field, which request then returns.
 */
package com.zalrazo.battery.net;

import android.util.Log;

import com.zalrazo.battery.model.Result;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ApiConnection {

    private OkHttpClient client;
    private Result result;
    private URL url;
    private String method;
    private byte[] body;

    private ApiConnection(String url) throws MalformedURLException {
        this.url = new URL(url);
        this.client = createClient();
    }

    public static ApiConnection create(String url) throws MalformedURLException {
        return new ApiConnection(url);
    }

    public Result request(String method, byte[] body) {
        this.method = method;
        this.body = body;
        // Any method other than exactly "GET" is sent as a POST with the given body, so "get" and
        // "PUT" both become POST requests.
        if ("GET".equals(method)) {
            sendGet();
        } else {
            sendPost();
        }
        return result;
    }

    private void sendGet() {
        send(buildRequest("GET", null));
    }

    private void sendPost() {
        send(buildRequest("POST", body));
    }

    private Request buildRequest(String method, byte[] body) {
        Request request;

        if (method.equals("GET")) {
            request = new Request.Builder()
                    .url(url)
                    .get()
                    .addHeader("Content-Type", "application/json; charset=utf-8")
                    .addHeader("APP", "battery")
                    .build();
        } else {
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            request = new Request.Builder()
                    .url(url)
                    .post(RequestBody.create(JSON, body))
                    .addHeader("APP", "battery")
                    .addHeader("Content-Type", "application/json; charset=utf-8")
                    .build();
        }
        return request;
    }

    private void send(Request request) {
        try {
            // execute blocks until the response arrives or a timeout raises an IOException. On any
            // IOException result keeps its earlier value, which is null on a fresh instance, so
            // request returns null.
            Response response = client.newCall(request).execute();
            int code = response.code();
            ResponseBody responseBody = response.body();
            byte[] data = responseBody.bytes();
            result = new Result(code, data);
            Log.d("ApiConnection", result.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private OkHttpClient createClient() {
        return new OkHttpClient()
                .newBuilder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build();
    }

}
