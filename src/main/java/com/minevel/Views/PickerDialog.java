/*
 * Shows a dialog with one or two scroll wheels, fills them from string arrays stored in a form
 * item's map, and writes the chosen values into storage when Select is pressed. getInstance stores
 * its arguments in static fields and returns the shared fragment, and onCreateDialog reads those
 * fields later, so getInstance must run before the dialog is shown. The second wheel can follow
 * the first wheel (multiValue, one list per first-wheel entry), can stand alone (one
 * "titles2"/"values2" pair), or is hidden. On Select the handler writes the chosen values under
 * "gid" with "key" and "key2", marks the item saved, refreshes the form adapter, runs the item's
 * action if it has one, and dismisses.
 */
package com.minevel.Views;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.minevel.Dolphin.R;
import com.minevel.GenericViews.FormViewCustomAdapter;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.ViewsCustomFont.ButtonCustomFont;

import java.util.ArrayList;
import java.util.HashMap;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class PickerDialog extends DialogFragment{

	/**
	 * One shared fragment is reused across calls, so the per-dialog list fields below are
	 * reassigned on each onCreateDialog rather than starting fresh.
	 */
	private static PickerDialog instance=null;
	private static HashMap<String, Object> listItem;
	private static FormViewCustomAdapter formAdapter;
	/**
	 * A value of -1 in dvpos or dv2pos means no preselected row; any other value is the wheel
	 * index to show first.
	 */
	private static int dvpos,dv2pos;
	private ArrayList<String> titles;
	private ArrayList<String> values;
	private ArrayList<String> titles2=null;
	private ArrayList<String> values2=null;
	/**
	 * Each inner list belongs to one first-wheel entry, at the same index as that entry in titles.
	 */
	private ArrayList<ArrayList<String>> titles_2=null;
	private ArrayList<ArrayList<String>> values_2=null;
	private WheelView first;
	private WheelView second;
	private static boolean multiValue=false;
	
	public static PickerDialog getInstance(FormViewCustomAdapter mformAdapter, HashMap<String, Object> mlistItem, int mdvpos, int mdv2pos, boolean mmultiValue){
		if(instance==null){
			instance=new PickerDialog();
		}
		formAdapter=mformAdapter;
		listItem=mlistItem;
		dvpos=mdvpos;
		dv2pos=mdv2pos;
		multiValue=mmultiValue;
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
		View alertView=inflater.inflate(R.layout.pickerdialog, null);
		
		first = (WheelView) alertView.findViewById(R.id.first);
	    second = (WheelView) alertView.findViewById(R.id.second);
	    
	    // titles and values are parallel by index. On Select, values is read at the first wheel's
	    // index, so it needs at least as many entries as titles has.
	    titles=GenericViewController.getVarArrayLocalizedString(listItem, listItem, "titles", null);
	    values=GenericViewController.getVarArrayString(listItem, listItem, "values", null);
	    
	    if(multiValue){
	    	titles_2=new ArrayList<ArrayList<String>>();
	    	values_2=new ArrayList<ArrayList<String>>();
	    	// Keys are built from each entry of the titles list. For example, an entry "Red" reads
	    	// "titles2_Red" and "values2_Red". The inner lists use getVarArrayString, so they are
	    	// not localized.
	    	for(int i=0;i<titles.size();i++){
	    		titles_2.add(GenericViewController.getVarArrayString(listItem, listItem, "titles2_"+titles.get(i), null));
	    		values_2.add(GenericViewController.getVarArrayString(listItem, listItem, "values2_"+titles.get(i), null));
	    	}
	    }else{
	    	titles2=GenericViewController.getVarArrayLocalizedString(listItem, listItem, "titles2", null);
	    	values2=GenericViewController.getVarArrayString(listItem, listItem, "values2", null);
	    }
	    
	    ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(getActivity(), titles.toArray(new String[titles.size()]));
        adapter.setTextSize(18);
        first.setViewAdapter(adapter);
        if(dvpos!=-1){
        	first.setCurrentItem(dvpos);
	    }
        if(values_2!=null&&titles_2!=null){
        	// The second wheel starts with the list for the preselected first row, or the list for
        	// row 0 when dvpos is -1. This keeps the two wheels consistent before the user touches
        	// them.
        	ArrayList<String> secondTitles=titles_2.get(dvpos!=-1?dvpos:0);
        	ArrayWheelAdapter<String> adapter2 = new ArrayWheelAdapter<String>(getActivity(), secondTitles.toArray(new String[secondTitles.size()]));
        	adapter2.setTextSize(18);
        	second.setViewAdapter(adapter2);
        	if(dv2pos!=-1){
        		 second.setCurrentItem(dv2pos);
	        }
        	// When the first wheel moves, the second wheel gets the list for the new index and is
        	// reset to row 0. The reset keeps the second wheel's index inside the new list, which
        	// can be shorter. For example, moving from 0 to 2 loads titles_2.get(2).
        	first.addChangingListener(new OnWheelChangedListener() {
                public void onChanged(WheelView wheel, int oldValue, int newValue) {
                	ArrayWheelAdapter<String> adapter2 = new ArrayWheelAdapter<String>(getActivity(), titles_2.get(newValue).toArray(new String[titles_2.get(newValue).size()]));
                	adapter2.setTextSize(18);
                	second.setViewAdapter(adapter2);
                	second.setCurrentItem(0);

                }
            });
        }else if(values2!=null && titles2!=null){
        	ArrayWheelAdapter<String> adapter2 = new ArrayWheelAdapter<String>(getActivity(), titles2.toArray(new String[titles2.size()]));
        	adapter2.setTextSize(18);
        	second.setViewAdapter(adapter2);
        	if(dv2pos!=-1){
        		 second.setCurrentItem(dv2pos);
	        }
        }else{
        	// With no second arrays, only the first wheel is shown, and on Select only "key" is
        	// written.
        	second.setVisibility(View.GONE);
        }
		
		ButtonCustomFont select=(ButtonCustomFont)alertView.findViewById(R.id.selectButton);
		select.setCustomText(GenericViewController.localizedString("Select"));
		int buttonColor=UtilitiesClass.getColorFromString("444444");
		
		int alternateButtonColor=UtilitiesClass.darkerColor(buttonColor);
		// The button background is a vertical gradient from 444444 down to a darker shade of the
		// same color. The eight radii are x/y pairs for the four corners, so every corner is
		// rounded by 5.
		GradientDrawable gd1 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {buttonColor,alternateButtonColor});
		gd1.setCornerRadii(new float[] { 5, 5, 5, 5, 5, 5, 5, 5 });
		gd1.setStroke(2, Color.BLACK);
		select.setBackgroundDrawable(gd1);
		
		LinearLayout mainLayout=(LinearLayout)alertView.findViewById(R.id.MainLayout);
		
		int mainColor=0xFF777777;
		// The panel gradient has three stops, so grey fades into black over the top half and the
		// lower half stays black.
		GradientDrawable gd2 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {mainColor,Color.BLACK,Color.BLACK});
		gd2.setCornerRadii(new float[] { 5, 5, 5, 5, 5, 5, 5, 5 });
		gd2.setStroke(2, Color.BLACK);
		
		mainLayout.setPadding(0, 0, 0, 10);
		mainLayout.setBackgroundDrawable(gd2);
		
		select.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The first wheel's value is stored at values[first index], under the item's "gid"
				// and "key" (both default to "").
				UtilitiesClass.putDataToGID(GenericViewController.getVarValueString(listItem, listItem, "gid", ""), GenericViewController.getVarValueString(listItem, listItem, "key", ""), values.get(first.getCurrentItem()));
				if(values_2!=null && titles_2!=null){
					// In the dependent mode, the second value is values_2[first index][second
					// index], so the inner list chosen matches the one the wheel is showing.
					UtilitiesClass.putDataToGID(GenericViewController.getVarValueString(listItem, listItem, "gid", ""), GenericViewController.getVarValueString(listItem, listItem, "key2", ""), values_2.get(first.getCurrentItem()).get(second.getCurrentItem()));
				}else if(values2!=null && titles2!=null){
					UtilitiesClass.putDataToGID(GenericViewController.getVarValueString(listItem, listItem, "gid", ""), GenericViewController.getVarValueString(listItem, listItem, "key2", ""), values2.get(second.getCurrentItem()));
				}
				// The "saved" flag is set on the shared item map before notifyDataSetChanged, so
				// the form redraws with the flag in place.
				listItem.put("saved", "yes");
				formAdapter.notifyDataSetChanged();
				if (listItem.containsKey("a")) {	
					ActionManager.getInstance().performAction(ActionManager.actionFromDictionary(listItem), formAdapter.formView);
	            }
				// Any exception from dismiss is swallowed, so the click handler finishes even if
				// dismiss fails.
				try{
					dismiss();
				}catch(Exception ex){
					
				}
			}
		});
		
		builder.setView(alertView);
		return builder.create();
    }
	
}
