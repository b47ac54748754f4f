package com.minevel.Utilities;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.AppState;
import com.minevel.Dolphin.R;

public class MusicNotificationReceived extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Intent i;
		AppState appState = ACoreServices.checkAppState(context);
		
		if (appState.getState() != AppState.NOT_RUNNING) {		    
	    	ComponentName cn = appState.getTopActivity();	    	       
	    	i = new Intent();
	    	i.setComponent(cn);
		} else {
			i = context.getPackageManager().getLaunchIntentForPackage(context.getApplicationContext().getPackageName());																	 
    	}
	    
	    i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    i.setAction(Long.toString(System.currentTimeMillis()));
	    try 
	    {
	        PendingIntent.getActivity(context, R.layout.custom_audiomanagernotification, i, PendingIntent.FLAG_UPDATE_CURRENT).send();
	    }
	    catch (PendingIntent.CanceledException e) 
	    { /*Let nature take its course */}
	}
}
