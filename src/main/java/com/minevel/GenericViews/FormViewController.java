/*
 * Builds a scrollable form from the configured element rows, storing each row's value under the
 * form's "gid" through UtilitiesClass. configureChild makes sure a list of more than one row
 * starts and ends with a "g" row, tags every row with a "groupedType" (single, first, middle or
 * last) and a "listPosition", clears or seeds stored values, and hands the result to
 * FormViewCustomAdapter. It can also add a header above the rows: an image, a text or a blank
 * spacer. After the list is laid out, it measures the list and reports the height to the parent
 * widget. The navigation actions go ahead only when shouldStartNavigation finds every required row
 * filled.
 */
package com.minevel.GenericViews;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.minevel.CoreServices.CoreGlobalSettings;
import com.minevel.CoreServices.DebugClass;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Views.ListViewWidget;
import com.minevel.ViewsCustomFont.TextViewCustomFont;
import com.makeramen.RoundedImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

//Generic ListView controller
public class FormViewController extends GenericViewController {
	private ListViewWidget formView = null;
	private FormViewCustomAdapter formViewCustomAdapter = null;
	private RelativeLayout headerContainer = null;
	/**
	 * Rows in the order the adapter shows them, rebuilt on each configureChild.
	 */
	private ArrayList<HashMap<String, Object>> elementsSections = null;
	/**
	 * Carries grouping state from one row to the next inside the configureChild loop; it goes back
	 * to -1 after a row that closes a group.
	 */
	private int groupedType = -1; //0 - first element,  1 - mid element or last element
	String gid;
	/**
	 * Checked and cleared in onResume, which then reloads the rows.
	 */
	boolean shouldInvalidate=false;

	public FormViewController(Context context) {
		super(context);
	}

	public FormViewController(MainActivity context) {
		super(context);
	}

	public FormViewController(MainActivity context,Intent intent) {
		super(context,intent);
	}

	/* (non-Javadoc)
	 * @see com.minevel.GenericViews.GenericViewController#initializeChild()
	 */
	@Override
	public View initializeChild() {
		formView = new ListViewWidget(parentActivity, widgetParent);
		// "lsd" falls back to "dvs", and "dvs" falls back to "no", so the list is disabled only
		// when one of them is "yes".
		String dv = getVarValueString(configs, configs, "dvs", "no");
		String lsd = getVarValueString(configs, configs, "lsd", dv);
		if (lsd.equals("yes"))
			formView.setEnabled(false);
		formView.setFocusable(true);
		formView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		return formView;
	}

	/* (non-Javadoc)
	 * @see com.minevel.GenericViews.GenericViewController#configureChild()
	 */
	@Override
	public void configureChild() {

		gid = getVarValueString(configs, configs, "gid", "");
		if (elements == null)
			elements = new ArrayList<HashMap<String,Object>>();

		// Only lists with two or more rows are padded; a lone row gets no "g" rows and is marked
		// "single" below.
		if (elements.size() > 0 && elements.size() != 1) {
			HashMap<String, Object> element = elements.get(0);
			HashMap<String, Object> element2 = elements.get(elements.size() - 1);

			if (!getVarValueString(element, element, "type", "empty").equals("g")) {
				element = new HashMap<String, Object>();
				element.put("type", "g");
				elements.add(0, element);
			}

			if (!getVarValueString(element2, element2, "type", "empty").equals("g")) {
				element = new HashMap<String, Object>();
				element.put("type", "g");
				elements.add(element);
			}
		}

		if (elements.size() == 1) {
			elements.get(0).put("groupedType", "single");
		}

		// Example: [g, A, B, C, g] gives A "first", B "middle" and C "last"; [g, A, g] gives A
		// "single". The "g" rows are added with no groupedType.
		elementsSections = new ArrayList<HashMap<String,Object>>();
		if (elements.size()>0) {
			HashMap<String, Object> element = elements.get(0);
			String key = getVarValueString(element, element, "key", "");
			String key2 = getVarValueString(element, element, "key2", "");

			// Row 0 is cleared if flagged, but it is not seeded with a default like later rows;
			// after padding it is a "g" row.
			resetValues(element, key, key2);   
			element.put("listPosition", 0);
			elementsSections.add(element);
		}

		for(int i = 1; i < elements.size(); i++) {

			HashMap<String, Object> element = elements.get(i);
			element.put("listPosition", i);

			// The first non-"g" row after a group break starts a new group.
			if (groupedType == -1)
				groupedType = 0;

			String key = getVarValueString(element, element, "key", "");
			String key2 = getVarValueString(element, element, "key2", "");

			// Clearing comes before seeding, so a row marked "res" gets its "dv" default back,
			// because the stored value is empty again.
			resetValues(element, key, key2);   


			// A default is written only when nothing is stored yet, so values the user entered
			// survive a reconfigure.
			if (element.get("dv") != null && UtilitiesClass.getDataFromGID(gid, key, "").equals(""))
				UtilitiesClass.putDataToGID(gid, key, element.get("dv").toString());

			// "dv2" is seeded only for rows that declare a "key2".
			if (!key2.equals("") && element.get("dv2") != null && UtilitiesClass.getDataFromGID(gid, key2, "").equals(""))
				UtilitiesClass.putDataToGID(gid, key2, element.get("dv2").toString());

			if (!getVarValueString(element, element, "type", "empty").equals("g")) {
				// The next row decides the role: a "g" after this row closes the group, any other
				// row continues it.
				if (i+1 < elements.size()) {

					HashMap<String, Object> element2 = elements.get(i+1);
					if (getVarValueString(element2, element2, "type", "empty").equals("g")) {

						// A "g" on both sides makes this row a group of one.
						if (i-1 >= 0) {
							HashMap<String, Object> element3 = elements.get(i-1);
							if (getVarValueString(element3, element3, "type", "empty").equals("g")) {
								element.put("groupedType", "single");
								elementsSections.add(element);
								groupedType = -1;
							} else {
								element.put("groupedType", "last");
								elementsSections.add(element);
								groupedType = -1;
							}
						}
					} else {
						if (groupedType == 0) {
							element.put("groupedType", "first");
							elementsSections.add(element);
							groupedType = 1;
						} else if (groupedType == 1) {
							element.put("groupedType", "middle");
							elementsSections.add(element);
						}
					}
				} else {
					if (getVarValueString(element, element, "type", "empty").equals("g")) {
						element.put("groupedType", "single");
						elementsSections.add(element);
						groupedType = -1;
					}
				}
			} else {
				elementsSections.add(element);
			}
		}

		formView.setDivider(null);
		formView.setDividerHeight(0);

		// Header kinds are tried in order: image ("thi"), then text ("tht"), then a blank spacer
		// with only a height ("thh"). Any earlier header is removed first, so reconfiguring never
		// stacks headers.
		if (configs.get("thi") != null) {
			if (headerContainer != null)
				formView.removeHeaderView(headerContainer);

			headerContainer = new RelativeLayout(parentActivity);
			headerContainer.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.MATCH_PARENT
					));

			if (configs.get("thh") != null) {
				// On phones the height is scaled by ratioForImages. For example, thh 100 with a
				// ratio of 1.5 gives 150 px. Tablets use the value as is.
				if (!GlobalSettings.deviceIsTablet) 
					headerContainer.getLayoutParams().height = (int) (getInteger(configs, "thh") * GlobalSettings.ratioForImages);
				else 
					headerContainer.getLayoutParams().height = getInteger(configs, "thh");
			}

			if (configs.get("thbc") != null) {
				headerContainer.setBackgroundColor(UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "thbc", "000000")));
			}

			RoundedImageView headImage = new RoundedImageView(parentActivity);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams) new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			headImage.setLayoutParams(lp);

			// ImageManager loads the header image for this view's avi and places it into headImage
			// inside headerContainer, using the "thicm" content mode ("aft" by default).
			ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
			imgreq.aviOfView = avi;
			imgreq.url = configs.get("thi").toString();
			imgreq.contentMode = getVarValueString(configs, configs, "thicm", "aft");
			imgreq.backgroundLayout = headerContainer;
			imgreq.imageView = headImage;
			ImageManager.getInstance().getImage(imgreq);

			headerContainer.addView(headImage);
			formView.addHeaderView(headerContainer);
		} else if (configs.get("tht") != null) {
			if (headerContainer != null)
				formView.removeHeaderView(headerContainer);

			headerContainer = new RelativeLayout(parentActivity);
			headerContainer.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.MATCH_PARENT
					));

			if (configs.get("thh") != null) {
				if (!GlobalSettings.deviceIsTablet) 
					headerContainer.getLayoutParams().height = (int) (getInteger(configs, "thh") * GlobalSettings.ratioForImages);
				else 
					headerContainer.getLayoutParams().height = getInteger(configs, "thh");
			}

			headerContainer.setBackgroundColor(UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "thbc", "transparent")));

			TextViewCustomFont header = new TextViewCustomFont(parentActivity);
			header.setMaxLines(getVarValueInteger(configs, configs, "thnl", 1));

			header.setCustomText(configs.get("tht").toString());
			if (configs.get("thc") != null) {
				header.setTextColor(UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "thc", "000000")));
			}
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// "tha" (default "c") picks the horizontal alignment rule for the text; "thva" sets
			// vertical gravity: "t" is top, "b" is bottom, and anything else is centered.
			lp.addRule(UtilitiesClass.getAlignmentList(getVarValueString(configs, configs, "tha", "c")));
			if (configs.get("thva") != null)
				headerContainer.setGravity(configs.get("thva").toString().equals("t")? Gravity.TOP : configs.get("thva").toString().equals("b")?Gravity.BOTTOM : Gravity.CENTER_VERTICAL);
			header.setLayoutParams(lp);
			headerContainer.addView(header);

			formView.addHeaderView(headerContainer);
		} else if (configs.get("thh") != null) {
			if (headerContainer != null)
				formView.removeHeaderView(headerContainer);

			headerContainer = new RelativeLayout(parentActivity);
			headerContainer.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.MATCH_PARENT
					));

			if (configs.get("thh") != null) {
				if (!GlobalSettings.deviceIsTablet) 
					headerContainer.getLayoutParams().height = (int) (getInteger(configs, "thh") * GlobalSettings.ratioForImages);
				else 
					headerContainer.getLayoutParams().height = getInteger(configs, "thh");
			}

			formView.addHeaderView(headerContainer);
		}

		// The adapter is created once. Later calls swap in the new sections and refresh, and the
		// cache colour hint keeps its first value.
		if (formViewCustomAdapter == null) {
			formViewCustomAdapter = new FormViewCustomAdapter(this, elementsSections, configs);
			formView.setCacheColorHint(UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "bc", "ffffff")));
			formView.setAdapter(formViewCustomAdapter);
		} else {
			formViewCustomAdapter.updateAdapter(elementsSections, configs);
			formViewCustomAdapter.notifyDataSetChanged();
		}

		DebugClass.Log("elementsSections: " + elementsSections);


		if (widgetParent != null) {
			// Posting defers the measure until the list has been attached and laid out.
			// widgetParent is checked again because it may have been cleared by then.
			formView.post(new Runnable() {
				@Override
				public void run() {
					if (widgetParent != null) {
						DisplayMetrics metrics = new DisplayMetrics();
						parentActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

						// The width is fixed to the screen width and the height may grow up to the
						// screen height. The measured pixels are converted with androidYToiPhone
						// using scaleVertically before being stored in height.
						int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY);
						int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST);
						formView.measure(widthMeasureSpec, heightMeasureSpec);
						height = UtilitiesClass.androidYToiPhone(formView.getMeasuredHeight(), scaleVertically);
						if (widgetParent != null) {
							// notify the parent so it picks up the updated height
							widgetParent.widgetSizeChanged(FormViewController.this);
						}
					}
				}
			}); 
		}
	}

	@Override
	public int contentHeight() {
		// Returns the height last stored by the posted measure in configureChild, so it is only
		// current after that runnable has run.
		return height;
	}

	@Override
	public void pv_(final ArrayList<String> args) {
		// Each of these wrappers runs its navigation action only when every required field has a
		// value; otherwise shouldStartNavigation has already shown an alert.
		if (shouldStartNavigation()) {
			p_(args);
		}
	}

	public void plv_(final ArrayList<String> args) {
		if (shouldStartNavigation()) {
			pl_(args);
		}
	}

	public void rv_(final ArrayList<String> args) {
		if (shouldStartNavigation()) {
			r_(args);
		}
	}

	public void rlv_(final ArrayList<String> args) {
		if (shouldStartNavigation()) {
			rl_(args);
		}
	}

	public void rav_(final ArrayList<String> args) {
		if (shouldStartNavigation()) {
			ra_(args);
		}
	}

	public void ralv_(final ArrayList<String> args) {
		if (shouldStartNavigation()) {
			ral_(args);
		}
	}

	public void mv_(final ArrayList<String> args) {
		if (shouldStartNavigation()) {
			m_(args);
		}
	}

	public void mlv_(final ArrayList<String> args) {
		if (shouldStartNavigation()) {
			ml_(args);
		}
	} 

	/**
	 * We determine whether or not we navigate out of
	 * the form. If not all required fields are filled--no navigation and should report alert
	 */
	@Override
	public boolean shouldStartNavigation() {
		// Rows are checked in list order, and only the first empty required row is reported. The
		// alert text is that row's "reqt", with a default message.
		for (int i = 0; i < elements.size(); i++) {
			HashMap<String, Object> element = elements.get(i);
			if (getVarValueString(element,element, "req", "no").equals("yes")) {
				// A required row with no "key" looks up an empty key.
				if (UtilitiesClass.getDataFromGID(gid, getVarValueString(element, element, "key", ""), "").equals("")) {
					ArrayList<String> alertArgs = new ArrayList<String>();
					alertArgs.add(getVarValueString(element, element, "reqt", "Please enter all required data!"));
					alert_(alertArgs);
					return false;
				}
			}
		}

		return true;
	}

	public void resetValues(HashMap<String, Object> element, String key, String key2) {
		// Stored data is cleared only for rows marked "res" = "yes" whose "saved" flag is missing
		// or "no".
		if (getVarValueString(element, element, "res", "no").equals("yes") && getVarValueString(element, element, "saved", "no").equals("no")) {

			UtilitiesClass.putDataToGID(gid, key, "");
			UtilitiesClass.putDataToGID(gid, key2, "");
			if (getVarValueString(element,element, "type", "empty").equals("m")) {
				// Location rows ("m") also keep a "_geoencoded" companion value, which is cleared
				// too.
				UtilitiesClass.putDataToGID(gid, key+"_geoencoded", "");
			}

			// Any file stored for the key under form-<gid> is deleted; image rows ("i") also drop
			// their .jpg and .jpg-original copies.
			new File(CoreGlobalSettings.getIntFilesDir() + "form-" + gid + "/" + key).delete();
			if (getVarValueString(element,element, "type", "empty").equals("i")) {
				new File(CoreGlobalSettings.getIntFilesDir() + "form-" + gid + "/" + key+".jpg").delete();
				new File(CoreGlobalSettings.getIntFilesDir() + "form-" + gid + "/" + key+".jpg-original").delete();
			}


		}
	}
	public void unsel_(ArrayList<String> args) {

		// Hides the soft keyboard bound to the form's window; does nothing before the child view
		// exists.
		if (childView!=null){
			InputMethodManager mgr = (InputMethodManager) childView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(childView.getWindowToken(), 0);
		}
	}


	@Override
	public void onResume() {
		super.onResume();
		// Back from the location map of an "m" row: the rows show the place picked there.
		if (shouldInvalidate) {
			shouldInvalidate = false;
			reload(null);
		}
	}

	public void reload(ArrayList<String> args) {
		if(formViewCustomAdapter!=null){
			// Makes the list redraw its rows from the current sections; does nothing before
			// configureChild has created the adapter.
			formViewCustomAdapter.notifyDataSetChanged();
		}
	}
}
