/*
 * Static entry point that keeps the Context given to init and sends SendInfo events: with a
 * network, a stored backlog starts LocalDataService and the new event goes straight to NetManager;
 * without one, the event is written to the database to be sent later.
 */
package com.welsalor.ad.uts;

import android.content.Context;
import android.content.Intent;

import com.welsalor.ad.uts.db.DBManager;
import com.welsalor.ad.uts.model.SendInfo;
import com.welsalor.ad.uts.net.NetManager;
import com.welsalor.ad.uts.util.UtsUtils;

import java.util.List;

public class UtsApi {
    private static Context sContext;

    public static void init(Context context) {
        sContext = context;
    }

    public static Context getContext() {
        return sContext;
    }


    /**
     * @param info 发送的数据
     * @throws RushException
     */
    public static void sendEvent(SendInfo info) throws RushException {
        // init must run first; until then getContext also returns null.
        if (sContext == null) {
            throw new RushException("please add UtsApi.init(context) in application.");
        }

        if (info == null) {
            throw new RushException("the info is null!");
        }

        if (UtsUtils.hasNetwork(sContext)) {
            List<SendInfo> infos = DBManager.getInstance().queryInfos();
            // The backlog is only checked here to decide whether to start the service; the service
            // does its own query.
            if (infos != null && infos.size() > 0) {
                sContext.startService(new Intent(sContext, LocalDataService.class));

            }
            NetManager.sendEvent(info);
        } else {
            DBManager.getInstance().insertInfo(info);
        }
    }

}
