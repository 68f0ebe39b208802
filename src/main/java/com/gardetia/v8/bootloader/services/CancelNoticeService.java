/*
 * Briefly promotes the service to the foreground on API levels above 18, then drops that state
 * from a background thread about one second later by cancelling notification id 1 and stopping
 * itself. On older levels it only stops itself, and it accepts no bindings.
 */
package com.gardetia.v8.bootloader.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.Nullable;

import com.gardetia.v8.bootloader.R;

public class CancelNoticeService extends Service {

    public CancelNoticeService() {}

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT > 18) {
            Notification.Builder builder = new Notification.Builder(this);
            builder.setSmallIcon(R.drawable.icon);
            // Uses id 1, the same id the worker thread cancels, so the two calls must keep
            // matching ids.
            startForeground(1, builder.build());
            //下面需要再开一个线程，延时一小会儿，立即撤销前台服务
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The one-second sleep runs on its own thread so onStartCommand returns at
                    // once and the main thread is never blocked.
                    SystemClock.sleep(1000);
                    stopForeground(true);
                    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    manager.cancel(1);
                    stopSelf();
                }
            }).start();
        } else {
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
