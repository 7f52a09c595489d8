/*
 * Application subclass that sets up the process once at startup: it configures push notifications,
 * turns on WebView debugging for debuggable builds on KitKat or later, and clears download flags
 * left in the local feed. It then exposes itself as a static application context. Static accessors
 * also share the current CarouselActivity and one lazily created AssetResultReceiver, so
 * activities and helpers can reach them without holding references to each other.
 */
package com.quavilor.padifyreader;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Handler;
import android.webkit.WebView;

import com.quavilor.padifyreader.activity.CarouselActivity;
import com.quavilor.padifyreader.net.PublicationStorageHelper;
import com.quavilor.padifyreader.service.AssetResultReceiver;
import com.groboot.pushapps.PushManager;

public class PadifyReaderApp extends Application
{	

	private static PadifyReaderApp instance;
    /**
     * Created in the static initializer, so it binds to the Looper of the thread that first loads
     * this class; the shared receiver is built with it.
     */
    private static Handler handler;

    private static AssetResultReceiver receiver;
    static {
        handler = new Handler();
    }

    @Override
    @SuppressLint("NewApi")
	public void onCreate() {
		super.onCreate();
		// Push notification setup
        PushManager.getInstance(getApplicationContext()).setDeviceIDType(2);
        PushManager.init(getApplicationContext(), "YOUR_SENDER_ID", "YOUR_PUSH_APP_TOKEN");
        PushManager.getInstance(getApplicationContext()).setShouldStackNotifications(true);
        PushManager.getInstance(getApplicationContext()).setNotificationIcon(R.drawable.ic_notification);
		 // Until this runs, getAppContext returns null, so Config.getCarouselConfig cannot load
		 // its asset yet.
		 instance = this;
		 
		 // WebView debugging (Android KitKat and later), for debuggable builds only
		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
		 {
		   WebView.setWebContentsDebuggingEnabled(true);
		 }
		 // Clear downloads left marked as in progress
		 PublicationStorageHelper.resetDownloadingStatusInLocalFeed();
		 PublicationStorageHelper.context = this;
	}

	public static Context getAppContext() {
        return instance;
    }
	
	/**
	 * Set by CarouselActivity.onStart and cleared to null in its onStop, so it is null whenever no
	 * carousel is started.
	 */
	private static CarouselActivity activity;
	
	public static CarouselActivity getCarouselActivity(){
		return activity;
	}
	
	public static void setCarouselContext(CarouselActivity carouselActivity){
		activity = carouselActivity;
	}

    public static AssetResultReceiver getResultReceiver(){
        // Created only once and then shared; CarouselActivity attaches its callback in onCreate
        // and removes it in onDestroy.
        if(receiver == null){
            receiver = new AssetResultReceiver(handler);
        }
        return receiver;
    }

}
