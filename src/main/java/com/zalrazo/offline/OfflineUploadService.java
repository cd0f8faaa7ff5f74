/*
 * Drains a queue of log entries kept as one string in preferences under offline_log, with entries
 * joined by "|||". On creation it sends the first entry through UtsClient. On success it removes
 * that entry and repeats. It stops on an empty queue, a false result or an error.
 */
package com.zalrazo.offline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.zalrazo.uts.rx.UtsClient;
import com.zalrazo.util.PrefsHelper;

public class OfflineUploadService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        pushOfflineLogs();
    }

    private void pushOfflineLogs() {
        Log.e("OfflineService", "push offline");
        // Each call reads the queue fresh, so the entry removed by the last trimOfflineLog is
        // gone.
        String offlineLogs = (String) PrefsHelper.getInstance(this).get("offline_log", "");
        if (TextUtils.isEmpty(offlineLogs)) {
            /*stop service if empty*/
            this.stopSelf();
            return;
        }

        // The regex escapes the pipes to split on the literal "|||". split drops trailing empty
        // strings, so "a|||b|||" gives ["a","b"].
        final String[] logs = offlineLogs.split("\\|\\|\\|");
        final UtsClient utsClient = new UtsClient();
        if (logs == null) {
            this.stopSelf();
            return;
        }

        if (logs.length > 0) {
            String log = logs[0];
            // An empty first entry, as in "|||a", is trimmed and skipped without sending anything.
            if (!TextUtils.isEmpty(log)) {
                utsClient.reportInfo(log).subscribe(new io.reactivex.functions.Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean result) {
                        onResult(result);
                    }

                    public void onResult(Boolean result) {
                        if (result) {
                            /*delete*/
                            Log.d("utsapi", "offline success");
                            // After a success the queue shrinks by one before the next call. With
                            // "a|||b|||" the queue becomes "b|||" and then "", and the empty queue
                            // stops the service.
                            trimOfflineLog(logs);
                            pushOfflineLogs();
                        } else {
                            // On failure the entry stays stored, so it is tried again the next
                            // time the service is created.
                            stopSelf();
                            Log.i("OfflineService", "failed");
                        }
                    }
                }, new io.reactivex.functions.Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) {
                        onError(e);
                    }

                    public void onError(Throwable e) {
                        Log.e("OfflineService", e.getMessage() + "");
                        stopSelf();
                    }
                });
            } else {
                trimOfflineLog(logs);
                pushOfflineLogs();
            }
        } else {
            stopSelf();
        }
    }

    /**
     * Rewrites the stored queue as every entry after the first in the passed array, each followed
     * by "|||". For ["a","b"] it stores "b|||", and for a single entry it stores "".
     */
    private void trimOfflineLog(String[] logs) {
        String offlineLogs = (String) PrefsHelper.getInstance(this).get("offline_log", "");
        if (TextUtils.isEmpty(offlineLogs)) {
            return;
        }
        StringBuilder remaingLogs = new StringBuilder();
        for (int i = 1; i < logs.length; i++) {
            remaingLogs.append(logs[i]);
            remaingLogs.append("|||");
        }
        PrefsHelper.getInstance(this).put("offline_log", remaingLogs.toString());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("tag", "onDestroy");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
