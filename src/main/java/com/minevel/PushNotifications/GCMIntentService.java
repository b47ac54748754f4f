/*
 * Handles GCM callbacks in a background service. On registration it stores the ID and posts it to
 * the server through sendGCMID. On a message it reads the payload, action and apnid extras and
 * turns the action JSON into a key/value map. In FOREGROUND it hands an APCPNObject straight to
 * the listener and reports analytics. Otherwise it posts a system notification whose tap
 * broadcasts the same data to PNReceived, and errors are only logged.
 */
package com.minevel.PushNotifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.AppState;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Intent service working in a background thread. Required to receive GCM
 * broadcasted messages.
 * 
 */
public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * Reference to application Handler.
	 */
	Handler mMainThreadHandler = null;

	/**
	 * GCM constructor. Gets the application main thread Handler instance.
	 */
	public GCMIntentService() {
		// The GCM base class is given the same sender ID that APCPushNotifications.register uses,
		// and the no-argument Handler binds to the looper of the thread running this constructor.
		super(APCPushNotifications.senderID);
		//Get a reference to the main thread handler.
		this.mMainThreadHandler = new Handler();
	}

	/**
	 * Interface from Google to listen to registration ID.
	 */
	@Override
	protected void onRegistered(Context context, String registrationId) {
		APCPushNotifications.log("GCM: Registration Receiver called");
		APCPushNotifications.log("GCM: Received registration ID = " + registrationId);
		GCMRegistrar.setRegisteredOnServer(context, true);

		// The ID is re-sent when it differs from the stored one or activation is still "false".
		// sendGCMID only sets the flag to "true" after a response to a registration upload, so a
		// failed upload is retried at the next registration.
		if (!ACoreServices.getFromSharedPreferences("pushID", "")
				.equals(registrationId)
				|| ACoreServices.getFromSharedPreferences(
						"pushNotificationsActivated", "false").equals("false")) {
			ACoreServices.addToSharedPreferences("pushID", registrationId);
			new sendGCMID("pushid", registrationId).start();
		}
	}

	/**
	 * GCM unregistered method.
	 */
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		APCPushNotifications.log("GCM: Device unregistered");
		if (GCMRegistrar.isRegisteredOnServer(context)) {
			GCMRegistrar.setRegisteredOnServer(context,	false);
		}
	}

	/**
	 * GCM message received method
	 */
	@Override
	protected void onMessage(final Context context, final Intent intent) {
		String action = intent.getAction();
		APCPushNotifications.log("GCM: Message Receiver called");

		int when;
		String payload = intent.getStringExtra("payload");
		String actionJson = intent.getStringExtra("action");
		String apnid = intent.getStringExtra("apnid");
		HashMap<String, Object> smartAction = null;

		// Any parsing exception is swallowed here, which leaves smartAction null and lets the
		// message continue without an action.
		try {
			if (actionJson != null) {
				Gson gson = new Gson();
				ArrayList<String> actionPairs = new ArrayList<String>();
				actionPairs = gson.fromJson(actionJson, actionPairs.getClass());
				// The action is a flat list of key/value pairs
				if (actionPairs.size() > 0 && actionPairs.size() % 2 == 0) {
					smartAction = new HashMap<String, Object>();
					// Pairs are taken two at a time, so ["screen","home","id","7"] becomes
					// {screen=home, id=7}; an odd count or an empty list leaves smartAction null.
					for (int i = 0; i < actionPairs.size(); i+=2) {
						smartAction.put(actionPairs.get(i), actionPairs.get(i+1));
					}
				}
			}
		} catch (Exception e) {
		}

		APCPushNotifications.log("GCM: Received message = " + payload);
		APCPushNotifications.log("GCM: Received action = " + actionJson);
		APCPushNotifications.log("GCM: Received apnid = " + apnid);

		if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
			try {
				// The millisecond clock truncated to int serves as both the notification id and
				// the PendingIntent request code for this message.
				when = (int) System.currentTimeMillis();
				AppState appState = ACoreServices.checkAppState(context);
				// In FOREGROUND no system notification is shown. The message goes straight to the
				// listener and analytics are posted on this service's handler.
				if (appState.getState() == AppState.FOREGROUND) {
					mMainThreadHandler.post(new Runnable() {
						public void run() {
							APCPushNotifications.pnAnalytics(AppState.FOREGROUND, intent.getStringExtra("apnid"));
						}
					});
					APCPushNotifications.pushNotificationReceived(new APCPNObject(payload, smartAction, apnid, when, AppState.FOREGROUND));
				} else if (payload != null) {
					Intent mIntent = new Intent(context, PNReceived.class);
					Bundle mBundle = new Bundle();
					mBundle.putInt("notificationId", when);
					mBundle.putString("apnid", apnid);
					mBundle.putString("message", payload);
					// PNReceived reads these four keys back; notificationId lets it cancel this
					// exact notification.
					mBundle.putSerializable("smartAction", smartAction);
					mIntent.putExtras(mBundle);		
					// A distinct request code per message keeps each notification's PendingIntent
					// separate, so FLAG_UPDATE_CURRENT replaces extras only for a matching code.
					PendingIntent contentIntent = PendingIntent.getBroadcast(context, when, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);

					PackageManager pm = getApplicationContext().getPackageManager();
					ApplicationInfo ai;
					// If the package lookup fails, the catch below ends the method before any
					// notification is posted.
					ai = pm.getApplicationInfo( this.getPackageName(), 0);

					NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					nm.notify(when,	new NotificationCompat.Builder(getApplicationContext())
							.setDefaults(Notification.DEFAULT_ALL)
							.setAutoCancel(true)
							.setWhen(System.currentTimeMillis())
							.setSmallIcon(R.drawable.icon)
							.setTicker(payload)
							.setContentTitle(ai.loadLabel(pm).toString())
							.setContentText(payload)
							.setContentIntent(contentIntent)
							.build());
				}
			} catch (PackageManager.NameNotFoundException e1) {
				// We couldn't post a Notification anyway.
			}
		}
	}

	/**
	 * GCM error if any.
	 */
	@Override
	protected void onError(Context context, String errorId) {
		APCPushNotifications.log("GCM: Received errorId = " + errorId);
	}

	/**
	 * GCM recoverable errors if any.
	 */
	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		APCPushNotifications.log("GCM: Received recoverable errorId = " + errorId);
		// The base class decides whether the error is retried.
		return super.onRecoverableError(context, errorId);
	}
}
