package com.zalrazo.uts.rx;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.reactivex.Flowable;
import io.reactivex.schedulers.Schedulers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Calls the report server. Both calls run on the io scheduler when subscribed to.
 */
public class UtsClient {
    private static final String SWITCH_URL = "http://log.adstats.example/uts/switch";
    private static final String REPORT_URL = "http://log.adstats.example/uts/report";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static OkHttpClient client = new OkHttpClient();

    /**
     * Posts one report as JSON. Emits true when the server answers 2xx with "OK" in the body,
     * false for any other answer; a failed connection ends in onError.
     */
    public Flowable<Boolean> reportInfo(String json) {
        return Flowable.fromCallable(() -> {
            Request request = new Request.Builder()
                    .url(REPORT_URL)
                    .post(RequestBody.create(JSON, json))
                    .build();
            try (Response response = client.newCall(request).execute()) {
                String body = response.body() == null ? "" : response.body().string();
                return response.isSuccessful() && body.contains("OK");
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Asks whether reports are wanted and what address the server sees. Emits the answer, e.g.
     * {"switch":"true","ip":"1.2.3.4"}; a failed connection, an error status or a body that is not
     * a JSON object ends in onError.
     */
    public Flowable<JsonObject> requestSwitch() {
        return Flowable.fromCallable(() -> {
            Request request = new Request.Builder().url(SWITCH_URL).get().build();
            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    throw new IllegalStateException("switch answered " + response.code());
                }
                return JsonParser.parseString(response.body().string()).getAsJsonObject();
            }
        }).subscribeOn(Schedulers.io());
    }
}
