/*
 * Singleton dialog fragment with three buttons from an inflated layout: pick from gallery, take a
 * photo, or close. Each button first dismisses the dialog and ignores any failure. The two image
 * buttons then start an activity for result from the hosting activity, so the result arrives in
 * that activity's onActivityResult rather than in this fragment.
 */
package com.minevel.Views;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

import com.minevel.Dolphin.R;
import com.minevel.ViewsCustomFont.ButtonCustomFont;

public class ImagePickerDialog extends DialogFragment
{
	/**
	 * Shared across calls. Results go to the activity currently hosting the dialog.
	 */
	private static Activity activity;
	private static ImagePickerDialog instance = null;

	/**
	 * Reuses one shared instance and rebinds the static activity each time, so the last caller's
	 * activity is the one held.
	 */
	public static ImagePickerDialog getInstance(Activity mActivity)
	{
		if (instance==null)
			instance = new ImagePickerDialog();
		activity = mActivity;
		return instance;
	}

	@TargetApi(11)
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {


		AlertDialog.Builder builder;

		// The themed builder needs API 11 or later, so older devices get the default dialog style.
		if (android.os.Build.VERSION.SDK_INT<11)
			builder = new AlertDialog.Builder(getActivity());
		else
			builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);

		LayoutInflater inflater = getActivity().getLayoutInflater();
        // The layout is inflated with no parent because the AlertDialog supplies the container
        // through setView below.
        View alertView = inflater.inflate(R.layout.imagepickerdialog, null);

        ButtonCustomFont loadImage = (ButtonCustomFont) alertView.findViewById(R.id.loadImage);
        ButtonCustomFont takeImage = (ButtonCustomFont) alertView.findViewById(R.id.takeImage);
        ButtonCustomFont closeButton = (ButtonCustomFont) alertView.findViewById(R.id.CloseButton);

        loadImage.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                    try{
        	           	   ImagePickerDialog.this.dismiss();
        	        }catch (Exception e){}
                    // The dialog closes before the picker launches, and any dismiss failure is
                    // ignored. The gallery result comes back with request code 11, the form's pick.
                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                    photoPickerIntent.setType("image/*");
                    // The "return-data" extra asks the receiving app to return the image data in
                    // the result intent.
                    photoPickerIntent.putExtra("return-data", true);
                    getActivity().startActivityForResult(photoPickerIntent, 11);
            }
        });

        takeImage.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
        	    try{
        	           ImagePickerDialog.this.dismiss();
        	    }catch (Exception e){}
                Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                cameraIntent.putExtra("return-data", true);
                // The camera result comes back to the same activity with request code 21, the
                // form's capture. Its onActivityResult must tell the two apart.
                getActivity().startActivityForResult(cameraIntent, 21);
            }
        });

        // Only dismisses the dialog. No activity is started, so the host receives no result.
        closeButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                    try{
        	           	   ImagePickerDialog.this.dismiss();
        	        }catch (Exception e){}
            }
        });

        builder.setView(alertView);
        return builder.create();
		}

}
