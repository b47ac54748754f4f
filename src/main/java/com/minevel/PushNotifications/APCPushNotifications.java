package com.minevel.PushNotifications;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.AppState;
import com.minevel.CoreServices.Log;
import com.google.android.gcm.GCMRegistrar;

/**
 * Minevel core class used as an interface for Push Notifications.
 *  
 */
public class APCPushNotifications {

	/**
	 * The same sender id is passed to GCMRegistrar.register and to the GCMIntentService
	 * constructor, so both must see one value.
	 */
	protected static String senderID = "YOUR_GCM_SENDER_ID";
	
	public interface OnPushNotificationReceivedListener {
		public void pushNotificationReceived(APCPNObject object);
	}

	/*--------------------------------------------
	Data members
	--------------------------------------------*/
	protected static OnPushNotificationReceivedListener mOnPushNotificationReceivedListener = null;

	protected static boolean debug = false;
	
	/**
	 * Notification waiting to be delivered to the listener.
	 */
	protected static APCPNObject pushNotification = null;
	
	/*--------------------------------------------
	Methods
	--------------------------------------------*/

	/**
	 * Callback method used to notify when we are ready to receive the payload from PN.
	 * 
	 */
	public static void setOnPushNotificationReceivedListener(OnPushNotificationReceivedListener listener) {
		// A null listener is ignored, so any pending notification is kept rather than cleared.
		if (listener != null) {
			mOnPushNotificationReceivedListener = listener;	
			// The pending notification is delivered only after sendGCMID has recorded activation.
			// It is cleared either way, so one held before activation is dropped.
			if (ACoreServices.getFromSharedPreferences("pushNotificationsActivated", "false").equals("true")) {
				pushNotificationReceived(pushNotification);
			}
			pushNotification = null;
		}
	}

	/**
	 * Delivers the notification to the listener on the main thread.
	 */
	protected static void pushNotificationReceived(final APCPNObject apcpnObject) {
		// Runs on the main thread. The listener and object are checked when the runnable runs, so
		// a null object, such as no pending notification, does nothing.
		ACoreServices.getMainThreadHandler().post(new Runnable() {
			public void run() {
				if (mOnPushNotificationReceivedListener != null && apcpnObject != null) {
					mOnPushNotificationReceivedListener.pushNotificationReceived(apcpnObject);
				}
			}
		});
	}
	
	/**
	 * Checks whether the device and manifest support push notifications.
	 */
	public static boolean checkDeviceReadyForPN() {
		// Any exception from either check leaves the answer false.
		boolean answer = false;;
		try {
			GCMRegistrar.checkDevice(ACoreServices.getContext());
			GCMRegistrar.checkManifest(ACoreServices.getContext());
			answer = true;
		} catch(Exception e) {
			//Device at a glance has no PNs
		}
		return answer;
	}
	
	
	/**
	 * Set debug state to ON if...well...you want debug messages...
	 * 
	 */
	public static void setDebugEnabled(boolean mDebug) {
		debug  = mDebug;
	}

	/**
	 * Logging if debug is set to true
	 * 
	 */
	protected static void log(String msg) {
		if (debug) {
			Log.d("MinevelPushNotifications", msg);
		}
	}

	/**
	 * The safe way of registering your service for Push Notification
	 * 
	 */
	public static void register() {

		// Failures are swallowed, so on an unsupported device this returns without registering.
		try {
			GCMRegistrar.checkDevice(ACoreServices.getContext());
			GCMRegistrar.checkManifest(ACoreServices.getContext());
			GCMRegistrar.register(ACoreServices.getContext(), senderID);
		} catch(Exception e) {
			//Device at a glance has no PNs
		}
	}

	/**
	 * Un-register from Google
	 * 
	 */
	public static void unregisterAPN() {
		GCMRegistrar.unregister(ACoreServices.getContext());		
	}
	
	/**
	 * Stops the GCM registrar for the application context.
	 * 
	 */
	public static void stopRegisterAPN(Context context) {
		GCMRegistrar.onDestroy(ACoreServices.getContext());
	}

	/**
	 * Helper method sending the PN analytics back to the server.
	 * 
	 */
	protected static void pnAnalytics(int state, String apnid) {
		// FOREGROUND is reported as "4", BACKGROUND as "2" and NOT_RUNNING as "3". Any other state
		// sends nothing.
		if (state == AppState.FOREGROUND) {
			new sendGCMID("pnExecuted", "4", apnid).start();
		} else if (state == AppState.BACKGROUND) {
			new sendGCMID("pnExecuted", "2", apnid).start();
		} else if (state == AppState.NOT_RUNNING) {
			new sendGCMID("pnExecuted", "3", apnid).start();
		}
	}

	/**
	 * Method called by developer when PN execute and active a function
	 * in application. This is used purely for analytics purpose.
	 * 
	 */
	public static void pnExecutedWhileActive(String apnid) {
		// Reported as "1" only while the app state is FOREGROUND at the time of the call.
		if (ACoreServices.checkAppState(ACoreServices.getContext()).getState() == AppState.FOREGROUND) {
			new sendGCMID("pnExecuted", "1", apnid).start();
		}
	}

	/**
	 * Dismiss a PN
	 * 
	 */
	public static void dismissNotification(int notificationId) {
		NotificationManager notificationManager = (NotificationManager) ACoreServices.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(notificationId);
	}

	/**
	 * Vibrate if ringer mode enabled
	 * 
	 */
	public static void vibrateNotification() {
		AudioManager am = (AudioManager) ACoreServices.getContext().getSystemService(Context.AUDIO_SERVICE);
		// Silent mode skips vibration. Vibrate, normal and any other mode fall through to the
		// default and vibrate.
		switch (am.getRingerMode()) {
		case AudioManager.RINGER_MODE_SILENT:
			break;
		case AudioManager.RINGER_MODE_NORMAL:
		default:
			Vibrator v = (Vibrator) ACoreServices.getContext().getSystemService(Context.VIBRATOR_SERVICE);
			// Wait 0 ms, vibrate 200 ms, pause 300 ms, vibrate 200 ms. A repeat index of -1 plays
			// the pattern once.
			long[] pattern = {0, 200, 300, 200};
			v.vibrate(pattern, -1);
			break;
		}
	}
}
