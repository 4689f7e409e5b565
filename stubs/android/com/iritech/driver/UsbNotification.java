/*
 * Stand-in for the IriShield iris reader's driver (com.iritech.driver), a device these machines
 * lack: it shows the reader's USB state as a notification.
 */
package com.iritech.driver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class UsbNotification {
    private static final int ID = 1;
    private static final String CHANNEL = "iris";
    private static UsbNotification instance;
    private final Context context;
    private final NotificationManager manager;

    private UsbNotification(Context context) {
        this.context = context.getApplicationContext();
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static synchronized UsbNotification getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new UsbNotification(context);
        }
        return instance;
    }

    public void createNotification(String text) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Iris reader", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        manager.notify(ID, builder.setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle("IriShield").setContentText(text).build());
    }

    public void cancelNofitications() {
        manager.cancel(ID);
    }
}
