/*
 * Stand-in for the PushApps push notification SDK, which no package registry serves. It keeps the
 * settings the app makes and contacts no push server.
 */
package com.groboot.pushapps;

import android.content.Context;

public class PushManager {

    private static PushManager instance;

    private final Context context;
    private String senderId;
    private String appToken;
    private int deviceIdType;
    private boolean shouldStackNotifications;
    private int notificationIcon;

    private PushManager(Context context) {
        this.context = context;
    }

    public static synchronized PushManager getInstance(Context context) {
        if (instance == null) {
            instance = new PushManager(context.getApplicationContext());
        }
        return instance;
    }

    public static void init(Context context, String senderId, String appToken) {
        PushManager manager = getInstance(context);
        manager.senderId = senderId;
        manager.appToken = appToken;
    }

    public void setDeviceIDType(int deviceIdType) {
        this.deviceIdType = deviceIdType;
    }

    public void setShouldStackNotifications(boolean shouldStackNotifications) {
        this.shouldStackNotifications = shouldStackNotifications;
    }

    public void setNotificationIcon(int notificationIcon) {
        this.notificationIcon = notificationIcon;
    }
}
