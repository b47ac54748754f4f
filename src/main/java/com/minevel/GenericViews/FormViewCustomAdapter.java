/*
 * Builds one form row per item map, and a text field, picker, switch, slider or other widget is
 * chosen by the item's "type" value, while an item with no "type" becomes a plain button. Field
 * values are read from and written to a per-form store through UtilitiesClass.getDataFromGID and
 * putDataToGID, using formView.gid and the item's "key" (and "key2" for second-level pickers).
 * getView resets each recycled row, tags it with its item map and a content description, and a
 * single touch listener per inflated row later reads those tags to open the matching dialog,
 * screen or action. A tap on an image row fills imagePickerSettings, action and filters and makes
 * this adapter the global image-picker adapter. performActionImagePicker and getFiltersImagePicker
 * then read that state, so they only have something to work with after such a tap.
 */
package com.minevel.GenericViews;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.android.backport.seekbarwidget.SeekBarBackport;
import com.android.backport.switchwidget.Switch;
import com.minevel.CoreServices.CoreGlobalSettings;
import com.minevel.Dolphin.R;
import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.Action;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Views.DatePickerDialog;
import com.minevel.Views.ImagePickerDialog;
import com.minevel.Views.PickerDialog;
import com.minevel.ViewsCustomFont.ButtonCustomFont;
import com.minevel.ViewsCustomFont.EditTextCustomFont;
import com.minevel.ViewsCustomFont.TextViewCustomFont;
import com.makeramen.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class FormViewCustomAdapter extends BaseAdapter {
	/**
	 * Taken from formView.parentActivity in the constructor; every widget created in getView and
	 * both startActivityForResult calls use it.
	 */
	private Activity activity = null;
	private LayoutInflater inflater = null;
	/**
	 * Action built from the last tapped image row; performActionImagePicker runs it once and then
	 * sets it back to null.
	 */
	private Action action = null;
	/**
	 * Upper-cased filter names from the tapped image row's "filters" value, or null when that
	 * value is absent; getFiltersImagePicker hands out this array.
	 */
	private String[] filters = null;
	/**
	 * One map per row; getCount and getItem read it directly, and getView also writes into these
	 * maps ("gid", "saved").
	 */
	private ArrayList<HashMap<String, Object>> itemList = null;
	/**
	 * Form-wide settings used as the second lookup map for styles, as the source of the separator
	 * color, and merged into the map screen's configs.
	 */
	private HashMap<String, Object> configs = null;
	/**
	 * Layout params of the description container as inflated from the layout file, captured once
	 * and re-applied on every bind so each row starts from the same params.
	 */
	private RelativeLayout.LayoutParams descriptionLayoutDefaultParams = null;
	/**
	 * Scratch params reused for each child view created in getView; it is set back to null after
	 * each use, so nothing carries over between rows.
	 */
	private RelativeLayout.LayoutParams relativeLayoutParams = null;
	
	/**
	 * The tapped image row's item map with "gid" added; public so that code outside this adapter
	 * can read which image field is being picked.
	 */
	public HashMap<String, Object> imagePickerSettings = null;
	
	public FormViewController formView = null;
	
	/**
	 * Needs form.parentActivity to be set before construction, because the inflater is fetched
	 * from that activity right away.
	 */
	public FormViewCustomAdapter(FormViewController form, ArrayList<HashMap<String, Object>> itemList,
                                 HashMap<String, Object> configs) {
		this.formView = form;
		this.itemList = itemList;
		this.configs = configs;
		this.activity = formView.parentActivity;
		this.inflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	/**
	 * Only swaps the references; the list redraws with the new data only after
	 * notifyDataSetChanged is called on this adapter.
	 */
	public void updateAdapter(ArrayList<HashMap<String, Object>> itemList, HashMap<String, Object> configs)
	{
		this.itemList = itemList;
		this.configs = configs;
	}
	/**
	 * Tells the list not to assume that every row is enabled; isEnabled is not overridden, so
	 * BaseAdapter's default applies per position.
	 */
	public boolean areAllItemsEnabled() {return false;}
	public int getCount() { return this.itemList.size(); }
	public Object getItem(int position) { return this.itemList.get(position); }
	/**
	 * Every row reports id 0, so ids cannot tell rows apart.
	 */
	public long getItemId(int position) { return 0; }
	/**
	 * Caches the child views of one inflated formitem row; it is stored as the row's plain tag so
	 * a recycled row skips the findViewById lookups.
	 */
	public static class ViewHolder
	{
		RelativeLayout mainLayout = null;
		RoundedImageView mainBackgroundImage = null;
		RelativeLayout nameLayout = null;
		RelativeLayout descriptionLayout = null;
		RelativeLayout accessoryLayout = null;
		RoundedImageView imgViewAccessory = null;		
		GradientDrawable background = null;
	}
	/**
	 * Inflates or reuses a row, clears anything left over from a previous item, sizes the row, and
	 * then adds the widgets for the item's type. Values shown come from the form store, and
	 * editable widgets write back into it and set "saved" to "yes" on the item map.
	 */
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
		// A row is inflated only when the list has no view to recycle, and the touch listener is
		// attached only here. Because the listener reads the content description and tags at tap
		// time, it keeps working after the row is rebound to another item.
		if (convertView == null)
		{
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.formitem, parent, false);
			
			holder.mainLayout = (RelativeLayout)convertView.findViewById(R.id.mainRelativeLayout);
			holder.mainBackgroundImage = (RoundedImageView)convertView.findViewById(R.id.mainBackgroundImage);
			holder.nameLayout = (RelativeLayout)convertView.findViewById(R.id.nameRelativeLayout);
			holder.descriptionLayout =(RelativeLayout)convertView.findViewById(R.id.descriptionRelativeLayout);
			// Captured from the first inflated row only; later rows share these same params when
			// they are restored below.
			if (descriptionLayoutDefaultParams == null)
				descriptionLayoutDefaultParams = (RelativeLayout.LayoutParams)holder.descriptionLayout.getLayoutParams();
			holder.accessoryLayout = (RelativeLayout)convertView.findViewById(R.id.accessoryRelativeLayout);
			holder.imgViewAccessory = (RoundedImageView)convertView.findViewById(R.id.imgViewAccessory);
			holder.background = new GradientDrawable();
			convertView.setTag(holder);
			// The row's content description selects which picker or action a tap opens
			convertView.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("DefaultLocale")
                public boolean onTouch(View v, MotionEvent event) {
                    // Only ACTION_UP acts; down and move events fall through and still reach the
                    // final return true, so the row consumes the whole gesture.
                    switch( event.getAction() )
                    {
                        case MotionEvent.ACTION_UP:
                            if (v.getContentDescription() != null)
                            {
                                // Picker row: passes the item map, the first-level index from
                                // dvpos and the second-level index from dv2pos, or -1 when dv2pos
                                // was never set. A false last flag selects the single-level
                                // picker; an exception while building or showing the dialog is
                                // caught, and then the tap has no effect.
                                if (v.getContentDescription().equals("p")) {
                                    try {
                                        PickerDialog.getInstance(FormViewCustomAdapter.this,
                                                (HashMap<String, Object>) v.getTag(R.id.listItem), (Integer) v.getTag(R.id.dvpos), v.getTag(R.id.dv2pos) != null ? (Integer) v.getTag(R.id.dv2pos) : -1, false)
                                                .show(CoreGlobalSettings.getFragmentManager(), "pickerdialog");
                                    } catch (Exception ignored) {

                                    }
                                } else if (v.getContentDescription().equals("mv")) {
                                    // Same call as the plain picker, but true as the last flag,
                                    // for the picker whose second list depends on the first
                                    // choice; getView set dv2pos for this row before any tap can
                                    // happen.
                                    try {
                                        PickerDialog.getInstance(FormViewCustomAdapter.this, (HashMap<String, Object>) v.getTag(R.id.listItem),
                                                (Integer) v.getTag(R.id.dvpos), v.getTag(R.id.dv2pos) != null ? (Integer) v.getTag(R.id.dv2pos) : -1, true)
                                                .show(CoreGlobalSettings.getFragmentManager(), "pickerdialog");
                                    } catch (Exception ignored) {

                                    }
                                }
                                else if (v.getContentDescription().equals("dp")) {
                                    // The date dialog gets the item map with the form's gid
                                    // written into it, so the dialog receives the form id along
                                    // with the field settings.
                                    HashMap<String, Object> listItem = ((HashMap<String, Object>) v.getTag(R.id.listItem));
                                    listItem.put("gid", formView.gid);
                                    DatePickerDialog.getInstance(FormViewCustomAdapter.this, listItem).show(CoreGlobalSettings.getFragmentManager(), "datepickerdialog");
                                }
                                else if (v.getContentDescription().equals("b")) {
                                    // The soft keyboard is hidden before the action runs, so an
                                    // open keyboard from a text field does not stay over whatever
                                    // the action shows next.
                                    InputMethodManager mgr = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
                                    ActionManager.getInstance().performAction(ActionManager.actionFromDictionary((HashMap<String, Object>) v.getTag(R.id.listItem)), FormViewCustomAdapter.this.formView);
                                }
                                else if (v.getContentDescription().equals("i")) {
                                    // Registers this adapter globally and keeps the tapped item,
                                    // the action built from it and the filters in fields, so
                                    // performActionImagePicker and getFiltersImagePicker can use
                                    // them once an image has been chosen.
                                    GlobalSettings.imagePickerAdapter = FormViewCustomAdapter.this;
                                    imagePickerSettings = ((HashMap<String, Object>) v.getTag(R.id.listItem));
                                    imagePickerSettings.put("gid", formView.gid);
                                    action = ActionManager.actionFromDictionary(imagePickerSettings);
                                    String filtersString = GenericViewController.getVarValueString(imagePickerSettings, imagePickerSettings, "filters", null);
                                    if (filtersString != null) {
                                        // For example "jpg::png" gives ["JPG", "PNG"] and "jpg"
                                        // gives ["JPG"]; the -1 limit keeps trailing empty parts,
                                        // so "jpg::" gives ["JPG", ""].
                                        filters = (filtersString.contains("::") ? filtersString.split("::", -1) : new String[]{filtersString});
                                        for (int i = 0; i < filters.length; i++)
                                            filters[i] = filters[i].toUpperCase();
                                    } else
                                        filters = null;
                                    // "src" picks the source: absent shows the in-app chooser
                                    // dialog, "p" opens the gallery with request code 11, and "c"
                                    // opens the camera with request code 21. Any other value opens
                                    // nothing, although action and filters have already been
                                    // stored.
                                    String type = GenericViewController.getVarValueString(imagePickerSettings, imagePickerSettings, "src", null);
                                    if (type == null) {
                                        try{ImagePickerDialog.getInstance(activity).show(CoreGlobalSettings.getFragmentManager(), "imagepickerdialog");}catch (Exception ignored) {}
                                    } else if (type.equals("p")) {
                                        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                                        photoPickerIntent.setType("image/*");
                                        photoPickerIntent.putExtra("return-data", true);
                                        // The result comes back to the activity's onActivityResult
                                        // with this request code, not to this adapter.
                                        activity.startActivityForResult(photoPickerIntent,
                                                11);
                                    } else if (type.equals("c")) {
                                        Intent cameraIntent = new Intent(
                                                android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                                        cameraIntent.putExtra("return-data", true);
                                        activity.startActivityForResult(cameraIntent, 21);
                                    }
                                }
                                else if (v.getContentDescription().equals("m")) {
                                    // "title" is put first and configs merged after, so a "title"
                                    // in configs replaces the default "Choose location" heading.
                                    HashMap<String, Object> viewConfigs = new HashMap<String, Object>();
                                    viewConfigs.put("title", GenericViewController.localizedString("Choose location"));
                                    viewConfigs.putAll(configs);
                                    ArrayList<HashMap<String, Object>> viewButtons = new ArrayList<HashMap<String, Object>>();
                                    // The left button pops the map screen and is labelled with the
                                    // form title, or "Back" when configs has none; the right
                                    // button runs a location search.
                                    HashMap<String, Object> btn = new HashMap<String, Object>();
                                    btn.put("a", "pop");
                                    btn.put("p", "ln");
                                    btn.put("t", GenericViewController.getVarValueString(configs, configs, "title",
                                            GenericViewController.localizedString("Back")));
                                    btn.put("br", "yes");
                                    viewButtons.add(btn);
                                    btn = new HashMap<String, Object>();
                                    btn.put("a", "locsearch");
                                    btn.put("p", "rn");
                                    btn.put("t", GenericViewController.localizedString("Search"));
                                    btn.put("br", "yes");
                                    viewButtons.add(btn);
                                    // shouldInvalidate is set before the push, so the form view is
                                    // marked for a refresh when the map screen comes back with a
                                    // location.
                                    formView.shouldInvalidate = true;
                                    MapViewController mapViewController = new MapViewController(formView.parentActivity,
                                            formView.gid, (HashMap<String, Object>) v.getTag(R.id.listItem));
                                    mapViewController.configs = viewConfigs;
                                    mapViewController.buttons = viewButtons;
                                    mapViewController.lastAnimation = "0";
                                    formView.parentActivity.push(mapViewController);
                                }
                            }
                            break;
                    }
                    return true;
                }
            });
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A recycled row still carries the previous item's description, tags, children, padding
		// and background. Without this reset, for example, a text-field row reusing a picker row's
		// view would open the picker when tapped.
		convertView.setContentDescription(null);
		convertView.setTag(R.id.listItem, null);
		convertView.setTag(R.id.dvpos, null);
		convertView.setTag(R.id.dv2pos, null);
		holder.nameLayout.removeAllViews();
		holder.descriptionLayout.removeAllViews();
		holder.nameLayout.setVisibility(View.VISIBLE);
		holder.imgViewAccessory.setVisibility(View.GONE);
		holder.mainLayout.setBackgroundDrawable(null);
		holder.nameLayout.setPadding(0, 0, 0, 0);
		holder.descriptionLayout.setPadding(0, 0, 0, 0);
		holder.descriptionLayout.setLayoutParams(descriptionLayoutDefaultParams);
		
		// The item map is tagged on every bind, so the touch listener always sees the item that is
		// currently shown.
		HashMap<String, Object> listItem = itemList.get(position);
		convertView.setTag(R.id.listItem, listItem);
		
        // Row height "ch": an explicit value is scaled by iPhoneYToAndroid with
        // formView.scaleVertically, and a missing value (returned as -1) becomes WRAP_CONTENT.
        int ch;
		if (GenericViewController.getVarValueInteger(listItem, configs, "ch", -1) != -1)
			ch = UtilitiesClass.iPhoneYToAndroid(GenericViewController.getVarValueInteger(listItem, configs, "ch", -1), formView.scaleVertically);
		else
			ch = RelativeLayout.LayoutParams.WRAP_CONTENT;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ch);
		// Only "single" rows get one ratio unit of space above and below; "first", "middle",
		// "last" and rows without groupedType sit flush against their neighbours.
		if (GenericViewController.getVarValueString(listItem, listItem, "groupedType", "empty").equals("single"))
		{
			params.topMargin = GenericViewController.getIntegerRatio(1);
			params.bottomMargin = GenericViewController.getIntegerRatio(1);	
		}
		else
		{
			params.topMargin = 0;
			params.bottomMargin = 0;
		}
		
		holder.mainLayout.setLayoutParams(params);
		// For a wrap-content row, "minch" (44 when missing) sets the minimum height and also
		// replaces ch. Code below that needs a real pixel size, such as the image thumbnail and
		// the text area height, then gets a positive number instead of WRAP_CONTENT.
		if (ch == ViewGroup.LayoutParams.WRAP_CONTENT)
		{
			holder.mainLayout.setMinimumHeight(UtilitiesClass.iPhoneYToAndroid(GenericViewController.getVarValueInteger(configs, configs, "minch", 44), formView.scaleVertically));
			ch = UtilitiesClass.iPhoneYToAndroid(GenericViewController.getVarValueInteger(configs, configs, "minch", 44), formView.scaleVertically);
		}
		((ViewGroup)holder.mainLayout.getParent()).setPadding(0, 0, 0, 0);
		// Detaching the old drawable's callback before dropping it keeps it from holding a
		// reference to this recycled image view.
		if (holder.mainBackgroundImage.getBackground() != null)
		{
			holder.mainBackgroundImage.getBackground().setCallback(null);
			holder.mainBackgroundImage.setBackgroundDrawable(null);
		}
		holder.mainBackgroundImage.setImageBitmap(null);
		holder.mainBackgroundImage.setVisibility(View.GONE);
		
		// A TableLayout at index 0 of the main layout is removed before binding, so the row starts
		// without it.
		if (holder.mainLayout.getChildAt(0) instanceof TableLayout)
			holder.mainLayout.removeViewAt(0);
		
		// Rows with a "type" go through the type branches; rows without one become a plain
		// full-width button further down.
		if (listItem.get("type") != null)
		{
			if (GenericViewController.getVarValueString(listItem, listItem, "type", "empty").equals("g"))
			{
				// A header map holding only its "type" entry is a bare spacer: it gets a fixed
				// minimum height from 10 ratio units and no text.
				if (listItem.size() == 1)
				{
					holder.mainLayout.setMinimumHeight(UtilitiesClass.iPhoneYToAndroid(GenericViewController.getIntegerRatio(10), formView.scaleVertically));
				}
				else
				{
					if (listItem.get("sh") != null)
						holder.mainLayout.setMinimumHeight(UtilitiesClass.iPhoneYToAndroid(GenericViewController.getVarValueInteger(listItem, configs, "sh", 10), formView.scaleVertically));
					else
						holder.mainLayout.setMinimumHeight(0);
				
					
					if (listItem.get("title") != null)
					{
						// The title gets the id R.id.text so the footer text below can be placed
						// under it with a BELOW rule.
						TextViewCustomFont title = new TextViewCustomFont(activity);
						title.setId(R.id.text);
						title.setCustomText(GenericViewController.getVarValueLocalizedString(listItem, listItem, "title", ""));
						title.setGravity(Gravity.CENTER_VERTICAL | UtilitiesClass.getTextAlignment(GenericViewController.getVarValueString(listItem, configs, "sa", "l")));
						title.setTypeface(GenericViewController.getVarValueString(listItem, configs, "sf", "default"));
						title.setTextSize(TypedValue.COMPLEX_UNIT_PX, UtilitiesClass.getFontSize(formView, GenericViewController.getVarValueInteger(listItem, configs, "ss", 16)));
						title.setTextColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(listItem, configs, "sc", "000000")));
						title.setPadding(GenericViewController.getVarValueIntegerRatio(listItem, configs, "slp", 0), 0,
								GenericViewController.getVarValueIntegerRatio(listItem, configs, "slp", 0), 0);
						RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						title.setLayoutParams(params1);
						holder.nameLayout.addView(title);
					}
					if (listItem.get("ft") != null)
					{
						TextViewCustomFont ft = new TextViewCustomFont(activity);
						
						ft.setCustomText(GenericViewController.getVarValueLocalizedString(listItem, listItem, "ft", ""));
						ft.setGravity(Gravity.BOTTOM | UtilitiesClass.getTextAlignment(GenericViewController.getVarValueString(listItem, configs, "sfal", "r")));
						ft.setTypeface(GenericViewController.getVarValueString(listItem, configs, "sff", "default"));
						ft.setTextSize(TypedValue.COMPLEX_UNIT_PX, UtilitiesClass.getFontSize(formView, GenericViewController.getVarValueInteger(listItem, configs, "sfs", 14)));
						ft.setTextColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(listItem, configs, "sfc", "000000")));
						ft.setPadding(GenericViewController.getVarValueIntegerRatio(listItem, configs, "sflp", 0), 0,
								GenericViewController.getVarValueIntegerRatio(listItem, configs, "sflp", 0), 0);
						RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						// With a title, the footer goes below it with 5 ratio units of margin;
						// without one, the footer sits at the top of the name layout.
						if (listItem.get("title") != null)
						{
							params1.addRule(RelativeLayout.BELOW, R.id.text);
							params1.setMargins(0, GenericViewController.getIntegerRatio(5), 0, GenericViewController.getIntegerRatio(5));
						}
						ft.setLayoutParams(params1);
						holder.nameLayout.addView(ft);
					}
					
				}
			}
			else
			{
				((ViewGroup)holder.mainLayout.getParent()).setPadding(GenericViewController.getIntegerRatio(5), 0, GenericViewController.getIntegerRatio(5), 0);
				
				// A "ci" value draws the cell from an image; otherwise a rounded colored
				// background is built below.
				if (!GenericViewController.getVarValueString(listItem, configs, "ci", "empty").equals("empty"))
				{
					if (holder.mainLayout.getChildAt(0) instanceof TableLayout)
						holder.mainLayout.removeViewAt(0);
					
					holder.mainBackgroundImage.setVisibility(View.VISIBLE);
					ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
					imgreq.aviOfView = formView.avi;
					imgreq.url = GenericViewController.getVarValueString(listItem, configs, "ci", "empty");
					imgreq.activity = false;
					imgreq.fadein = false;
					imgreq.backgroundLayout = holder.mainLayout;
					imgreq.imageView =holder.mainBackgroundImage;
					// Cap widths are used only when both "cilcw" and "citcw" are non-zero; for
					// example 12 and 0 falls back to the "cicm" content mode ("stf" when missing).
					if (GenericViewController.getVarValueInteger(listItem, configs, "cilcw", 0) != 0 && 
							GenericViewController.getVarValueInteger(listItem, configs, "citcw", 0) != 0)
					{
						imgreq.leftCap = GenericViewController.getVarValueInteger(listItem, configs, "cilcw", 0);
						imgreq.topCap = GenericViewController.getVarValueInteger(listItem, configs, "citcw", 0);
					}
					else
						imgreq.contentMode = GenericViewController.getVarValueString(listItem, configs, "cicm", "stf");
					ImageManager.getInstance().getImage(imgreq);
				}
				else
				{
					// The corner shape comes from "groupedType", so a non-header row without "ci"
					// must carry that key, since toString is called on its value directly. The 1
					// px stroke uses the separator color from configs.
					GradientDrawable background = new GradientDrawable();
					background.setColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(listItem, configs, "cc", "ffffff")));
					background.setCornerRadii(getGroupedCornerType(listItem.get("groupedType").toString()));
					background.setStroke(1, getCellSeparatorColor());
					holder.mainLayout.setBackgroundDrawable(background);
				}
			
				// Final so the listeners created below can use them; "key" names the field's slot
				// in the form store and "key2" the second-level slot of a picker.
				final String key = GenericViewController.getVarValueString(listItem, listItem, "key", "");
				final String key2 = GenericViewController.getVarValueString(listItem, listItem, "key2", "");
				// Single-line text field: the title sits on the left and is hidden when empty, and
				// the editable text starts from the stored value for "key".
				if (GenericViewController.getVarValueString(listItem, listItem, "type", "empty").equals("tf"))
				{
					String titleText = GenericViewController.getVarValueLocalizedString(listItem, listItem, "title", "");
					if (titleText.equals(""))
						holder.nameLayout.setVisibility(View.GONE);
					TextViewCustomFont title = new TextViewCustomFont(activity);
					title.setCustomText(titleText);
					title.setBackgroundColor(android.graphics.Color.TRANSPARENT);
					title.setEllipsize(TextUtils.TruncateAt.END); 
					title.setSingleLine(true);
					title.setMaxLines(1);
					title.setTypeface(GenericViewController.getVarValueString(listItem, configs, "nf", "defaultBold"));
					title.setTextSize(TypedValue.COMPLEX_UNIT_PX, UtilitiesClass.getFontSize(formView, GenericViewController.getVarValueInteger(listItem, configs, "ns", 16)));
					title.setTextColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(listItem, configs, "nc", "000000")));
					
					relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
					title.setLayoutParams(relativeLayoutParams);
					relativeLayoutParams = null;
					holder.nameLayout.addView(title);
					
					EditTextCustomFont description = new EditTextCustomFont(activity);
					description.setHint(GenericViewController.getVarValueLocalizedString(listItem, configs, "plh", ""));
					description.setCustomText(GenericViewController.localizedString(UtilitiesClass.getDataFromGID(formView.gid, key, "")));
					description.setBackgroundColor(android.graphics.Color.TRANSPARENT);
					description.setHintTextColor(Color.LTGRAY);
					description.setEllipsize(TextUtils.TruncateAt.END); 
					description.setSingleLine(true);
					description.setMaxLines(1);
					description.setTypeface(GenericViewController.getVarValueString(listItem, configs, "df", "default"));
					description.setTextSize(TypedValue.COMPLEX_UNIT_PX, UtilitiesClass.getFontSize(formView, GenericViewController.getVarValueInteger(listItem, configs, "ds", 15)));
					description.setTextColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(listItem, configs, "dc", "000000")));
					description.setGravity(UtilitiesClass.getTextAlignment(GenericViewController.getVarValueString(listItem, configs, "al", "r")));
					// "kt" selects the keyboard: "alph" or "nap" give plain text, "ea" email, "u"
					// URI, "decp" decimal numbers, and "nbp" or any other value give whole
					// numbers.
					String kt = GenericViewController.getVarValueString(listItem, listItem, "kt", "alph");
					if (kt.equals("alph") || kt.equals("nap"))
						description.setInputType(InputType.TYPE_CLASS_TEXT);
					else if (kt.equals("ea"))
						description.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					else if (kt.equals("u"))
						description.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
					else if (kt.equals("nbp"))
						description.setInputType(InputType.TYPE_CLASS_NUMBER);
					else if (kt.equals("decp"))
						description.setInputType(InputType.TYPE_CLASS_NUMBER |
								InputType.TYPE_NUMBER_FLAG_DECIMAL);
					else
						description.setInputType(InputType.TYPE_CLASS_NUMBER);
					// "sec" set to "yes" masks the typed characters; this is independent of the
					// keyboard chosen above.
					if (GenericViewController.getVarValueString(listItem, listItem, "sec", "no").equals("yes"))
			             description.setTransformationMethod(new PasswordTransformationMethod());
					// Capitalization flags are OR-ed onto the input type chosen above: "s"
					// sentences, "w" words, "ac" all characters; other values leave it unchanged.
					String at = GenericViewController.getVarValueString(listItem, listItem, "at", "no");
					if (!at.equals("no"))
					{
						if (at.equals("s"))
							description.setInputType(description.getInputType() | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
						else if (at.equals("w"))
							description.setInputType(description.getInputType() | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
						else if (at.equals("ac"))
							description.setInputType(description.getInputType() | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
					}
					// "no" turns off suggestions and adds the filter variation; "yes" turns on
					// auto-correct; "default" or any other value adds nothing.
					String act = GenericViewController.getVarValueString(listItem, listItem, "act", "default");
					if (!act.equals("default"))
					{
						if (act.equals("no"))
							description.setInputType(description.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
			                        InputType.TYPE_TEXT_VARIATION_FILTER);
						else if (act.equals("yes"))
							description.setInputType(description.getInputType() | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
					}
					// "kdbt" selects the keyboard's action key: "0" and "6" Done, "1" Go, "3"
					// (also the default) Next, "4" Search, "5" Send; any other value, such as "2",
					// leaves the IME options untouched.
					String kdbt = GenericViewController.getVarValueString(listItem, listItem, "kdbt", "3");
					if (kdbt.equals("0") || kdbt.equals("6"))
						description.setImeOptions(EditorInfo.IME_ACTION_DONE);
					else if (kdbt.equals("1"))
						description.setImeOptions(EditorInfo.IME_ACTION_GO);
					else if (kdbt.equals("3"))
						description.setImeOptions(EditorInfo.IME_ACTION_NEXT);
					else if (kdbt.equals("4"))
						description.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
					else if (kdbt.equals("5"))
						description.setImeOptions(EditorInfo.IME_ACTION_SEND);

					// The watcher is added after the initial text is set, so loading the stored
					// value neither writes it back nor marks the item as saved.
					description.addTextChangedListener(new TextWatcher() {
		            	
						// Every edit writes the whole current text into the form store under
						// "key", so the store always holds what is on screen.
						public void onTextChanged(CharSequence s, int start, int before, int count) {
							UtilitiesClass.putDataToGID(formView.gid, key, String.valueOf(s));
		            	}
		            	
		            	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		            	public void afterTextChanged(Editable s) {
		            		// Setting "saved" stops the delayed auto-focus below from running
		            		// again on later binds of this item.
		            		listItem.put("saved", "yes");
		            	}
						
		            }); 
					description.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					    	// Returning false for Next lets the system move focus to the next
					    	// field; any other action key hides the keyboard and runs the item's
					    	// "a" action when there is one.
					    	if(actionId == EditorInfo.IME_ACTION_NEXT) {
								return false;
					    	}
							InputMethodManager mgr = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
							mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
							if (listItem.containsKey("a"))
                                ActionManager.getInstance().performAction(ActionManager.actionFromDictionary(listItem), formView);
							return true;
					    }
					});
					// A tap on the field runs the item's alternative action built with the "s"
					// prefix.
					description.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							ActionManager.getInstance().performAction(ActionManager.alternativeActionFromDictionaryWithPrefix(listItem, "s"), formView);
						}
					});
					// Auto-focus runs only while "sel" is "yes" and the user has not edited yet.
					// After 500 ms a synthetic down and up pair at (0, 0) is sent to the field so
					// it reacts as if touched, and both events are recycled after dispatch.
					if (GenericViewController.getVarValueString(listItem, listItem, "sel", "no").equals("yes") && GenericViewController.getVarValueString(listItem, listItem, "saved", "no").equals("no"))
					{
						final Handler handler = new Handler(); 
						handler.postDelayed(new Runnable() { 
						     public void run() { 
						    	 MotionEvent downEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0);
						    	 MotionEvent upEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0);
						    	 description.dispatchTouchEvent(downEvent);
						    	 description.dispatchTouchEvent(upEvent);
						    	 downEvent.recycle();
						    	 upEvent.recycle();
						     } 
						}, 500);
					}
					relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
					description.setLayoutParams(relativeLayoutParams);
					relativeLayoutParams = null;

					// Left and right padding default to 10 ratio units and top padding to 0;
					// bottom padding is always 0.
					description.setPadding(GenericViewController.getVarValueIntegerRatio(listItem, configs, "lpad", 10),
							GenericViewController.getVarValueIntegerRatio(listItem, configs, "tpad", 0),
							GenericViewController.getVarValueIntegerRatio(listItem, configs, "rpad", 10), 0);
					holder.descriptionLayout.addView(description);
				}
				else if (GenericViewController.getVarValueString(listItem, listItem, "type", "empty").equals("ta"))
				{
					String titleString = GenericViewController.getVarValueLocalizedString(listItem, listItem, "title", "");
					TextViewCustomFont title = new TextViewCustomFont(activity);
					title.setCustomText(titleString);
					title.setEllipsize(TextUtils.TruncateAt.END); 
					title.setTypeface(GenericViewController.getVarValueString(listItem, configs, "nf", "defaultBold"));
					title.setTextSize(TypedValue.COMPLEX_UNIT_PX, UtilitiesClass.getFontSize(formView, GenericViewController.getVarValueInteger(listItem, configs, "ns", 16)));
					title.setTextColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(listItem, configs, "nc", "000000")));
					
					relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					title.setLayoutParams(relativeLayoutParams);
					relativeLayoutParams = null;
					title.setPadding(GenericViewController.getIntegerRatio(10), GenericViewController.getIntegerRatio(10), 0, 0);
					holder.nameLayout.addView(title);
					
					EditTextCustomFont description = new EditTextCustomFont(activity);
					description.setHint(GenericViewController.getVarValueLocalizedString(listItem, configs, "plh", ""));
					description.setSingleLine(false);
					description.setHorizontalScrollBarEnabled(false);
					description.setCustomText(GenericViewController.localizedString(UtilitiesClass.getDataFromGID(formView.gid, key, "")));
					description.setBackgroundColor(android.graphics.Color.TRANSPARENT);
					description.setHintTextColor(Color.LTGRAY);
					
					description.setTypeface(GenericViewController.getVarValueString(listItem, configs, "df", "default"));
					description.setTextSize(TypedValue.COMPLEX_UNIT_PX, UtilitiesClass.getFontSize(formView, GenericViewController.getVarValueInteger(listItem, configs, "ds", 15)));
					description.setTextColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(listItem, configs, "dc", "000000")));
					description.setGravity(UtilitiesClass.getTextAlignment(GenericViewController.getVarValueString(listItem, configs, "al", "r")));
					String kt = GenericViewController.getVarValueString(listItem, listItem, "kt", "alph");
					if (kt.equals("alph") || kt.equals("nap"))
						description.setInputType(InputType.TYPE_CLASS_TEXT);
					else if (kt.equals("ea"))
						description.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					else if (kt.equals("u"))
						description.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
					else if (kt.equals("nbp"))
						description.setInputType(InputType.TYPE_CLASS_NUMBER);
					else if (kt.equals("decp"))
						description.setInputType(InputType.TYPE_CLASS_NUMBER |
								InputType.TYPE_NUMBER_FLAG_DECIMAL);
					else
						description.setInputType(InputType.TYPE_CLASS_NUMBER);
					if (GenericViewController.getVarValueString(listItem, listItem, "sec", "no").equals("yes"))
			             description.setTransformationMethod(new PasswordTransformationMethod());
					String at = GenericViewController.getVarValueString(listItem, listItem, "at", "no");
					if (!at.equals("no"))
					{
						if (at.equals("s"))
							description.setInputType(description.getInputType() | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
						else if (at.equals("w"))
							description.setInputType(description.getInputType() | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
						else if (at.equals("ac"))
							description.setInputType(description.getInputType() | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
					}
					String act = GenericViewController.getVarValueString(listItem, listItem, "act", "default");
					if (!act.equals("default"))
					{
						if (act.equals("no"))
							description.setInputType(description.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
									InputType.TYPE_TEXT_VARIATION_FILTER);
						else if (act.equals("yes"))
							description.setInputType(description.getInputType() | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
					}
					// Same store and "saved" handling as the single-line field; this type has no
					// action-key listener and no IME options.
					description.addTextChangedListener(new TextWatcher() {
		            	
						public void onTextChanged(CharSequence s, int start, int before, int count) {
							UtilitiesClass.putDataToGID(formView.gid, key, String.valueOf(s));
		            	}
		            	
		            	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		            	public void afterTextChanged(Editable s) {
		            		listItem.put("saved", "yes");
		            	}
						
		            }); 
					if (GenericViewController.getVarValueString(listItem, listItem, "sel", "no").equals("yes") && GenericViewController.getVarValueString(listItem, listItem, "saved", "no").equals("no"))
					{
						final Handler handler = new Handler(); 
						handler.postDelayed(new Runnable() { 
						     public void run() { 
						    	 MotionEvent downEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0);
						    	 MotionEvent upEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0);
						    	 description.dispatchTouchEvent(downEvent);
						    	 description.dispatchTouchEvent(upEvent);
						    	 downEvent.recycle();
						    	 upEvent.recycle();
						     } 
						}, 500);
					}
					relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ch);
					relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					description.setLayoutParams(relativeLayoutParams);
					relativeLayoutParams = null;
					
					// Without "maxh" the maximum equals the minimum, so with only "minh" 30 the
					// box is fixed at 30 ratio units and longer text scrolls inside it.
					description.setMinHeight(GenericViewController.getVarValueIntegerRatio(listItem, configs, "minh", 30));
					description.setMaxHeight(GenericViewController.getVarValueIntegerRatio(listItem, configs, "maxh", GenericViewController.getVarValueIntegerRatio(listItem, configs, "minh", 30)));

					// With no title the name layout is hidden, and the text gets an extra 10 ratio
					// units on its left and top so it does not touch the cell edge.
					if (titleString.equals(""))
					{
						description.setPadding(GenericViewController.getIntegerRatio(10) + GenericViewController.getVarValueIntegerRatio(listItem, configs, "lpad", 0),
								GenericViewController.getIntegerRatio(10) + GenericViewController.getVarValueIntegerRatio(listItem, configs, "tpad", 0),
								GenericViewController.getVarValueIntegerRatio(listItem, configs, "rpad", 10), 0);
						holder.nameLayout.setVisibility(View.GONE);
					}
					else
						description.setPadding(GenericViewController.getVarValueIntegerRatio(listItem, configs, "lpad", 0),
								GenericViewController.getIntegerRatio(10) + GenericViewController.getVarValueIntegerRatio(listItem, configs, "tpad", 0),
								GenericViewController.getVarValueIntegerRatio(listItem, configs, "rpad", 10), 0);
					
					holder.descriptionLayout.addView(description);
				}
				else if (GenericViewController.getVarValueString(listItem, listItem, "type", "empty").equals("p"))
				{
					// The "p" description and the tagged item tell the touch listener to open the
					// single-level picker; "gid" is stored in the item so the dialog receives it
					// with the other settings.
					convertView.setContentDescription("p");
					listItem.put("gid", formView.gid);
					convertView.setTag(R.id.listItem, listItem);
					String titleText = GenericViewController.getVarValueLocalizedString(listItem, listItem, "title", "");
					TextViewCustomFont title = new TextViewCustomFont(activity);
					title.setCustomText(titleText);
					title.setEllipsize(TextUtils.TruncateAt.END); 
					title.setSingleLine(true);
					title.setMaxLines(1);
					title.setTypeface(GenericViewController.getVarValueString(listItem, configs, "nf", "defaultBold"));
					title.setTextSize(TypedValue.COMPLEX_UNIT_PX, UtilitiesClass.getFontSize(formView, GenericViewController.getVarValueInteger(listItem, configs, "ns", 16)));
					title.setTextColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(listItem, configs, "nc", "000000")));
					
					relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
					title.setLayoutParams(relativeLayoutParams);
					relativeLayoutParams = null;
					holder.nameLayout.addView(title);
					
					TextViewCustomFont description = new TextViewCustomFont(activity);
					ArrayList<String> titles = GenericViewController.getVarArrayString(listItem, listItem, "titles", null);
					ArrayList<String> values = GenericViewController.getVarArrayString(listItem, listItem, "values", null);
					ArrayList<String> titles2 = GenericViewController.getVarArrayString(listItem, listItem, "titles2", null);
					ArrayList<String> values2 = GenericViewController.getVarArrayString(listItem, listItem, "values2", null);
					String temp = UtilitiesClass.getDataFromGID(formView.gid, key, "");
					String content = "";
					// A stored value equal to "nv" means nothing is chosen: the text stays empty
					// and dvpos is -1. Otherwise, with values ["a", "b"], titles ["Alpha", "Beta"]
					// and stored "b", dvpos is 1 and "Beta" is shown.
					if (temp.equals(GenericViewController.getVarValueString(listItem, listItem, "nv", "")))
					{	
						content += "";
						convertView.setTag(R.id.dvpos, -1);
					}
					else
					{
						int dvpos = values.indexOf(temp);
						content += (dvpos != -1 ? titles.get(dvpos) : "");
						convertView.setTag(R.id.dvpos, dvpos);
					}
					// With second lists present, the "key2" value is looked up in values2, giving
					// for example "Beta - Small". dv2pos is tagged only in this case, so the
					// picker otherwise receives -1.
					if (titles2 != null && values2 != null)
					{
						temp = UtilitiesClass.getDataFromGID(formView.gid, key2, "");
						int dvpos = values2.indexOf(temp);
						content += (dvpos != -1 ? " - " + titles2.get(dvpos) : "");
						convertView.setTag(R.id.dv2pos, dvpos);
					}
					description.setHint(GenericViewController.getVarValueLocalizedString(listItem, configs, "plh", ""));
					description.setHintTextColor(Color.LTGRAY);
					description.setCustomText(GenericViewController.localizedString(content));
					
					description.setEllipsize(TextUtils.TruncateAt.END); 
					description.setSingleLine(true);
					description.setMaxLines(1);
					description.setTypeface(GenericViewController.getVarValueString(listItem, configs, "df", "default"));
					description.setTextSize(TypedValue.COMPLEX_UNIT_PX, UtilitiesClass.getFontSize(formView, GenericViewController.getVarValueInteger(listItem, configs, "ds", 15)));
					description.setTextColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(listItem, configs, "dc", "000000")));
					description.setGravity(UtilitiesClass.getTextAlignment(GenericViewController.getVarValueString(listItem, configs, "da", "r")));
					
					relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
					// With a title, the chosen text is right-aligned with 10 px right padding;
					// without one, the name layout is hidden and padding comes from "lpad", "tpad"
					// and "rpad".
					if (!titleText.equals(""))
					{
						relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						description.setPadding(0, 0, 10, 0);
					}
					else
					{
						description.setPadding(GenericViewController.getVarValueIntegerRatio(listItem, configs, "lpad", 0),
								GenericViewController.getVarValueIntegerRatio(listItem, configs, "tpad", 0),
								GenericViewController.getVarValueIntegerRatio(listItem, configs, "rpad", 0), 0);
						holder.nameLayout.setVisibility(View.GONE);
					}
					description.setLayoutParams(relativeLayoutParams);
					relativeLayoutParams = null;
					holder.descriptionLayout.addView(description);
					
					// The 20 by 20 px accessory icon defaults to "UITableNext.png" unless "ai"
					// names another image.
					holder.imgViewAccessory.setVisibility(View.VISIBLE);
					holder.imgViewAccessory.getLayoutParams().height = 20;
					holder.imgViewAccessory.getLayoutParams().width = 20;
					ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
					imgreq.aviOfView = formView.avi;
					imgreq.url = GenericViewController.getVarValueString(listItem, configs, "ai", "UITableNext.png");
					imgreq.activity = false;
					imgreq.fadein = false;
					imgreq.backgroundLayout = holder.accessoryLayout;
					imgreq.imageView =holder.imgViewAccessory;
					ImageManager.getInstance().getImage(imgreq);
					
				}
				else if (GenericViewController.getVarValueString(listItem, listItem, "type", "empty").equals("mv"))
				{
					// Dependent picker: each first-level entry has its own second-level lists, so
					// the touch listener opens the picker with true as its last flag.
					convertView.setContentDescription("mv");
					listItem.put("gid", formView.gid);
					convertView.setTag(R.id.listItem, listItem);
					TextViewCustomFont title = new TextViewCustomFont(activity);
					title.setCustomText(GenericViewController.getVarValueLocalizedString(listItem, listItem, "title", ""));
					title.setEllipsize(TextUtils.TruncateAt.END); 
					title.setSingleLine(true);
					title.setMaxLines(1);
					title.setTypeface(GenericViewController.getVarValueString(listItem, configs, "nf", "defaultBold"));
					title.setTextSize(TypedValue.COMPLEX_UNIT_PX, UtilitiesClass.getFontSize(formView, GenericViewController.getVarValueInteger(listItem, configs, "ns", 16)));
					title.setTextColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(listItem, configs, "nc", "000000")));
					
					relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
					title.setLayoutParams(relativeLayoutParams);
					relativeLayoutParams = null;
					holder.nameLayout.addView(title);
					
					TextViewCustomFont description = new TextViewCustomFont(activity);
					ArrayList<String> titles = GenericViewController.getVarArrayString(listItem, listItem, "titles", null);
					ArrayList<String> values = GenericViewController.getVarArrayString(listItem, listItem, "values", null);
					ArrayList<ArrayList<String>> titles2 = new ArrayList<ArrayList<String>>();
					ArrayList<ArrayList<String>> values2 = new ArrayList<ArrayList<String>>();
					// Sublists are read under keys built from each first-level title; titles ["A",
					// "B"] read "titles2_A", "values2_A", "titles2_B" and "values2_B". A missing
					// "titles" list makes size() throw here.
					for (int i = 0; i < titles.size(); i++)
					{
						titles2.add(GenericViewController.getVarArrayString(listItem, listItem, "titles2_" + titles.get(i), null));
						values2.add(GenericViewController.getVarArrayString(listItem, listItem, "values2_" + titles.get(i), null));
					}
					String temp = UtilitiesClass.getDataFromGID(formView.gid, key, "");
					String content = "";
					if (temp.equals(GenericViewController.getVarValueString(listItem, listItem, "nv", "")))
					{	
						content += "";
						convertView.setTag(R.id.dvpos, -1);
					}
					else
					{
						int dvpos = values.indexOf(temp);
						content += (dvpos != -1 ? titles.get(dvpos) : "");
						convertView.setTag(R.id.dvpos, dvpos);
					}
					if (titles2 != null && values2 != null)
					{
						temp = UtilitiesClass.getDataFromGID(formView.gid, key2, "");
						String temp_title = null;
						int dvpos = -1;
						// The key2 value is searched only in the sublist of the selected first
						// level. dv2pos is the index inside that sublist, not which sublist it came
						// from. For example, a match at values2_B[1] stores 1 and appends " - " +
						// titles2_B[1].
						int dv1pos = (Integer) convertView.getTag(R.id.dvpos);
						if (dv1pos != -1)
						{
							dvpos = values2.get(dv1pos).indexOf(temp);
							if (dvpos != -1)
								temp_title = titles2.get(dv1pos).get(dvpos);
						}
						content += (dvpos != -1 ? " - " + temp_title : "");
						convertView.setTag(R.id.dv2pos, dvpos);
					}
					description.setCustomText(GenericViewController.localizedString(content));
					
					description.setEllipsize(TextUtils.TruncateAt.END); 
					description.setSingleLine(true);
					description.setMaxLines(1);
					description.setTypeface(GenericViewController.getVarValueString(listItem, configs, "df", "default"));
					description.setTextSize(TypedValue.COMPLEX_UNIT_PX, UtilitiesClass.getFontSize(formView, GenericViewController.getVarValueInteger(listItem, configs, "ds", 15)));
					description.setTextColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(listItem, configs, "dc", "000000")));
					description.setGravity(UtilitiesClass.getTextAlignment(GenericViewController.getVarValueString(listItem, configs, "al", "r")));

					relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
					relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					description.setLayoutParams(relativeLayoutParams);
					relativeLayoutParams = null;
					description.setPadding(0, 0, 10, 0);
					holder.descriptionLayout.addView(description);
					
					holder.imgViewAccessory.setVisibility(View.VISIBLE);
					holder.imgViewAccessory.getLayoutParams().height = 20;
					holder.imgViewAccessory.getLayoutParams().width = 20;
					ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
					imgreq.aviOfView = formView.avi;
					imgreq.url = GenericViewController.getVarValueString(listItem, configs, "ai", "UITableNext.png");
					imgreq.activity = false;
					imgreq.fadein = false;
					imgreq.backgroundLayout = holder.accessoryLayout;
					imgreq.imageView =holder.imgViewAccessory;
					ImageManager.getInstance().getImage(imgreq);
					
				}
				else if (GenericViewController.getVarValueString(listItem, listItem, "type", "empty").equals("dp"))
				{
					// The date row shows the stored "key" value as text; the touch listener opens
					// the date dialog for it.
					convertView.setContentDescription("dp");
					listItem.put("gid", formView.gid);
					convertView.setTag(R.id.listItem, listItem);
					TextViewCustomFont title = new TextViewCustomFont(activity);
					title.setCustomText(GenericViewController.getVarValueLocalizedString(listItem, listItem, "title", ""));
					title.setEllipsize(TextUtils.TruncateAt.END); 
					title.setSingleLine(true);
					title.setMaxLines(1);
					title.setTypeface(GenericViewController.getVarValueString(listItem, configs, "nf", "defaultBold"));
					title.setTextSize(TypedValue.COMPLEX_UNIT_PX, UtilitiesClass.getFontSize(formView, GenericViewController.getVarValueInteger(listItem, configs, "ns", 16)));
					title.setTextColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(listItem, configs, "nc", "000000")));
					
					relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
					title.setLayoutParams(relativeLayoutParams);
					relativeLayoutParams = null;
					holder.nameLayout.addView(title);
					
					TextViewCustomFont description = new TextViewCustomFont(activity);
					description.setHint(GenericViewController.getVarValueLocalizedString(listItem, configs, "plh", ""));
					description.setCustomText(GenericViewController.localizedString(UtilitiesClass.getDataFromGID(formView.gid, key, "")));
					description.setEllipsize(TextUtils.TruncateAt.END); 
					description.setSingleLine(true);
					description.setMaxLines(1);
					description.setHintTextColor(Color.LTGRAY);
					description.setTypeface(GenericViewController.getVarValueString(listItem, configs, "df", "default"));
					description.setTextSize(TypedValue.COMPLEX_UNIT_PX, UtilitiesClass.getFontSize(formView, GenericViewController.getVarValueInteger(listItem, configs, "ds", 15)));
					description.setTextColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(listItem, configs, "dc", "000000")));
					description.setGravity(UtilitiesClass.getTextAlignment(GenericViewController.getVarValueString(listItem, configs, "al", "r")));
					
					relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
					relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					description.setLayoutParams(relativeLayoutParams);
					relativeLayoutParams = null;
					description.setPadding(GenericViewController.getVarValueIntegerRatio(listItem, configs, "lpad", 0),
							GenericViewController.getVarValueIntegerRatio(listItem, configs, "tpad", 0),
							GenericViewController.getVarValueIntegerRatio(listItem, configs, "rpad", 10), 0);
					holder.descriptionLayout.addView(description);
					
					holder.imgViewAccessory.setVisibility(View.VISIBLE);
					holder.imgViewAccessory.getLayoutParams().height = 20;
					holder.imgViewAccessory.getLayoutParams().width = 20;
					ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
					imgreq.aviOfView = formView.avi;
					imgreq.url = GenericViewController.getVarValueString(listItem, configs, "ai", "UITableNext.png");
					imgreq.activity = false;
					imgreq.fadein = false;
					imgreq.backgroundLayout = holder.accessoryLayout;
					imgreq.imageView =holder.imgViewAccessory;
					ImageManager.getInstance().getImage(imgreq);
				}
				else if (GenericViewController.getVarValueString(listItem, listItem, "type", "empty").equals("i"))
				{
					// "gid" is not added here; the touch listener adds it when the row is tapped,
					// just before the image source is chosen.
					convertView.setContentDescription("i");
					convertView.setTag(R.id.listItem, listItem);
					TextViewCustomFont title = new TextViewCustomFont(activity);
					title.setCustomText(GenericViewController.getVarValueLocalizedString(listItem, listItem, "title", ""));
					title.setEllipsize(TextUtils.TruncateAt.END); 
					title.setSingleLine(true);
					title.setMaxLines(1);
					title.setTypeface(GenericViewController.getVarValueString(listItem, configs, "nf", "defaultBold"));
					title.setTextSize(TypedValue.COMPLEX_UNIT_PX, UtilitiesClass.getFontSize(formView, GenericViewController.getVarValueInteger(listItem, configs, "ns", 16)));
					title.setTextColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(listItem, configs, "nc", "000000")));
					
					relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
					title.setLayoutParams(relativeLayoutParams);
					relativeLayoutParams = null;
					title.setPadding(GenericViewController.getVarValueIntegerRatio(listItem, configs, "lpad", 0), 0,
							GenericViewController.getVarValueIntegerRatio(listItem, configs, "dpad", 0), 0);
					holder.nameLayout.addView(title);
					
					holder.imgViewAccessory.setVisibility(View.VISIBLE);
					holder.imgViewAccessory.getLayoutParams().height = 20;
					holder.imgViewAccessory.getLayoutParams().width = 20;
					ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
					imgreq.aviOfView = formView.avi;
					imgreq.url = GenericViewController.getVarValueString(listItem, configs, "ai", "UITableNext.png");
					imgreq.activity = false;
					imgreq.fadein = false;
					imgreq.backgroundLayout = holder.accessoryLayout;
					imgreq.imageView =holder.imgViewAccessory;
					ImageManager.getInstance().getImage(imgreq);
					
					// A thumbnail of the saved picture is shown only when the accessory image is
					// the default one and the store holds a non-empty value for "key".
					if (imgreq.url.equals("UITableNext.png"))
					{
						RoundedImageView description = new RoundedImageView(activity);
						
						if (!UtilitiesClass.getDataFromGID(formView.gid, key, "").equals(""))
						{
							final BitmapFactory.Options opt = new BitmapFactory.Options();
					        // The first decode reads only the picture's size, so the sample size
					        // can be chosen before any pixels are loaded.
					        opt.inJustDecodeBounds = true;
					        opt.inDither=false;                     //Disable Dithering mode
					        opt.inPurgeable=true;                   //Tell to gc that whether it needs free memory, the Bitmap can be cleared
					        opt.inInputShareable=true;              //Which kind of reference will be used to recover the Bitmap data after being clear, when it will be used in the future
					        opt.inTempStorage=new byte[1024];
					        
					        BitmapFactory.decodeFile(CoreGlobalSettings.getIntFilesDir() + "form-" + formView.gid + "/" + key + ".jpg", opt);
					        
					        opt.inJustDecodeBounds = false;
					        // The longer side is divided by ch; for example 1200 by 800 with ch 88
					        // gives 1200 / 88 = 13. A square picture matches neither branch and is
					        // decoded at full size with sample size 1.
					        if (opt.outWidth > opt.outHeight && opt.outWidth > ch)
					            opt.inSampleSize = opt.outWidth/ch;
					        else if (opt.outHeight > opt.outWidth && opt.outHeight > ch)
					            opt.inSampleSize = opt.outHeight/ch;
					        else
					            opt.inSampleSize = 1;
					        description.setImageBitmap(BitmapFactory.decodeFile(CoreGlobalSettings.getIntFilesDir() + "form-" + formView.gid + "/" + key + ".jpg", opt));
						}
						// The thumbnail is ch by ch px, with 10 px margins above and below,
						// centered vertically on the right.
						relativeLayoutParams = new RelativeLayout.LayoutParams(ch, ch);
						relativeLayoutParams.setMargins(0, 10, 0, 10);
						relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
						relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						description.setScaleType(ImageView.ScaleType.FIT_CENTER);
						description.setLayoutParams(relativeLayoutParams);
						relativeLayoutParams = null;
						holder.descriptionLayout.addView(description);
					}
				}
				else if (GenericViewController.getVarValueString(listItem, listItem, "type", "empty").equals("ts"))
				{
					// "tv" and "fv" are the strings stored for on and off, "1" and "0" when
					// missing.
					String tv = GenericViewController.getVarValueString(listItem, listItem, "tv", "1");
					String fv = GenericViewController.getVarValueString(listItem, listItem, "fv", "0");
					String temp = UtilitiesClass.getDataFromGID(formView.gid, key, "");
					
					TextViewCustomFont title = new TextViewCustomFont(activity);
					title.setCustomText(GenericViewController.getVarValueLocalizedString(listItem, listItem, "title", ""));
					
					title.setEllipsize(TextUtils.TruncateAt.END); 
					title.setSingleLine(true);
					title.setMaxLines(1);
					title.setTypeface(GenericViewController.getVarValueString(listItem, configs, "nf", "defaultBold"));
					title.setTextSize(TypedValue.COMPLEX_UNIT_PX, UtilitiesClass.getFontSize(formView, GenericViewController.getVarValueInteger(listItem, configs, "ns", 16)));
					title.setTextColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(listItem, configs, "nc", "000000")));
					
					relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
					title.setLayoutParams(relativeLayoutParams);
					relativeLayoutParams = null;
					holder.nameLayout.addView(title);
					
					Switch toggleButton = new Switch(activity);
					toggleButton.setTextOn(GenericViewController.getVarValueLocalizedString(listItem, listItem, "sot", "On"));
					toggleButton.setTextOff(GenericViewController.getVarValueLocalizedString(listItem, listItem, "soft", "Off"));
					
					toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
					{
					    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					        if(isChecked){          
					        	UtilitiesClass.putDataToGID(formView.gid, key, tv);
					        }else{
					        	UtilitiesClass.putDataToGID(formView.gid, key, fv);
					        }
					        listItem.put("saved", "yes");
					    }
					});
					// The switch is on only when the stored value equals "tv"; an empty or any
					// other stored value shows it off.
					if (temp.equals(tv))
						toggleButton.setChecked(true);
					else
						toggleButton.setChecked(false);
					
					relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
					relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					toggleButton.setLayoutParams(relativeLayoutParams);
					relativeLayoutParams = null;
					toggleButton.setPadding(0, 0, 10, 0);
					holder.descriptionLayout.addView(toggleButton);

				}
				else if (GenericViewController.getVarValueString(listItem, listItem, "type", "empty").equals("m"))
				{
					// The map row's description and tagged item make a tap open the map screen
					// built in the touch listener.
					convertView.setContentDescription("m");
					listItem.put("gid", formView.gid);
					convertView.setTag(R.id.listItem, listItem);
					
					TextViewCustomFont title = new TextViewCustomFont(activity);
					title.setCustomText(GenericViewController.getVarValueLocalizedString(listItem, listItem, "title", ""));
					
					title.setEllipsize(TextUtils.TruncateAt.END); 
					title.setSingleLine(true);
					title.setMaxLines(1);
					title.setTypeface(GenericViewController.getVarValueString(listItem, configs, "nf", "defaultBold"));
					title.setTextSize(TypedValue.COMPLEX_UNIT_PX, UtilitiesClass.getFontSize(formView, GenericViewController.getVarValueInteger(listItem, configs, "ns", 16)));
					title.setTextColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(listItem, configs, "nc", "000000")));
					
					relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
					title.setLayoutParams(relativeLayoutParams);
					relativeLayoutParams = null;
					holder.nameLayout.addView(title);
					
					TextViewCustomFont description = new TextViewCustomFont(activity);
					// A geocoded text saved under "key" plus "_geoencoded" is preferred; the raw
					// stored value is shown only when that is empty.
					String location = UtilitiesClass.getDataFromGID(formView.gid, key + "_geoencoded", "");
					if (location.equals(""))
						location = UtilitiesClass.getDataFromGID(formView.gid, key, "");
					// When "mec" is 4, a stored "lat,lng" pair is shown with 4 decimals, e.g.
					// "44.426767,26.102538" becomes "44.4268,26.1025". String.format uses
					// Locale.US, so the decimal mark is always a point. A value that does not split
					// into exactly two parts is shown unchanged.
					if (GenericViewController.getVarValueInteger(listItem, listItem, "mec", 1) == 4)
					{
						String default_value = UtilitiesClass.getDataFromGID(formView.gid, key, "");
						if (!default_value.equals(""))
						{
							// A part that is not a number makes parseDouble throw
							// NumberFormatException, which is not caught here.
							String[] coords_split = default_value.split("\\,", -1);
							if (coords_split.length == 2) {
								location = String.format(Locale.US, "%.4f", Double.parseDouble(coords_split[0])) + "," + String.format(Locale.US, "%.4f", Double.parseDouble(coords_split[1]));
							}
						}
					}
					description.setCustomText(location);
					description.setEllipsize(TextUtils.TruncateAt.END); 
					description.setSingleLine(true);
					description.setMaxLines(1);
					description.setTypeface(GenericViewController.getVarValueString(listItem, configs, "df", "default"));
					description.setTextSize(TypedValue.COMPLEX_UNIT_PX, UtilitiesClass.getFontSize(formView, GenericViewController.getVarValueInteger(listItem, configs, "ds", 15)));
					description.setTextColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(listItem, configs, "dc", "000000")));
					description.setGravity(UtilitiesClass.getTextAlignment(GenericViewController.getVarValueString(listItem, configs, "al", "r")));
					
					relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
					relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					description.setLayoutParams(relativeLayoutParams);
					relativeLayoutParams = null;
					description.setPadding(0, 0, 10, 0);
					holder.descriptionLayout.addView(description);
					
				}
				else if (GenericViewController.getVarValueString(listItem, listItem, "type", "empty").equals("s"))
				{
					// The slider row puts the title, a value label and the slider itself in the
					// name layout; the title's id lets the slider be placed below it.
					final TextViewCustomFont title = new TextViewCustomFont(activity);
					title.setId(R.id.text);
					title.setCustomText(GenericViewController.getVarValueLocalizedString(listItem, listItem, "title", ""));
					title.setEllipsize(TextUtils.TruncateAt.END); 
					title.setSingleLine(true);
					title.setMaxLines(1);
					title.setTypeface(GenericViewController.getVarValueString(listItem, configs, "nf", "defaultBold"));
					title.setTextSize(TypedValue.COMPLEX_UNIT_PX, UtilitiesClass.getFontSize(formView, GenericViewController.getVarValueInteger(listItem, configs, "ns", 16)));
					title.setTextColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(listItem, configs, "nc", "000000")));
					relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					// The title's 30 ratio unit right margin leaves room for the value label,
					// which is exactly 30 ratio units wide and pinned right.
					relativeLayoutParams.rightMargin = GenericViewController.getIntegerRatio(30);
					title.setLayoutParams(relativeLayoutParams);
					title.setPadding(10, 10, 0, 0);
					holder.nameLayout.addView(title);
					
					final TextViewCustomFont amount = new TextViewCustomFont(activity);
					amount.setEllipsize(TextUtils.TruncateAt.END); 
					amount.setSingleLine(true);
					amount.setMaxLines(1);
					amount.setGravity(Gravity.RIGHT);
					amount.setTextColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(listItem, configs, "nc", "000000")));
					relativeLayoutParams = new RelativeLayout.LayoutParams(GenericViewController.getIntegerRatio(30), RelativeLayout.LayoutParams.WRAP_CONTENT);
					relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					amount.setLayoutParams(relativeLayoutParams);
					amount.setPadding(10, 10, 10, 0);
					holder.nameLayout.addView(amount);
					
					final int minv = GenericViewController.getVarValueInteger(listItem, configs, "minv", 0);
					final int maxv = GenericViewController.getVarValueInteger(listItem, configs, "maxv", 0);

					SeekBarBackport description = new SeekBarBackport(activity);
					// The bar runs from 0 to maxv - minv and minv is added back for display. With
					// minv 10 and maxv 50, the bar max is 40, a stored "25" becomes progress 15,
					// and dragging to 40 shows and stores "50".
					description.setMax(maxv - minv);
					String default_value = UtilitiesClass.getDataFromGID(formView.gid, key, "");
					if (!default_value.equals(""))
					{
						amount.setText(default_value);
						// A stored value that is not an integer makes parseInt throw
						// NumberFormatException.
						description.setProgress(Integer.parseInt(default_value) - minv);
					}
					else
						amount.setText(String.valueOf(minv));
					// The listener is attached after the initial progress is set, so binding the
					// row does not write back to the store or mark it saved.
					description.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
						public void onStopTrackingTouch(SeekBar seekBar) {}
						public void onStartTrackingTouch(SeekBar seekBar) {}
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							amount.setText(String.valueOf(minv + progress));
							UtilitiesClass.putDataToGID(formView.gid, key, String.valueOf(minv + progress));
            				listItem.put("saved", "yes");
						}
					});
					
					relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					relativeLayoutParams.addRule(RelativeLayout.BELOW, R.id.text);
					description.setLayoutParams(relativeLayoutParams);
					relativeLayoutParams = null;
					description.setPadding(description.getPaddingLeft(), 10, description.getPaddingRight(), 10);
					holder.nameLayout.addView(description);
				}
				else if (GenericViewController.getVarValueString(listItem, listItem, "type", "empty").equals("b"))
				{
					// Button row: the name layout is hidden and the title is placed in the
					// description layout, aligned by "ta" ("c" when missing). A tap runs the
					// item's action through the touch listener. A "type" value that matches none
					// of the branches above gets only its background and padding, with no child
					// views.
					holder.nameLayout.setVisibility(View.GONE);
					convertView.setContentDescription("b");
					convertView.setTag(R.id.listItem, listItem);
					TextViewCustomFont title = new TextViewCustomFont(activity);
					title.setCustomText(GenericViewController.getVarValueLocalizedString(listItem, listItem, "title", ""));
					title.setEllipsize(TextUtils.TruncateAt.END); 
					title.setSingleLine(true);
					title.setMaxLines(1);
					title.setTypeface(GenericViewController.getVarValueString(listItem, configs, "nf", "defaultBold"));
					title.setTextSize(TypedValue.COMPLEX_UNIT_PX, UtilitiesClass.getFontSize(formView, GenericViewController.getVarValueInteger(listItem, configs, "ns", 16)));
					title.setTextColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(listItem, configs, "nc", "000000")));
					
					relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					relativeLayoutParams.addRule(UtilitiesClass.getAlignmentGrid(GenericViewController.getVarValueString(listItem, configs, "ta", "c")));
					relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
					title.setLayoutParams(relativeLayoutParams);
					relativeLayoutParams = null;
					((ViewGroup)holder.mainLayout.getParent()).setPadding(GenericViewController.getIntegerRatio(10), 0, GenericViewController.getIntegerRatio(10), 0);
	
					holder.descriptionLayout.addView(title);
				}
			}
		}
		else
		{
			// Rows without "type" keep a null content description, so the row's touch listener
			// does nothing for them.
			holder.nameLayout.setVisibility(View.GONE);
			
			ButtonCustomFont button = new ButtonCustomFont(activity);
			button.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			button.setCustomText(GenericViewController.getVarValueLocalizedString(listItem, listItem, "title", ""));
			holder.descriptionLayout.addView(button);
			
		}
		return convertView;
	}
	/**
	 * Returns eight radii as x,y pairs for the top-left, top-right, bottom-right and bottom-left
	 * corners. "first" rounds the top, "last" the bottom, "middle" none, and any other value, such
	 * as "single", rounds all four corners by 10.
	 */
	public float[] getGroupedCornerType(String type)
	{
		if (type.equals("first"))
			return new float[] { 10, 10, 10, 10, 0, 0, 0, 0 };
		else if (type.equals("middle"))
			return new float[] { 0, 0, 0, 0, 0, 0, 0, 0 };
		else if (type.equals("last"))
			return new float[] { 0, 0, 0, 0, 10, 10, 10, 10 };
		return new float[] { 10, 10, 10, 10, 10, 10, 10, 10 };
	}
	
	/**
	 * An explicit "csc" color wins; otherwise the result is ContrastColor of the background color
	 * "bc", with "ffffff" used when "bc" is missing.
	 */
	public int getCellSeparatorColor()
	{
		if (configs.get("csc") != null)
			return UtilitiesClass.getColorFromString(configs.get("csc").toString());
		return UtilitiesClass.ContrastColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(configs, configs, "bc", "ffffff")));
	}
	/**
	 * Runs the action stored by the last image-row tap at most once; later calls do nothing until
	 * another image row is tapped.
	 */
	public void performActionImagePicker()
	{
		if (action != null)
		{
            ActionManager.getInstance().performAction(action, formView);
		}
		action = null;
	}
	/**
	 * Returns the stored array itself, or null when the tapped row had no "filters" or no image
	 * row has been tapped yet.
	 */
	public String[] getFiltersImagePicker()
	{
		return filters;
	}
}
