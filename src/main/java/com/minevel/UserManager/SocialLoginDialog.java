/*
 * Shows a dialog with one tappable row per adapter in GlobalSettings.userManager.adapters. Each
 * row shows the adapter's image and login label. Releasing a row calls that adapter's login and
 * then dismisses the dialog. Rows are built in onCreateDialog, so they follow whatever adapter
 * list exists when the dialog is created. getInstance hands out one shared fragment. A close
 * button shows a pressed image on touch down and dismisses the dialog on release.
 */
package com.minevel.UserManager;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Typeface;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.minevel.Dolphin.R;
import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.ImageManager;
import com.minevel.ViewsCustomFont.TextViewCustomFont;
import com.makeramen.RoundedImageView;

public class SocialLoginDialog extends DialogFragment {

	private static SocialLoginDialog instance = null;
	
	public static SocialLoginDialog getInstance()
	{
		
		if (instance == null)
			instance = new SocialLoginDialog();
		
		return instance;
	}
	
	@Override
	@TargetApi(11)
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder;
		
		// The holo theme constant needs API 11, so older devices use the plain builder. @TargetApi
		// lets the themed branch pass the lint API check.
		if (Build.VERSION.SDK_INT < 11)
			builder = new AlertDialog.Builder(getActivity());
			else
			builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View alertView = inflater.inflate(R.layout.sociallogindialog, null);
		
		final RelativeLayout mainLayout = (RelativeLayout)alertView.findViewById(R.id.mainLayout);
		
		// The background is a nearly opaque panel in GlobalSettings.mpc, with alpha 240 of 255,
		// corners rounded by a radius of 10, and an inset of 10 on every side.
		ShapeDrawable primaryBackground = new ShapeDrawable(new RectShape());
		primaryBackground.setAlpha(240);
		primaryBackground.getPaint().setColor(GlobalSettings.mpc);
		primaryBackground.getPaint().setPathEffect(new CornerPathEffect(10));
		InsetDrawable inset_background = new InsetDrawable(primaryBackground, 10);
		
		
		mainLayout.setBackgroundDrawable(inset_background);
		
		final LinearLayout buttonsLayout = (LinearLayout)alertView.findViewById(R.id.buttonsLayout);
		

		for (int i = 0; i < GlobalSettings.userManager.adapters.size(); i++)
		{
			final UserManagerAdapter adp = GlobalSettings.userManager.adapters.get(i);
			
			RelativeLayout adaptorLayout = new RelativeLayout(getActivity());
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(10, 10, 10, 10);
			adaptorLayout.setLayoutParams(params);

			// Only the last row gets the extra bottom padding of 10; with 3 adapters that is the
			// row at index 2.
			if (GlobalSettings.userManager.adapters.indexOf(adp) == GlobalSettings.userManager.adapters.size()-1)
				adaptorLayout.setPadding(0, 0, 0, 10);

			RoundedImageView adaptorImage = new RoundedImageView(getActivity());
			// The label is placed RIGHT_OF R.id.image. Each row can reuse that id because a
			// RelativeLayout resolves rules among its own children.
			adaptorImage.setId(R.id.image);
			RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			adaptorImage.setLayoutParams(params1);
			ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
			// The request url is the adapter's descriptiveImage name, such as facebook.png.
			imgreq.url = adp.descriptiveImage();
			imgreq.activity = false;
			imgreq.fadein = false;
			imgreq.contentMode = "aft";
			imgreq.backgroundLayout = (RelativeLayout)alertView.findViewById(GlobalSettings.userManager.adapters.indexOf(adp));
			imgreq.imageView = adaptorImage;
			ImageManager.getInstance().getImage(imgreq);
            			
			// The image side is 60 on phones and 90 on tablets, times ratioForImages, and the cast
			// truncates. With a ratio of 1.5 the sides are 90 and 135.
			if (!GlobalSettings.deviceIsTablet) {
            	adaptorImage.getLayoutParams().width = (int)(60*GlobalSettings.ratioForImages);
            	adaptorImage.getLayoutParams().height = (int)(60*GlobalSettings.ratioForImages);
            }
            else {
            	adaptorImage.getLayoutParams().width = (int)(90*GlobalSettings.ratioForImages);
            	adaptorImage.getLayoutParams().height = (int)(90*GlobalSettings.ratioForImages);
            }

			TextViewCustomFont adaptorText = new TextViewCustomFont(getActivity());
			RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params2.addRule(RelativeLayout.CENTER_VERTICAL);
			params2.addRule(RelativeLayout.RIGHT_OF, R.id.image);
			params2.setMargins(5, 0, 0, 0);
			adaptorText.setLayoutParams(params2);
			adaptorText.setTextColor(Color.WHITE);
			adaptorText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			adaptorText.setTypeface(Typeface.DEFAULT_BOLD);
			// Keeps labels to one line, with an ellipsis at the end when they are too long.
			adaptorText.setLines(1);
			adaptorText.setEllipsize(TextUtils.TruncateAt.END);
			adaptorText.setCustomText(adp.loginText());

			adaptorLayout.addView(adaptorImage);
			adaptorLayout.addView(adaptorText);
			adaptorLayout.setTag(adaptorText);

			adaptorLayout.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View view, MotionEvent event) {

					// Returning true for ACTION_DOWN is what makes ACTION_UP reach this listener.
					// login runs before the dismiss, and any exception from dismiss is caught so
					// it cannot escape the touch handler.
					switch (event.getAction())
					{
					case MotionEvent.ACTION_DOWN:
						break;

					case MotionEvent.ACTION_UP:

						adp.login();
						
						try {
							SocialLoginDialog.this.dismiss();
						}
						catch (Exception e) { }

						break;

					}

					return true;
				}
			});

			buttonsLayout.addView(adaptorLayout);

		}

		// Shows close_touch while pressed and close_button again on release, then dismisses.
		// Consuming every event keeps the rest of the gesture coming to this listener.
		final RoundedImageView closeButton = (RoundedImageView)alertView.findViewById(R.id.CloseButton);

		closeButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					closeButton.setImageResource(R.drawable.close_touch);
					break;

				case MotionEvent.ACTION_UP:

					closeButton.setImageResource(R.drawable.close_button);

					try {
						SocialLoginDialog.this.dismiss();
					}
					catch (Exception e) { }

					break;

				}

				return true;

			}
		});

		builder.setView(alertView);

		return builder.create();
	}

}
