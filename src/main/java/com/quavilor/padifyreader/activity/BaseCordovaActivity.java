package com.quavilor.padifyreader.activity;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.DroidGap;

public class BaseCordovaActivity extends DroidGap
{
    /**
     * Simple utility method to get the CordovaWebView.
     */
    public CordovaWebView getWebView()
    {
        // Gives code outside DroidGap subclasses access to its protected appView.
        return appView;
    }
}
