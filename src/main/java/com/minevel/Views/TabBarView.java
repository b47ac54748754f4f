/*
 * Builds a horizontally scrolling tab bar from a list of tab maps and moves it between view
 * controllers. The constructor loads each tab's icon, blocking until it arrives, and appends one
 * child view per element in list order. Later methods rely on child index i matching element i.
 * setCurrentView moves the bar onto a controller and rebuilds each tab's launch Intent through
 * setActivityForTabs. Tapping an unselected tab rewrites the "selected" flags, restyles every tab,
 * clears shared state and relaunches MainActivity with that tab's Intent, finishing the current
 * activity. Tapping the selected tab calls poptr instead.
 */
package com.minevel.Views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.minevel.Dolphin.R;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.GenericViews.WidgetViewController;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.ImageUtilities;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.ViewsCustomFont.TextViewCustomFont;
import com.makeramen.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

public class TabBarView {

	/**
	 * Holds the tab views in the same order as tabBarElements.
	 */
	public LinearLayout tabBarlinearLayout;
	private HorizontalScrollView tabBarhsv;
	/**
	 * Configuration map read for the bar colour "tbc" and the selected-tab colour "stbc".
	 */
	private HashMap<String, Object> tabBarConfigs = null;
	private GenericViewController currentView;
	private int imgTabWidth;
	public int imgTabHeight;
	private int scrollFadingEdge;

	/**
	 * Each map is read for "tt", "i", "selected", "badgeText", "vt", "padvt", "px" and "data".
	 * "selected" holds the strings "true" or "false" and is rewritten on taps.
	 */
	public ArrayList<HashMap<String, Object>> tabBarElements = null;

	public TabBarView(Activity activity, HashMap<String, Object> gvConfigs, ArrayList<HashMap<String, Object>> tabBarElements) {

		// Sizes must be computed first, because the layout params below use imgTabHeight and
		// scrollFadingEdge.
		scale();

		this.tabBarConfigs = gvConfigs;
		this.tabBarElements = tabBarElements;

		tabBarhsv = new HorizontalScrollView(activity);
		tabBarhsv.setId(R.id.tabbar_layout);
		tabBarhsv.setHorizontalScrollBarEnabled(false);
		tabBarhsv.setFadingEdgeLength(scrollFadingEdge);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, imgTabHeight);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); // Align to the bottom of the parent
		tabBarhsv.setLayoutParams(lp);

		tabBarlinearLayout = new LinearLayout(activity);
		tabBarlinearLayout.setOrientation(LinearLayout.HORIZONTAL);
		tabBarlinearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		// The gradient runs from the "tbc" colour to a darker version of it. Without "tbc", the
		// defaults give "424242" at the top and a darkened "000000" at the bottom.
		GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(tabBarConfigs, tabBarConfigs, "tbc", "424242")), UtilitiesClass.darkerColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(tabBarConfigs, tabBarConfigs, "tbc", "000000")))});
		tabBarlinearLayout.setBackgroundDrawable(background);

		tabBarhsv.addView(tabBarlinearLayout);

		for(int i = 0; i < tabBarElements.size(); i++){

			HashMap<String, Object> currentTab = tabBarElements.get(i);
			// If loading an icon is interrupted or fails, the trace is printed and no view is
			// added for that tab.
			try {

				// get() blocks this thread until the bitmap task finishes. A missing "i" value
				// throws NullPointerException.
				setupTab(activity, (String) currentTab.get("tt"), new ImageUtilities().new imageNamed().execute(new ImageManager.ImageRequest(currentTab.get("i").toString())).get(), GenericViewController.getVarValueString(currentTab, currentTab, "selected", "false"), GenericViewController.getVarValueString(currentTab, currentTab, "badgeText", null));

			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * gvc must be non-null. The bar is removed from the old controller first, because a view can
	 * have only one parent and adding it again would throw.
	 */
	public void setCurrentView(GenericViewController gvc) {

		if (currentView != null) {

			currentView.removeView(tabBarhsv);

			currentView = null;
			setActivityForTabs(null);

		}
		currentView = gvc;
		currentView.addView(tabBarhsv);
		setActivityForTabs(currentView.parentActivity);
	}

	private void setupTab(Activity activity, final String title, final Bitmap activeImage, final String selected, final String badgeText) {

		final View view = createTabView(activity, title, activeImage, selected, badgeText);

		view.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// The tapped view's child index locates its element map.
				String sameTabSelected = (String) tabBarElements.get(tabBarlinearLayout.indexOfChild(view)).get("selected");

				// A tap on the tab that is already selected pops via poptr instead of relaunching.
				if (sameTabSelected != null && sameTabSelected.equals("true"))
					currentView.parentActivity.poptr();
				else {

					// Every tab is cleared before the tapped one is marked, so exactly one element
					// ends up "true".
					for (int i = 0; i < tabBarElements.size(); i++) {

						tabBarElements.get(i).put("selected", "false");
						selectedTab(tabBarlinearLayout.getChildAt(i), false);

					}

					tabBarElements.get(tabBarlinearLayout.indexOfChild(view)).put("selected", "true");
					selectedTab(view, true);

					GlobalSettings.currentView = null;

					if (currentView instanceof WidgetViewController)
						((WidgetViewController)currentView).removeViews();

					ImageManager.getInstance().ClearPending();
					currentView.parentActivity.clearStack();

					// The Intent comes from the tag set in setActivityForTabs. The transition is
					// suppressed and the current activity finishes, so the new screen replaces it.
					currentView.parentActivity.startActivity((Intent)view.getTag(R.id.listItem));
					currentView.parentActivity.overridePendingTransition(0, 0);
					currentView.parentActivity.finish();
				}
			}
		});

		tabBarlinearLayout.addView(view);


	}

	private View createTabView(Context context, String text, Bitmap image, String selected, String badgeText){

		View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);

		LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.tabsLayout);
		RoundedImageView iv = (RoundedImageView) view.findViewById(R.id.tabsImage);
		TextViewCustomFont tv = (TextViewCustomFont) view.findViewById(R.id.tabsText);

		iv.getLayoutParams().height = imgTabHeight / 2;
		iv.getLayoutParams().width = imgTabWidth / 2;

		iv.setImageBitmap(image);

		// Applies the same styling as selectedTab(view, true).
		if(selected.equals("true")){

			iv.setColorFilter(null);
			// With a white multiplier the colours are kept, and 0x39A3D7 is added per channel: red
			// +0x39, green +0xA3, blue +0xD7, clamped at 0xFF.
			iv.setColorFilter(new LightingColorFilter(0xFFFFFFFF, 0x39A3D7));

			ShapeDrawable background = new ShapeDrawable(new RectShape());
			background.getPaint().setColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(tabBarConfigs, tabBarConfigs, "stbc", "ffffff33")));
			background.getPaint().setPathEffect(new CornerPathEffect(GenericViewController.getIntegerRatio(5)));

			linearLayout.setBackgroundDrawable(background);

			tv.setTextColor(Color.WHITE);
		}

		tv.setCustomText(text);

		if (badgeText != null) {

			TextViewCustomFont badgetv = (TextViewCustomFont ) view.findViewById(R.id.badgeText);
			badgetv.setCustomText(badgeText);
			badgetv.setVisibility(View.VISIBLE);
		}

		return view;

	}

	/**
	 * Restyles an existing tab view inflated from tabs_bg.
	 */
	public void selectedTab(View view, boolean selected){

		LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.tabsLayout);
		RoundedImageView iv = (RoundedImageView) view.findViewById(R.id.tabsImage);
		TextViewCustomFont tv = (TextViewCustomFont) view.findViewById(R.id.tabsText);

		if(selected){

			iv.setColorFilter(null);
			iv.setColorFilter(new LightingColorFilter(0xFFFFFFFF, 0x39A3D7));

			ShapeDrawable background = new ShapeDrawable(new RectShape());
			background.getPaint().setColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(tabBarConfigs, tabBarConfigs, "stbc", "ffffff33")));
			background.getPaint().setPathEffect(new CornerPathEffect(GenericViewController.getIntegerRatio(5)));

			linearLayout.setBackgroundDrawable(background);

			tv.setTextColor(Color.WHITE);

		}

		else{

			iv.setColorFilter(null);
			// A zero multiplier removes the original colour and the add term sets every channel to
			// 0x99, so the icon becomes flat grey.
			iv.setColorFilter(new LightingColorFilter(0x000000, 0x999999));

			linearLayout.setBackgroundDrawable(null);

			tv.setTextColor(0xFFA3A3A3);

		}
	}

	/**
	 * Each size test accepts either orientation. For example, 480x800 gives 20, 480x320 gives 15
	 * and 240x320 gives 10. A screen below 240x320 both ways leaves the field unchanged from its
	 * previous value, 0 on the first call.
	 */
	public void scale() {

		imgTabWidth = GlobalSettings.mainWidth / 5;
		imgTabHeight = GenericViewController.getIntegerRatio(49);

		if (((GlobalSettings.mainWidth >= 480) && (GlobalSettings.mainHeight >= 800)) || ((GlobalSettings.mainWidth >= 800) && (GlobalSettings.mainHeight >= 480)))
			scrollFadingEdge = 20;

		else if (((GlobalSettings.mainWidth >= 320) && (GlobalSettings.mainHeight >= 480)) || ((GlobalSettings.mainWidth >= 480) && (GlobalSettings.mainHeight >= 320)))
			scrollFadingEdge = 15;

		else if (((GlobalSettings.mainWidth >= 240) && (GlobalSettings.mainHeight >= 320)) || ((GlobalSettings.mainWidth >= 320) && (GlobalSettings.mainHeight >= 240)))
			scrollFadingEdge = 10;
	}

	/**
	 * Phones show at most 5 tabs across and tablets at most 8, and extra tabs scroll. For example,
	 * 3 tabs on a 1000 px width get 333 each, and the last takes the 1 px left over, giving 334.
	 * With 7 phone tabs on 1080 px, each gets 216 and lastWidth goes negative, so all keep 216.
	 */
	public void fitTabs(){

		if(tabBarlinearLayout != null && tabBarlinearLayout.getChildCount() != 0){

			int width = !GlobalSettings.deviceIsTablet ? (tabBarlinearLayout.getChildCount() > 5 ? ( UtilitiesClass.getWidth() / 5 ) : (UtilitiesClass.getWidth() / tabBarlinearLayout.getChildCount())) : 
				(tabBarlinearLayout.getChildCount() > 8 ? ( UtilitiesClass.getWidth() / 8 ) : (UtilitiesClass.getWidth() / tabBarlinearLayout.getChildCount()));

			int lastWidth = UtilitiesClass.getWidth() - (tabBarlinearLayout.getChildCount() * width);
			if(lastWidth != 0) lastWidth += width;

			for(int i = 0; i < tabBarlinearLayout.getChildCount(); i++)
				if(i == tabBarlinearLayout.getChildCount() - 1 && lastWidth != 0 && lastWidth > width)
					tabBarlinearLayout.getChildAt(i).getLayoutParams().width = lastWidth;

				else
					tabBarlinearLayout.getChildAt(i).getLayoutParams().width = width;
		}

	}

	/**
	 * Builds one Intent per tab that reopens MainActivity with that tab's view type, params and
	 * optional data, and tags it on the child at the same index. A null activity clears the tags.
	 */
	public void setActivityForTabs(Activity parentActivity) {

		for (int i = 0; i < tabBarElements.size(); i++) {

			HashMap<String, Object> currentTab = tabBarElements.get(i);

			if (parentActivity != null) {

				String viewType; 
				// On tablets "padvt" overrides "vt" when it is present.
				if (GlobalSettings.deviceIsTablet && currentTab.get("padvt") != null) {

					viewType = UtilitiesClass.grabValue(currentTab, "padvt");

				}

				else {

					viewType = UtilitiesClass.grabValue(currentTab, "vt");

				}

				final String paramXml = UtilitiesClass.grabValue(currentTab, "px");

				Intent intent = new Intent(parentActivity, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				intent.putExtra("viewType", viewType);
				intent.putExtra("paramXml", paramXml);

				if (currentTab.get("data") != null)
					intent.putExtra("attachedRequestData", UtilitiesClass.grabValue(currentTab, "data"));

				tabBarlinearLayout.getChildAt(i).setTag(R.id.listItem, intent);

			} else
				tabBarlinearLayout.getChildAt(i).setTag(R.id.listItem, null);
		}
	}

	/**
	 * Re-reads each tab's "badgeText". A null value hides the badge with GONE, so it takes no
	 * space.
	 */
	public void updateBadgeText() {

		for (int i = 0; i < tabBarElements.size(); i++) {

			HashMap<String, Object> currentTab = tabBarElements.get(i);

			String badgetexts = GenericViewController.getVarValueString(currentTab, currentTab, "badgeText", null);

			if (badgetexts != null) {

				TextViewCustomFont badgetv = (TextViewCustomFont ) tabBarlinearLayout.getChildAt(i).findViewById(R.id.badgeText);
				badgetv.setCustomText(badgetexts);
				badgetv.setVisibility(View.VISIBLE);
			} else {

				TextViewCustomFont badgetv = (TextViewCustomFont ) tabBarlinearLayout.getChildAt(i).findViewById(R.id.badgeText);
				badgetv.setCustomText(null);
				badgetv.setVisibility(View.GONE);
			}
		}

	}

	public void setVisibility(int visibility) {

		tabBarhsv.setVisibility(visibility);
	}

	/**
	 * Only VISIBLE counts: INVISIBLE and GONE both return false.
	 */
	public boolean isVisible() {

		boolean visible = false;
		if (tabBarhsv.getVisibility() == View.VISIBLE)
			visible = true;

		return visible;
	}

}
