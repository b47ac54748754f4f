package com.minevel.Main;

import android.app.Application;

import com.minevel.CoreServices.ACoreServices;

/**
 * The app's Application class (named in the manifest). It runs first in every process of the
 * app, before any activity, service or receiver, and hands the core services their Context, so
 * that receivers and services started without Main (alarms, push, backup, analytics) find it too.
 */
public class MinevelApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ACoreServices.setContext(this);
    }
}
