/*
 * Shows a menu of options as a list of buttons inside an AlertDialog. getInstance() keeps a single
 * dialog object and replaces the static options list and invoking controller on each call;
 * onCreateDialog() then builds the list from those statics. The adapter later reads the static
 * currentView when an option is clicked, so a later getInstance() call changes the target of
 * actions for an open menu too.
 */
package com.minevel.Views;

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
import com.minevel.GenericViews.GenericViewController;

import java.util.ArrayList;
import java.util.HashMap;

public class MenuDialog extends DialogFragment {
	
	/**
	 * Shared across calls; the same fragment object is returned each time and only the static data
	 * changes.
	 */
	private static MenuDialog instance = null;
	static GenericViewController currentView;
	static ArrayList<HashMap<String,Object>> menuOptions;
	
	public static MenuDialog getInstance(ArrayList<HashMap<String,Object>> mMenuOptions,GenericViewController invokingView)
    {
        if (instance == null) 
        {
            instance = new MenuDialog();
        }
        
        menuOptions = mMenuOptions;
        currentView = invokingView;
        
        return instance;
    }
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
	
	
	AlertDialog.Builder builder;
	
	// The two-argument builder with a theme requires API 11, so older devices get the default
	// dialog theme.
	if(Build.VERSION.SDK_INT  < Build.VERSION_CODES.HONEYCOMB)
	{
		builder = new AlertDialog.Builder(getActivity());
	}
	else
	{
		builder = new AlertDialog.Builder
    			(getActivity(),AlertDialog.THEME_HOLO_DARK);
	}
    
    
    // Get the layout inflater
    LayoutInflater inflater = this.getActivity().getLayoutInflater();
    
    // Inflate and set the layout for the dialog
    // Pass null as the parent view because its going in the dialog layout
    
    View alertView = inflater.inflate(R.layout.menudialog, null);
    
    ListView listView = (ListView) alertView.findViewById(R.id.listView);
    // The value is in pixels and spaces out the button rows.
    listView.setDividerHeight(10);
    
    // The adapter takes this fragment so a click can dismiss it before running the chosen action.
    MenuDialogAdapter adaptor = new MenuDialogAdapter(getActivity(),this, menuOptions);
    listView.setAdapter(adaptor);
    
    builder.setView(alertView);
    
    // Create the AlertDialog object and return it
    return builder.create();
    
	}

}
