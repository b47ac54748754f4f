/*
 * Shows a product dialog with a title, an image and a description taken from a positional
 * attribute list, plus close, buy and restore actions. The constructor only stores the values.
 * onCreate builds the views, sizes them by device class and GlobalSettings.ratioForImages, and
 * requests the image through ImageManager. Buy and restore first cancel the dialog, then call
 * BillingController. The product id always comes from GlobalSettings.storeAction, not from the
 * attributes.
 */
package com.minevel.Views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.CornerPathEffect;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.minevel.Dolphin.R;
import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.ImageManager;
import com.minevel.ViewsCustomFont.ButtonCustomFont;
import com.minevel.ViewsCustomFont.TextViewCustomFont;
import com.makeramen.RoundedImageView;

import java.util.ArrayList;

import net.robotmedia.billing.BillingController;

public class StoreWindow extends Dialog {


	private RelativeLayout mainLayout, topLayout;
	private RoundedImageView image;
	private TextViewCustomFont title, description;
	private RoundedImageView closeButton;
	private ButtonCustomFont buyButton, restoreButton;

	/**
	 * Raw values are held here until onCreate puts them into the views.
	 */
	private String titleT, imageUrl, descriptionD;
	private Context context;
	/**
	 * True for product types 2 and 4. It chooses between the subscription and one-time purchase
	 * calls.
	 */
	private boolean subscription;

	/**
	 * The list needs at least four entries: title, image URL, description and an integer type.
	 * Fewer entries throw IndexOutOfBoundsException, and a non-numeric type throws
	 * NumberFormatException.
	 */
	public StoreWindow(Context context, ArrayList<String> attributes) {

		super(context, R.style.AudioManager);

		this.context = context;

		titleT = attributes.get(0);
		imageUrl = attributes.get(1);
		descriptionD = attributes.get(2);
		int type = Integer.parseInt(attributes.get(3));
		// Product types 2 and 4 are subscriptions
		if (type == 2 || type == 4)
			this.subscription = true;
		else
			this.subscription = false;


	}

	@Override
	public void onCreate(Bundle bundle) {

		// Window features must be requested before content is set, so this has to precede
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(bundle);
		setContentView(R.layout.storewindow);

		mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);

		topLayout = (RelativeLayout) findViewById(R.id.TopLayout);

		image = (RoundedImageView) findViewById(R.id.Image);

		title = (TextViewCustomFont) findViewById(R.id.Title);

		description = (TextViewCustomFont) findViewById(R.id.Description);
		// Lets a long description scroll inside its own view.
		description.setMovementMethod(new ScrollingMovementMethod());

		closeButton = (RoundedImageView) findViewById(R.id.CloseButton);
		buyButton = (ButtonCustomFont) findViewById(R.id.BuyButton);
		restoreButton = (ButtonCustomFont) findViewById(R.id.RestoreButton);

		// For example, on a phone with ratio 1.5 the top bar is 90 px, the image 105 px square and
		// the close button 60 px square.
		if (!GlobalSettings.deviceIsTablet) {

			topLayout.getLayoutParams().height = (int) (60 * GlobalSettings.ratioForImages);

			image.getLayoutParams().width = (int) (70 * GlobalSettings.ratioForImages);
			image.getLayoutParams().height = (int) (70 * GlobalSettings.ratioForImages);

			closeButton.getLayoutParams().width = (int) (40 * GlobalSettings.ratioForImages);
			closeButton.getLayoutParams().height = (int) (40 * GlobalSettings.ratioForImages);
		}

		else {

			topLayout.getLayoutParams().height = (int) (90 * GlobalSettings.ratioForImages);

			image.getLayoutParams().width = (int) (90 * GlobalSettings.ratioForImages);
			image.getLayoutParams().height = (int) (90 * GlobalSettings.ratioForImages);

			closeButton.getLayoutParams().width = (int) (70 * GlobalSettings.ratioForImages);
			closeButton.getLayoutParams().height = (int) (70 * GlobalSettings.ratioForImages);
		}

		ShapeDrawable primaryBackground =
				new ShapeDrawable(new RectShape());
		// An alpha of 230 out of 255 makes the grey panel slightly see-through. The 10 px corner
		// effect rounds it, and the inset leaves a 10 px margin around it.
		primaryBackground.setAlpha(230);
		primaryBackground.getPaint().setColor(0xFFAAAAAA);
		primaryBackground.getPaint().setPathEffect(
				new CornerPathEffect(10));

		InsetDrawable inset_background = new InsetDrawable(primaryBackground, 10);
		mainLayout.setBackgroundDrawable(inset_background);

		ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();

		imgreq.url = imageUrl;
		imgreq.activity = false;
		imgreq.fadein = false;
		imgreq.contentMode = "aft";
		// The image view is paired with its containing layout in the request handed to
		// ImageManager.
		imgreq.backgroundLayout = (RelativeLayout) findViewById(R.id.ImageLayout);
		imgreq.imageView = image;

		ImageManager.getInstance().getImage(imgreq);

		title.setCustomText(titleT);
		description.setCustomText(descriptionD);


		// Swaps the pressed image on down and closes on up. Returning true consumes every touch
		// event, so only ACTION_UP closes the dialog.
		closeButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch(event.getAction()) {

				case MotionEvent.ACTION_DOWN:

					closeButton.setImageResource(R.drawable.close_touch);

					break;

				case MotionEvent.ACTION_UP:

					closeButton.setImageResource(R.drawable.close_button);
					cancel();

					break;

				}

				return true;

			}
		});

		buyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				cancel();

				// For a subscription while subscription billing is off, neither request is made,
				// and the tap only closes the dialog.
				if (subscription && GlobalSettings.subscriptionBillingEnabled)
					BillingController.requestSubscription(context, GlobalSettings.storeAction.product, true, null);
				else if (!subscription)
					BillingController.requestPurchase(context, GlobalSettings.storeAction.product, true, null);

			}
		});

		restoreButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				cancel();

				BillingController.restoreTransactions(context);

			}
		});

	}


	/**
	 * Back cancels on key release and reports the key as handled. Every other key gets the default
	 * handling.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		boolean bool = false;

		if(keyCode == KeyEvent.KEYCODE_BACK){

			cancel();
			bool =  true;

		}

		else
			bool = super.onKeyUp(keyCode, event);

		return bool;

	}
}
