/*
 * Started service that, on creation, reads every stored SendInfo from the database, passes each
 * one to NetManager.sendEvent, and then stops itself; it refuses binding by returning null.
 */
package com.welsalor.ad.uts;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.welsalor.ad.uts.db.DBManager;
import com.welsalor.ad.uts.model.SendInfo;
import com.welsalor.ad.uts.net.NetManager;

import java.util.List;

public class LocalDataService extends Service {


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before onStartCommand, so the stored events are handed on before any start
        // command is handled.
        sendStoredInfos();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }


    private void sendStoredInfos() {
        List<SendInfo> infos = DBManager.getInstance().queryInfos();
        if (infos != null && infos.size() > 0) {
            for (SendInfo info : infos) {
                NetManager.sendEvent(info);
            }
            // Both branches call stopSelf, so the service ends after one pass whether or not
            // anything was stored.
            stopSelf();
        }else{
            stopSelf();
        }
    }

}
