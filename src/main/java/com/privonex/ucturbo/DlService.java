/*
 * Keeps downloads in a foreground service. Creating it initializes the engine singleton, and each
 * start promotes it to foreground with the engine's notification under id 7001.
 */
package com.privonex.ucturbo;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

public class DlService extends Service {
    @Override public IBinder onBind(Intent i) { return null; }
    @Override public void onCreate() {
        super.onCreate();
        DlEngine.get(getApplicationContext());
    }
    @Override public int onStartCommand(Intent i, int f, int s) {
        try {
            Notification n = DlEngine.get(getApplicationContext()).serviceNotification();
            if (Build.VERSION.SDK_INT >= 29) {
                // API 29 and later need the data-sync service type. Any failure stops the service,
                // and START_NOT_STICKY keeps the system from restarting it.
                startForeground(7001, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(7001, n);
            }
            return START_NOT_STICKY;
        } catch (Throwable e) { stopSelf(); return START_NOT_STICKY; }
    }
    /**
     * Passing true also removes the foreground notification.
     */
    @Override public void onDestroy() { stopForeground(true); super.onDestroy(); }
}
