/*
 * Shows one small dot per page and marks the selected one, using images loaded by name when given
 * and plain ovals when not. The constructor loads both appearances; addPages() rebuilds the dots
 * and marks selectedPage, and changePage() moves the mark. Each state uses either its bitmap or
 * its shape, whichever was set up, and addPages() and changePage() check the shape for null to
 * choose.
 */
package com.minevel.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.minevel.GenericViews.GenericViewController;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.ImageUtilities;
import com.makeramen.RoundedImageView;

public class PageControl extends LinearLayout {

	/**
	 * Index of the marked dot; may be set before any dots exist, and addPages() then applies it.
	 */
	private int selectedPage = 0;

	private Bitmap image = null;
	private Bitmap selectedImage = null;
	private ShapeDrawable shape;
	private ShapeDrawable selectedShape;
	private MainActivity mainActivity;
	
	public PageControl(Context context) {
		super(context);
	}

	public PageControl(MainActivity mainActivity,String i,String si) {
		super(mainActivity);
		
		this.mainActivity = mainActivity;
		
		RelativeLayout.LayoutParams layOutParams1 = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		this.setGravity(Gravity.CENTER_HORIZONTAL						
						| Gravity.CENTER_VERTICAL);
		this.setLayoutParams(layOutParams1);
		
		if(i != null)
		{
			try
			{
				ImageUtilities iu = new ImageUtilities();
				ImageUtilities.imageNamed f = iu.new imageNamed();
				f.execute(new ImageManager.ImageRequest[]{new ImageManager.ImageRequest(i)});
				// get() blocks until the background load finishes, so the constructor waits for
				// the image; on any failure the bitmap stays null and no shape is made for that
				// state.
				image = f.get();
			}
			catch(Exception e)
			{
				
			}
		}
		else
		{
			shape = new ShapeDrawable(new OvalShape());
			// Without an image name, unselected dots are white ovals at half opacity (alpha 128).
			shape.getPaint().setColor(Color.argb(128, 255,255,255));
		}
		
		if(si != null)
		{
			try
			{
				ImageUtilities iu = new ImageUtilities();
				ImageUtilities.imageNamed f = iu.new imageNamed();
				f.execute(new ImageManager.ImageRequest[]{new ImageManager.ImageRequest(si)});
				selectedImage = f.get();
			}
			catch(Exception e)
			{
				
			}
		}
		else
		{
			selectedShape = new ShapeDrawable(new OvalShape());
			selectedShape.getPaint().setColor(Color.WHITE);
		}
	}

	public void addPages(int pages) {
		// Old dots are removed first, so calling this again replaces the set instead of adding to
		// it.
		this.removeAllViews();

		for (int i = 0; i < pages; i++) {
						
			RoundedImageView imageView = new RoundedImageView(mainActivity);
			// Each dot is 8 units square with 5 units of space on each side, scaled through
			// getIntegerRatio.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(GenericViewController.getIntegerRatio(8),GenericViewController.getIntegerRatio(8));
			layoutParams.setMargins(GenericViewController.getIntegerRatio(5),0,GenericViewController.getIntegerRatio(5),0);
			imageView.setLayoutParams(layoutParams);
			if (this.selectedPage != -1 && selectedPage == i) {
				if(selectedShape == null)
					imageView.setImageBitmap(selectedImage);
				else
					imageView.setBackgroundDrawable(selectedShape);
			} else {
				if(shape == null)
					imageView.setImageBitmap(image);
				else
					imageView.setBackgroundDrawable(shape);
			}
			this.addView(imageView);
		}
	}

	/**
	 * Ignores -1 and, once dots exist, any page past the last dot.
	 */
	public void changePage(int page) {
		// With 3 dots, page 3 is ignored because the last index is 2; with no dots yet, any page
		// other than -1 is only stored.
		if (page != -1 && (this.getChildCount() == 0 || page <= this.getChildCount() - 1)) {
			if (this.getChildCount() == 0) {
				selectedPage = page;
			} else {
				// Resets the old dot, if it still exists, before marking the new one.
				if (this.getChildAt(selectedPage) != null) {
					if(shape == null)
						((RoundedImageView) this.getChildAt(selectedPage)).setImageBitmap(image);
					else
						((RoundedImageView) this.getChildAt(selectedPage)).setBackgroundDrawable(shape);
				}
				
				selectedPage = page;
				if(selectedShape == null)
					((RoundedImageView) this.getChildAt(selectedPage)).setImageBitmap(selectedImage);
				else
					((RoundedImageView) this.getChildAt(selectedPage)).setBackgroundDrawable(selectedShape);
				
			}
		}
	}
}
