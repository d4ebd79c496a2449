/*
 * Foreground service that posts an ongoing low-importance notification so the app's process keeps
 * running while streams play. It accepts no bindings and only acts in onStartCommand.
 */
package com.zalvonor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * The app's foreground service, started by {@link App#startProxyService()}. It keeps the app's
 * process in the foreground while streams play and shows an ongoing notification for that.
 */
public class ProxyService extends Service {
    static final String CHANNEL_ID = "proxy_service";
    static final int NOTIFICATION_ID = 1001;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification channels exist only from Android 8.0; on older versions the channel id
        // given to the builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Playback service",
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Ready to play streams")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .build();
        // A service started with startForegroundService must call startForeground soon after, or
        // the system stops the app.
        startForeground(NOTIFICATION_ID, notification);
        // START_STICKY asks the system to recreate the service if it kills the process.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
