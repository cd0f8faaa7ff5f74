/*
 * Sends one SendInfo to the stats endpoint and brings local storage in line with the outcome.
 * sendEvent(SendInfo) turns the record into JSON with Gson and hands it to send, which runs the
 * blocking post on an RxJava io thread and emits one Boolean. The blocking sendEvent encrypts the
 * JSON with Rc4Cipher, posts it with app and device headers, and reports success only when the
 * reply contains OK. Success deletes the stored copy by event_id; a failure or error stores or
 * updates it so the event stays in local_data.
 */
package com.welsalor.ad.uts.net;

import android.text.TextUtils;
import android.util.Log;

import io.reactivex.functions.Consumer;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.schedulers.Schedulers;

import com.google.gson.Gson;
import com.welsalor.ad.uts.UtsApi;
import com.welsalor.ad.uts.db.DBManager;
import com.welsalor.ad.uts.model.SendInfo;
import com.zalrazo.util.Rc4Cipher;
import com.welsalor.ad.uts.util.UIDUtils;
import com.welsalor.ad.uts.util.UtsUtils;
import com.zalrazo.util.DeviceInfo;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class NetManager {

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static final char[] key = new char[]{'C', 'H', 'A', 'N', 'G', 'E', 'M', 'E'};

    private static final String UTS_URL = "http://log.adstats.example/ad/";
    private static final String TAG = "ADUTS";

    /**
     * Runs the blocking call on Schedulers.io() and emits its result once, then completes; an
     * IOException from sendEvent reaches subscribers as an error.
     */
    private static Flowable<Boolean> send(final String json, final String channelName) {
        return Flowable.create(new FlowableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(FlowableEmitter<Boolean> emitter) throws IOException {
                emitter.onNext(sendEvent(json, channelName));
                emitter.onComplete();

            }
        }, io.reactivex.BackpressureStrategy.ERROR).subscribeOn(Schedulers.io());
    }

    /**
     * Blocks until the response arrives, so it must not run on the main thread.
     */
    public static boolean sendEvent(String json, String channel) throws IOException {
        Log.i(TAG, "json....." + json);
        byte[] encryptedJson = Rc4Cipher.encrypt(json, String.valueOf(key));
        OkHttpClient client = new OkHttpClient();
        // The request carries the cipher bytes, not readable JSON, under the JSON media type.
        RequestBody requestBody = RequestBody.create(JSON, encryptedJson);
        // The time header is the moment of sending, separate from the event's own time field.
        Request request = new Request.Builder()
                .addHeader("packagename", UtsApi.getContext().getPackageName())
                .addHeader("versioncode", "" + DeviceInfo.getVersionCode(UtsApi.getContext()))
                .addHeader("channel", channel)
                .addHeader("network", UtsUtils.getNetworkType(UtsApi.getContext()))
                .addHeader("time", String.valueOf(System.currentTimeMillis()))
                .addHeader("uid", UIDUtils.readDeviceId(UtsApi.getContext()))
                .url(UTS_URL)
                .post(requestBody)
                .build();
        Response response = client.newCall(request).execute();
        // A missing body counts as failure.
        if (response.body() != null) {
            String result = response.body().string();
            // Any non-empty body containing OK anywhere, e.g. "{status:OK}", counts as accepted.
            if (!TextUtils.isEmpty(result) && result.contains("OK")) {
                return true;
            }
        }
        return false;
    }

    public static void sendEvent(final SendInfo info) {
        Gson gson = new Gson();
        // subscribe returns at once; these callbacks run later on the io thread, so the database
        // writes happen off the caller's thread.
        send(gson.toJson(info), info.getChannel()).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean aBoolean) {
                Log.i(TAG, "send....result..." + aBoolean);
                if (aBoolean) {
                    DBManager.getInstance().deletInfo(info);
                } else {
                    // insertInfo overwrites the existing row when this event was stored before, so
                    // repeated failures keep one row per event_id.
                    DBManager.getInstance().insertInfo(info);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                // Network and other errors are handled like a rejected send: the event is kept in
                // local storage.
                DBManager.getInstance().insertInfo(info);
                throwable.printStackTrace();
            }
        });
    }

}
