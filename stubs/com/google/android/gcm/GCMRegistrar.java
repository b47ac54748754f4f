// Stand-in for the Google Cloud Messaging client class com.google.android.gcm.GCMRegistrar (not the real library).
// No GCM server: register() hands a registration id to the app's GCMBaseIntentService subclass the way the real
// client does, by starting that service with an intent of action com.google.android.c2dm.intent.REGISTRATION
// carrying the id in the extra "registration_id"; the id is generated once ("APA91-standin-<uuid>") and kept, so
// later registrations get the same id. unregister() starts the service with the same action and the extra
// "unregistered", which the service turns into onUnregistered. The service is the one declared in the app
// manifest whose class extends GCMBaseIntentService; checkManifest() refuses (IllegalStateException) when there
// is none. checkDevice() accepts every device. The registration id and the "registered on server" flag live in
// the SharedPreferences file "com.google.android.gcm". Used by PushNotifications/APCPushNotifications and
// PushNotifications/GCMIntentService.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import java.util.UUID;

public final class GCMRegistrar {

    static final String PREFERENCES = "com.google.android.gcm";
    static final String PROPERTY_REG_ID = "regId";
    static final String PROPERTY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    /** Every device takes push messages here. */
    public static void checkDevice(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
    }

    /** Refuses when the manifest declares no GCMBaseIntentService subclass to hand registrations to. */
    public static void checkManifest(Context context) {
        serviceClassName(context);
    }

    /** Registers and hands the registration id to the app's GCM service. */
    public static void register(Context context, String... senderIds) {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        String regId = prefs(context).getString(PROPERTY_REG_ID, "");
        if (regId.length() == 0) {
            regId = "APA91-standin-" + UUID.randomUUID().toString();
        }
        Intent intent = new Intent(GCMBaseIntentService.INTENT_FROM_GCM_REGISTRATION_CALLBACK);
        intent.setClassName(context.getPackageName(), serviceClassName(context));
        intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, regId);
        context.startService(intent);
    }

    /** Unregisters; the app's GCM service is told through onUnregistered. */
    public static void unregister(Context context) {
        Intent intent = new Intent(GCMBaseIntentService.INTENT_FROM_GCM_REGISTRATION_CALLBACK);
        intent.setClassName(context.getPackageName(), serviceClassName(context));
        intent.putExtra(GCMBaseIntentService.EXTRA_UNREGISTERED, context.getPackageName());
        context.startService(intent);
    }

    /** The stand-in holds no receivers or retries to release. */
    public static void onDestroy(Context context) {
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
    }

    public static boolean isRegisteredOnServer(Context context) {
        return prefs(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    /** The registration id kept since the last registration, or "". */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(PROPERTY_REG_ID, "");
    }

    static void storeRegistrationId(Context context, String regId) {
        prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
    }

    static String clearRegistrationId(Context context) {
        String old = getRegistrationId(context);
        prefs(context).edit().remove(PROPERTY_REG_ID).commit();
        return old;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** The manifest-declared service whose class extends GCMBaseIntentService. */
    private static String serviceClassName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
            if (info.services != null) {
                for (ServiceInfo service : info.services) {
                    try {
                        Class<?> serviceClass = Class.forName(service.name, false, context.getClassLoader());
                        if (GCMBaseIntentService.class.isAssignableFrom(serviceClass)) {
                            return service.name;
                        }
                    } catch (ClassNotFoundException e) {
                        // Not one of ours.
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application package not found: " + context.getPackageName(), e);
        }
        throw new IllegalStateException("No service extending " + GCMBaseIntentService.class.getName() + " is declared in the manifest");
    }
}
