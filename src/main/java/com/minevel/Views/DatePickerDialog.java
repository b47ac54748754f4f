/*
 * Shows a modal date, time or date-and-time picker for one form item and writes the chosen value
 * back into that item's data. A shared instance holds the form adapter and item map passed to
 * getInstance, which onCreateDialog reads when it builds the dialog and the Select button reads
 * again on click. Optional "dmin" and "dmax" strings set bounds, and each picker listener rejects
 * out-of-range input by snapping back to the last accepted value. On Select the value is formatted
 * with the item's "dvf" pattern, stored under its "gid" and "key", and the form is refreshed, with
 * the item's action run if it has one.
 */
package com.minevel.Views;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.minevel.GenericViews.FormViewCustomAdapter;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.UtilitiesClass;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class DatePickerDialog extends DialogFragment
{
	/**
	 * Static, so every call to getInstance replaces them. A dialog built or clicked later uses
	 * whichever adapter and item were passed last.
	 */
	private static FormViewCustomAdapter 		formAdapter;
	private static HashMap<String, Object> 		listItem;
	private static DatePickerDialog				instance = null;
	private 	   DatePicker 					datePicker = null;
	private 	   TimePicker 					timePicker = null;
	private 	   Calendar						dminCal = null;
	private 	   Calendar						dmaxCal = null;
	
	/**
	 * Returns the one shared instance after rebinding it to the given adapter and item. Call it
	 * before showing the dialog, because onCreateDialog reads listItem straight away.
	 */
	public static DatePickerDialog getInstance(FormViewCustomAdapter mformAdapter, HashMap<String, Object> mlistItem)
	{
		if (instance==null)
			instance = new DatePickerDialog();
		formAdapter = mformAdapter;
		listItem = mlistItem;
		return instance;
	}

	@TargetApi(11)
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    
	    // The one value both pickers edit and Select formats. It starts at the current date and
	    // time, and it changes only when a listener accepts a new choice.
	    final Calendar selectedDate = Calendar.getInstance();
	    // The instance is reused, so bounds from an earlier item must be cleared before this
	    // item's bounds are read.
	    dminCal = null;
	    dmaxCal = null;
	    String dmin = GenericViewController.getVarValueString(listItem, listItem, "dmin", null);
	    if (dmin!=null){
	    	// Bounds are read as "yyyy-MM-dd hh:mm:ss". If parsing fails, dminCal keeps the
	    	// current time from getInstance, so the lower bound becomes the moment the dialog was
	    	// built.
	    	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.US);
	    	dminCal = Calendar.getInstance();
	    	try {
	    		dminCal.setTime(dateFormat.parse(dmin));
	    	}catch (ParseException e){
	    	}
	    }
	    String dmax = GenericViewController.getVarValueString(listItem, listItem, "dmax", null);
	    if (dmax!=null){
	    	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.US);
	    	dmaxCal= Calendar.getInstance();
	    	try {
	    		dmaxCal.setTime(dateFormat.parse(dmax));
	    	}catch (ParseException e){
	    		
	    	}
	    }
	    
	    View mview = null;
        // "dt" picks the view: 1 for a date picker, 0 for a time picker, and 2 or any other value
        // (2 when absent) for both stacked vertically.
        switch (GenericViewController.getVarValueInteger(listItem, listItem, "dt", 2)) {
        	case 1:  //yyyy-MM-dd
        		datePicker = new DatePicker(getActivity());
        		datePicker.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        		datePicker.setPadding(0,10,0,10);
        		datePicker.init(selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener()
        		{
					@Override
					public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// Built from the current moment with only year, month and day replaced, so
						// this check compares the chosen day at the present time of day against
						// the bounds.
						Calendar next = Calendar.getInstance();
						next.set(year, monthOfYear, dayOfMonth);
						boolean validDate = true;
						// A choice is accepted only if it is strictly after dmin and not after
						// dmax (compareTo below 1 means earlier or equal). Otherwise the picker is
						// reset to selectedDate's day.
						if (dminCal!=null)
							validDate = next.after(dminCal);
						if (dmaxCal!=null)
							validDate = validDate && (next.compareTo(dmaxCal)<1);
						if (validDate)
							selectedDate.set(year, monthOfYear, dayOfMonth);
						else
							datePicker.updateDate(selectedDate.get(Calendar.YEAR),selectedDate.get(Calendar.MONTH),selectedDate.get(Calendar.DAY_OF_MONTH));
					}
        		});
        		mview = datePicker;
        	break;

        	case 0: //HH:mm
        		timePicker = new TimePicker(getActivity());
        		timePicker.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        		timePicker.setPadding(0,10,0,10);
        		timePicker.setIs24HourView(true);
        		timePicker.setCurrentHour(selectedDate.get(Calendar.HOUR_OF_DAY));
        		timePicker.setCurrentMinute(selectedDate.get(Calendar.MINUTE));

        		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener()
        		{
					@Override
					public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
						// Today's date with the picked hour and minute, so in time-only mode the
						// bounds are compared against today. For example, with dmax at 10:00
						// today, picking 11:00 is rejected.
						Calendar next = Calendar.getInstance();
						next.set(Calendar.HOUR_OF_DAY, hourOfDay);
						next.set(Calendar.MINUTE, minute);
						boolean validDate = true;
						if (dminCal!=null)
							validDate = next.after(dminCal);
						if (dmaxCal!=null)
							validDate = validDate && (next.compareTo(dmaxCal)<1);
						if (validDate){
							selectedDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
							selectedDate.set(Calendar.MINUTE, minute);
						}else{
							// Restores the last accepted hour and minute, so an out-of-range time
							// stays visible only until this listener runs.
							timePicker.setCurrentHour(selectedDate.get(Calendar.HOUR_OF_DAY));
		        		    timePicker.setCurrentMinute(selectedDate.get(Calendar.MINUTE));
						}
					}
				});
        		mview = timePicker;
        		break;
        		
        	case 2: //ambele
        	default:
        		LinearLayout ll = new LinearLayout(getActivity());
        		ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        		ll.setOrientation(LinearLayout.VERTICAL);
        		ll.setPadding(0,10,0,10);
        		datePicker = new DatePicker(getActivity());
        		timePicker = new TimePicker(getActivity());
        		LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        		lparams.gravity = Gravity.CENTER;
        		datePicker.setLayoutParams(lparams);
        		timePicker.setLayoutParams(lparams);
        		datePicker.init(selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener()
        		{
					@Override
					public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// Cloned from selectedDate so the new day is checked together with the
						// time already chosen in the time picker below.
						Calendar next = (Calendar) selectedDate.clone();
						next.set(year, monthOfYear, dayOfMonth);
						boolean validDate = true;
						if (dminCal!=null)
							validDate = next.after(dminCal);
						if (dmaxCal!=null)
							validDate = validDate && (next.compareTo(dmaxCal)<1);
						if (validDate)
							selectedDate.set(year, monthOfYear, dayOfMonth);
						else
							datePicker.updateDate(selectedDate.get(Calendar.YEAR),selectedDate.get(Calendar.MONTH),selectedDate.get(Calendar.DAY_OF_MONTH));
					}
        		});
        		timePicker.setIs24HourView(true);
        		timePicker.setCurrentHour(selectedDate.get(Calendar.HOUR_OF_DAY));
        		timePicker.setCurrentMinute(selectedDate.get(Calendar.MINUTE));
        		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener()
        		{
					@Override
					public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
						// Cloned so the new hour and minute are checked against the bounds along
						// with the date chosen above.
						Calendar next = (Calendar) selectedDate.clone();
						next.set(Calendar.HOUR_OF_DAY, hourOfDay);
						next.set(Calendar.MINUTE, minute);
						boolean validDate = true;
						if (dminCal!=null)
							validDate = next.after(dminCal);
						if (dmaxCal!=null)
							validDate = validDate && (next.compareTo(dmaxCal)<1);
						if (validDate){
							selectedDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
							selectedDate.set(Calendar.MINUTE, minute);
						}else{
							timePicker.setCurrentHour(selectedDate.get(Calendar.HOUR_OF_DAY));
		        		    timePicker.setCurrentMinute(selectedDate.get(Calendar.MINUTE));
						}
					}
				});
        		ll.addView(datePicker);
        		ll.addView(timePicker);
        		mview = ll;
        	break;
        }
        
        AlertDialog.Builder builder;
        
        // Before API 11 the two-argument builder with a theme does not exist, so older devices get
        // the default look.
        if (android.os.Build.VERSION.SDK_INT<11)
        	builder = new AlertDialog.Builder(getActivity());
        else
        	builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
            
        
        builder.setPositiveButton(GenericViewController.localizedString("Select"), new DialogInterface.OnClickListener() 
        {
           public void onClick(DialogInterface dialog, int which) 
           {   
        	   // Output pattern from "dvf", defaulting to "MMM d, yyy". Each capital Y is lowered
        	   // to y, so a pattern such as "YYYY-MM-dd" uses the calendar year instead of
        	   // SimpleDateFormat's week year.
        	   String params = GenericViewController.getVarValueString(listItem, listItem, "dvf", "MMM d, yyy").replace("Y", "y");
        	   SimpleDateFormat sdf = new SimpleDateFormat(params, Locale.US);
        	   String d = sdf.format(selectedDate.getTime());
        	   // Stores the formatted text under the item's "gid" and "key", with empty strings
        	   // when either is missing.
        	   UtilitiesClass.putDataToGID(GenericViewController.getVarValueString(listItem, listItem, "gid", ""), GenericViewController.getVarValueString(listItem, listItem, "key", ""), d);
        	   // Marks the item as saved before notifyDataSetChanged, so the redrawn row can see
        	   // the flag.
        	   listItem.put("saved", "yes");
        	   formAdapter.notifyDataSetChanged();
        	   // Runs only when the item map has an "a" entry. The action is built from the whole
        	   // item and run against the adapter's form view.
        	   if (listItem.containsKey("a"))
          	 		ActionManager.getInstance().performAction(ActionManager.actionFromDictionary(listItem), formAdapter.formView);
				
				// Dismiss failures are swallowed, so the value is kept even if the fragment can no
				// longer be dismissed.
				try{
	            	dismiss();
				}catch(Exception e){
				}				
           }
        });
        // Cancel only closes the dialog. selectedDate is thrown away and nothing is written to the
        // item.
        builder.setNegativeButton(GenericViewController.localizedString("Cancel"), new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int which) 
            {
            	try{
	            	dismiss();
				}catch(Exception e){
				}
            }
         });
         
        builder.setView(mview);
        return builder.create();
	  }
}
