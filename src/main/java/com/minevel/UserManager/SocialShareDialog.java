/*
 * Shows a dialog whose list is filled by SocialShareDialogAdapter with the item to share, plus a
 * close button that dismisses it. getInstance returns one shared fragment and stores the item in a
 * static field that onCreateDialog reads later. So getInstance must be called with the current
 * item before the dialog is shown.
 */
package com.minevel.UserManager;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.minevel.Dolphin.R;
import com.minevel.ViewsCustomFont.ButtonCustomFont;

import java.util.HashMap;

public class SocialShareDialog extends DialogFragment { 
			/**
			 * Static and overwritten by each getInstance call, so the list adapter gets whichever
			 * item was set last when the dialog is created.
			 */
			static HashMap<String, Object> shareItem;
			private static SocialShareDialog instance = null;

	
		public static SocialShareDialog getInstance(HashMap<String, Object> mShareItem)
		{
			if (instance == null)
				instance = new SocialShareDialog();
		
			shareItem = mShareItem;
			
			return instance;
		}
	
		@Override
		@TargetApi(11)
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			AlertDialog.Builder builder;
			
			if (Build.VERSION.SDK_INT < 11)
				builder = new AlertDialog.Builder(getActivity());
				else
				builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
			
			LayoutInflater inflater = getActivity().getLayoutInflater();
			View alertView = inflater.inflate(R.layout.socialsharedialog, null);
			
			ListView listView = (ListView)alertView.findViewById(R.id.listView);
			listView.setDividerHeight(10);
			
			SocialShareDialogAdapter adaptor = new SocialShareDialogAdapter(getActivity(), this, shareItem);
			listView.setAdapter(adaptor);
			
			ButtonCustomFont closeButton = (ButtonCustomFont)alertView.findViewById(R.id.CloseButton);
			
			closeButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					try {
						
						SocialShareDialog.this.dismiss();
					}
					catch (Exception e) { }
				}
			});
			
			builder.setView(alertView);

			return builder.create();
		}

	}
