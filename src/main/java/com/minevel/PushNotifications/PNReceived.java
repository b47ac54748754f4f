package com.minevel.PushNotifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.AppState;

import java.util.HashMap;

/**
 * Broadcast receiver for Push Notifications.
 *  
 */

public class PNReceived extends BroadcastReceiver {

	/**
	 * On Receiver method called by GCM Intent.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		//INFORMATION PASSED BY THE SERVICE
		Bundle mBundle = intent.getExtras();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels by the id the notification was posted under, which is carried in the extras.
		nm.cancel(mBundle.getInt("notificationId"));

		//WHICH ACTIVITY ARE WE RUNNING CURRENTLY IN
		AppState appState = ACoreServices.checkAppState(context);
		//ANALYTICS SEND TO SERVER
		APCPushNotifications.pnAnalytics(appState.getState(), mBundle.getString("apnid"));

		Intent mIntent = null;
		// FOREGROUND and BACKGROUND bring back the current top activity. Any other state starts the
		// app's launch activity.
		if (appState.getState() == AppState.FOREGROUND || appState.getState() == AppState.BACKGROUND) {
			mIntent = new Intent();
			mIntent.setComponent(appState.getTopActivity());	
		} else {
			mIntent = context.getPackageManager().getLaunchIntentForPackage(context.getApplicationContext().getPackageName());
		}
		mIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// A unique action keeps this intent from matching an earlier one, so the fixed request
		// code 1 does not reuse an old PendingIntent.
		mIntent.setAction(Long.toString(System.currentTimeMillis()));
		PendingIntent pi = PendingIntent.getActivity(context, 1, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		try {
			pi.send();
		} catch (PendingIntent.CanceledException e) {			
		}
		// Kept as pending. In FOREGROUND and BACKGROUND it is delivered now and cleared; otherwise it
		// waits for setOnPushNotificationReceivedListener.
		APCPushNotifications.pushNotification = new APCPNObject(mBundle.getString("message"),
				(HashMap<String, Object>)mBundle.getSerializable("smartAction"),
				mBundle.getString("apnid"), 
				mBundle.getInt("notificationId"), 
				appState.getState());
		
		if (appState.getState() == AppState.FOREGROUND || appState.getState() == AppState.BACKGROUND) {
			APCPushNotifications.pushNotificationReceived(APCPushNotifications.pushNotification);
			APCPushNotifications.pushNotification = null;
		}

	}

}
