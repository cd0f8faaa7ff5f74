package com.zalrazo.battery.presenter;

import android.content.Context;
import android.util.Log;

import b.a.c_2;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalrazo.battery.net.AdsRequest;
import com.zalrazo.battery.net.SchedulerConfig;
import com.zalrazo.battery.net.SchedulerPlugins;
import com.zalrazo.battery.util.Rc4Cipher;
import com.zalrazo.battery.model.RecommendApp;
import com.zalrazo.battery.model.Result;

import java.net.MalformedURLException;
import java.util.List;

public class RecommendAppPresenter {

    public static final char key[] = {'Y', 'O', 'U', 'R', '_', 'K', 'E', 'Y'};
    private Context context;

    public RecommendAppPresenter(Context context) {
        this.context = context;
    }

    public c_2<List<RecommendApp>> loadRecommendApps() {
        c_2<List<RecommendApp>> result =
                c_2.<List<RecommendApp>>a(emitter -> {
                    AdsRequest adsRequest = new AdsRequest(context);

                    try {
                        Result r = adsRequest.fetchAds();
                        if (r != null) {
                            if (r.getCode() != 200) {
                                Throwable throwable = new Throwable("access server error" + r.getCode() + "--->" + Rc4Cipher.decrypt(r.getResult(), new String(key)));
                                emitter.a(throwable);
                            } else {
                                String obj = Rc4Cipher.decrypt(r.getResult(), new String(key));
                                Log.e("tag", "getRecommendApps....." + obj);
                                emitter.a(parseApps(obj));
                                emitter.a();
                            }
                        } else {
                            emitter.a(new Throwable("Result is null"));
                        }
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        emitter.a(new Throwable("get apps happend error"));
                    }


                }, b.a.a_2.ERROR)
                        .b(b.a.f.a_2.a())
                        .a(SchedulerPlugins.onScheduler(SchedulerConfig.scheduler));
        return result;
    }

    public List<RecommendApp> parseApps(String json){
        return new Gson().fromJson(json,new TypeToken<List<RecommendApp>>(){}.getType());
    }
}
