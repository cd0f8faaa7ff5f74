package com.welsalor.ad.uts.net;

import android.text.TextUtils;
import android.util.Log;

import b.a.c.d;
import b.a.c_2;
import b.a.d_2;
import b.a.e_2;
import b.a.f.a_2;

import com.google.gson.Gson;
import com.welsalor.ad.uts.UtsApi;
import com.welsalor.ad.uts.db.DBManager;
import com.welsalor.ad.uts.model.SendInfo;
import com.welsalor.ad.uts.util.RC4Util;
import com.welsalor.ad.uts.util.UIDUtils;
import com.welsalor.ad.uts.util.UtsUtils;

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

    private static c_2<Boolean> send(final String json, final String channelName) {
        return c_2.a(new e_2<Boolean>() {
            @Override
            public void subscribe(d_2<Boolean> emitter) throws IOException {
                emitter.a(sendEvent(json, channelName));
                emitter.a();

            }
        }, b.a.a_2.ERROR).b(a_2.a());
    }

    public static boolean sendEvent(String json, String channel) throws IOException {
        Log.i(TAG, "json....." + json);
        byte[] requestBody_rc4byte = RC4Util.encry_RC4_byte(json, String.valueOf(key));
        OkHttpClient client = new OkHttpClient();
        RequestBody requestBody = RequestBody.create(JSON, requestBody_rc4byte);
        Request request = new Request.Builder()
                .addHeader("packagename", UtsApi.getContext().getPackageName())
                .addHeader("versioncode", UtsUtils.getVersionCode(UtsApi.getContext()))
                .addHeader("channel", channel)
                .addHeader("network", UtsUtils.getNetworkType(UtsApi.getContext()))
                .addHeader("time", String.valueOf(System.currentTimeMillis()))
                .addHeader("uid", UIDUtils.readDeviceId(UtsApi.getContext()))
                .url(UTS_URL)
                .post(requestBody)
                .build();
        Response response = client.newCall(request).execute();
        if (response.body() != null) {
            String result = response.body().string();
            if (!TextUtils.isEmpty(result) && result.contains("OK")) {
                return true;
            }
        }
        return false;
    }

    public static void sendEvent(final SendInfo info) {
        Gson gson = new Gson();
        send(gson.toJson(info), info.getChannel()).a(new d<Boolean>() {
            @Override
            public void accept(Boolean aBoolean) {
                Log.i(TAG, "send....result..." + aBoolean);
                if (aBoolean) {
                    DBManager.getInstance().deletInfo(info);
                } else {
                    DBManager.getInstance().insertInfo(info);
                }
            }
        }, new d<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                DBManager.getInstance().insertInfo(info);
                com.google.a.a.a.a.a.a_2.a(throwable);
            }
        });
    }

}
