package com.zalrazo.battery.net;

import android.content.Context;

import com.zalrazo.battery.model.QueryString;
import com.zalrazo.battery.model.Result;
import com.zalrazo.battery.util.DeviceUtils;

import java.net.MalformedURLException;

/**
 * Requests the promo campaigns (ads).
 */
public class AdsRequest {
    private Context context;

    public AdsRequest(Context context) {
        this.context = context;
    }

    /**
     * Fetches the ads synchronously.
     *
     * @return Result the object with the response
     * @throws MalformedURLException if the request url is invalid
     */
    public Result fetchAds() throws MalformedURLException {

        // The ad set name is fixed. Only the language parameter varies, and it comes from the
        // device locale.
        QueryString queryString = new QueryString("ad-set", "kingo_battery");
        queryString.add("lang-str", DeviceUtils.getLocaleString(context));
        String url = "http://service.example/ads?" + queryString.toString();
        // Runs on the calling thread. The Result may be null if the connection failed.
        return ApiConnection
                .create(url)
                .request("GET", null);
    }

}
