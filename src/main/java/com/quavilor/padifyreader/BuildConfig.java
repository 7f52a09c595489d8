package com.quavilor.padifyreader;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
