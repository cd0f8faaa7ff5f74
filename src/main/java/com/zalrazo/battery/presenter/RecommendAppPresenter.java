/*
 * Fetches a list of recommended apps from the ads endpoint and emits it once on an RxJava
 * Flowable. loadRecommendApps calls AdsRequest.fetchAds on the io scheduler, decrypts the response
 * body with Rc4Cipher using the key array, and parses the resulting JSON into RecommendApp objects
 * with Gson. A null result, a non-200 code or a MalformedURLException ends the stream with an
 * error instead of a list.
 */
package com.zalrazo.battery.presenter;

import android.content.Context;
import android.util.Log;

import io.reactivex.Flowable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalrazo.battery.net.AdsRequest;
import com.zalrazo.battery.net.SchedulerConfig;
import com.zalrazo.battery.net.SchedulerPlugins;
import com.zalrazo.util.Rc4Cipher;
import com.zalrazo.battery.model.RecommendApp;
import com.zalrazo.battery.model.Result;

import java.net.MalformedURLException;
import java.util.List;

public class RecommendAppPresenter {

    /**
     * Used by Rc4Cipher.decrypt for both success and error bodies.
     */
    public static final char key[] = {'Y', 'O', 'U', 'R', '_', 'K', 'E', 'Y'};
    private Context context;

    public RecommendAppPresenter(Context context) {
        this.context = context;
    }

    public Flowable<List<RecommendApp>> loadRecommendApps() {
        return Flowable.<List<RecommendApp>>create(emitter -> {
                    AdsRequest adsRequest = new AdsRequest(context);

                    try {
                        Result r = adsRequest.fetchAds();
                        if (r != null) {
                            if (r.getCode() != 200) {
                                // The error message carries the status code and the decrypted
                                // body.
                                Throwable throwable = new Throwable("access server error" + r.getCode() + "--->" + Rc4Cipher.decrypt(r.getResult(), new String(key)));
                                emitter.onError(throwable);
                            } else {
                                String obj = Rc4Cipher.decrypt(r.getResult(), new String(key));
                                Log.e("tag", "getRecommendApps....." + obj);
                                // onComplete follows the single list; the error paths end without
                                // completion.
                                emitter.onNext(parseApps(obj));
                                emitter.onComplete();
                            }
                        } else {
                            emitter.onError(new Throwable("Result is null"));
                        }
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        emitter.onError(new Throwable("get apps happend error"));
                    }


                }, io.reactivex.BackpressureStrategy.ERROR)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(SchedulerPlugins.onScheduler(SchedulerConfig.SCHEDULER));
    }

    /**
     * The TypeToken keeps the List element type for Gson. A JSON null yields null rather than an
     * empty list.
     */
    public List<RecommendApp> parseApps(String json){
        return new Gson().fromJson(json,new TypeToken<List<RecommendApp>>(){}.getType());
    }
}
