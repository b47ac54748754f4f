/*
 * Shows a dialog with the stored unique id, a core version label and three buttons that reset the
 * app. Clear cache and sign out both clear the memory and disk caches and close the Facebook
 * session. They then wipe shared preferences except five keys, launch the Login activity and kill
 * the current process. Clear cache adds a login=true extra; sign out does not. Reload only
 * rewrites "datarestored" and restarts the same way, and releasing the menu key closes the dialog.
 */
package com.minevel.Views;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.CacheManager;
import com.minevel.CoreServices.CoreGlobalSettings;
import com.minevel.DiskCache.DiskLruImageCache;
import com.minevel.Dolphin.R;
import com.minevel.ViewsCustomFont.ButtonCustomFont;
import com.minevel.ViewsCustomFont.TextViewCustomFont;
import com.facebook.Session;

public class ResetDialog extends DialogFragment{

	private static ResetDialog instance=null;
	
	/**
	 * Returns one shared fragment, created on first call and reused afterwards.
	 */
	public static ResetDialog getInstance(){
		if(instance==null){
			instance=new ResetDialog();
		}
		return instance;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder;
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ){
			 builder = new AlertDialog.Builder(getActivity());
		}else{
			 builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
		}
		LayoutInflater inflater=getActivity().getLayoutInflater();	
		View alertView=inflater.inflate(R.layout.resetdialog, null);
		
		TextViewCustomFont appCode=(TextViewCustomFont)alertView.findViewById(R.id.appCode);
		TextViewCustomFont coreVersion=(TextViewCustomFont)alertView.findViewById(R.id.coreVersion);
		ButtonCustomFont clearCache=(ButtonCustomFont)alertView.findViewById(R.id.clearCache);
		ButtonCustomFont reloadApp=(ButtonCustomFont)alertView.findViewById(R.id.reloadApp);
		ButtonCustomFont signOut=(ButtonCustomFont)alertView.findViewById(R.id.signOut);
		
		// The id comes from the "uniqueid" preference and shows as empty text when it is absent.
		appCode.setText((String) ACoreServices.getFromSharedPreferences("uniqueid", ""));
		coreVersion.setText("Core version: 2.3.5");
		
		clearCache.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Errors from either cache are ignored, so the session close and preference reset
				// below still run.
				try{
	                CacheManager.getInstace().clearCache();
	                DiskLruImageCache.getInstance().clearCache();
	            }catch(Exception ex){
	                    	
	            }
	            Session.getActiveSession().closeAndClearTokenInformation();
	    			
	    		// These five values are read before the preferences are cleared and written back
	    		// afterwards, so they are the only entries that survive. Defaults apply when a key
	    		// is missing, for example "false" for push notifications and "true" for
	    		// datarestored.
	    		String email=(String)ACoreServices.getFromSharedPreferences("email", "");
	    		String password=(String)ACoreServices.getFromSharedPreferences("password", "");
	    		String uniqueid=(String)ACoreServices.getFromSharedPreferences("uniqueid", "");
	    		String pn=(String)ACoreServices.getFromSharedPreferences("pushNotificationsActivated", "false");
	    		String isRestored=(String)ACoreServices.getFromSharedPreferences("datarestored", "true");
	    			
	    		ACoreServices.clearSharedPreferences();
	    			
	    		ACoreServices.addToSharedPreferences("email",email);
	    		ACoreServices.addToSharedPreferences("password",password);
	    		ACoreServices.addToSharedPreferences("uniqueid",uniqueid);
	    		ACoreServices.addToSharedPreferences("pushNotificationsActivated",pn);
	    		ACoreServices.addToSharedPreferences("datarestored",isRestored);
	    			
	    		// The dialog is dismissed before the activity starts and the process is killed.
	    		dismiss();
	    		
	    		Intent i = new Intent(Intent.ACTION_MAIN);
	            // The target class is the package name plus ".Login". For example, package "a.b"
	            // gives "a.b.Login".
	            i.setClassName(CoreGlobalSettings.getPackageName(), CoreGlobalSettings.getPackageName()+".Login");
	    		i.putExtra("login", true);
	            startActivity(i);
                // Killing the process right after startActivity drops all in-memory state,
                // including static singletons, so the Login activity comes up in a fresh process.
                android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
		
		reloadApp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				// Writes back the current "datarestored" value, or "true" when it is absent, so
				// the key exists before the restart.
				ACoreServices.addToSharedPreferences("datarestored",(String)ACoreServices.getFromSharedPreferences("datarestored", "true"));
    			
    			Intent i=new Intent(Intent.ACTION_MAIN);
                i.setClassName(CoreGlobalSettings.getPackageName(), CoreGlobalSettings.getPackageName()+".Login");
                i.putExtra("login", true);
                startActivity(i);
                android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
		
		signOut.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
	    		try{
	                CacheManager.getInstace().clearCache();
	                DiskLruImageCache.getInstance().clearCache();
	            }catch(Exception ex){
	                    	
	            }
	            Session.getActiveSession().closeAndClearTokenInformation();
	    			
	    		String email=(String)ACoreServices.getFromSharedPreferences("email", "");
	    		String password=(String)ACoreServices.getFromSharedPreferences("password", "");
	    		String uniqueid=(String)ACoreServices.getFromSharedPreferences("uniqueid", "");
	    		String pn=(String)ACoreServices.getFromSharedPreferences("pushNotificationsActivated", "false");
	    		String isRestored=(String)ACoreServices.getFromSharedPreferences("datarestored", "true");
	    			
	    		ACoreServices.clearSharedPreferences();
	    			
	    		ACoreServices.addToSharedPreferences("email",email);
	    		ACoreServices.addToSharedPreferences("password",password);
	    		ACoreServices.addToSharedPreferences("uniqueid",uniqueid);
	    		ACoreServices.addToSharedPreferences("pushNotificationsActivated",pn);
	    		ACoreServices.addToSharedPreferences("datarestored",isRestored);
	    		dismiss();
	    		Intent i=new Intent(Intent.ACTION_MAIN);
	            i.setClassName(CoreGlobalSettings.getPackageName(), CoreGlobalSettings.getPackageName()+".Login");
	            // Unlike the other two restart paths, this intent carries no "login" extra.
	            startActivity(i);
                android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
		
		builder.setView(alertView);
		builder.setOnKeyListener(new Dialog.OnKeyListener() {
	        @Override
	        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	            // Only the release of the menu key is consumed, which dismisses the dialog. Every
	            // other key returns false and gets default handling.
	            if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_UP) {
	               dismiss();
	                return true;
	            }
	            return false;
	        }
	    });
		return builder.create();
	}
	
	
}
