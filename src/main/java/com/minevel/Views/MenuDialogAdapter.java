/*
 * Turns each option map of a menu dialog into a full-width button whose click dismisses the dialog
 * and runs the action built from that map. The map is stored as a view tag in getView(), and the
 * click listener reads the tag at click time, so recycled buttons act on whatever row they show
 * now. Actions run against the controller held in MenuDialog.currentView.
 */
package com.minevel.Views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.minevel.Dolphin.R;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.Main.GlobalSettings;
import com.minevel.UserManager.UserManagerAdapter;
import com.minevel.Utilities.Action;
import com.minevel.Utilities.ActionManager;
import com.minevel.ViewsCustomFont.ButtonCustomFont;

import java.util.ArrayList;
import java.util.HashMap;

// Class for the list view adapter
public class MenuDialogAdapter extends BaseAdapter
{
    Context context;
    ArrayList<UserManagerAdapter> adapters;
    ArrayList<HashMap<String,Object>> menuOptions;
    MenuDialog menuDialog;
    
    public MenuDialogAdapter(Context context,MenuDialog menuDialog,ArrayList<HashMap<String,Object>> menuOptions)
    {
        this.context = context;
        this.menuDialog = menuDialog;
        this.menuOptions = menuOptions;
    }
    
    public Object getItem(int i)
    {
        return menuOptions.get(i);
    }
    
    public long getItemId(int i)
    {
        return (long)i;
    }
    
    public int getCount()
    {
        return menuOptions.size();
    }
    
    // Reuses convertView when one is passed in
    public View getView(int position, View convertView, ViewGroup parent)
    {
    	ButtonCustomFont view;
    
    	// A button and its click listener are created only when no recycled view is given; a
    	// recycled view keeps its listener and only gets a new tag and text below.
    	if(convertView == null)
    	{
    		view = new ButtonCustomFont(context);
    		view.setBackgroundResource(R.drawable.close_button_selector);
    		view.setTextColor(android.graphics.Color.WHITE);
    		
    		@SuppressWarnings("deprecation")
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(
    				AbsListView.LayoutParams.FILL_PARENT,AbsListView.LayoutParams.WRAP_CONTENT);
    	    
    	    view.setLayoutParams(params);
    	    
    	    // Phones scale a 40 px base height by the global image ratio, while tablets get a
    	    // fixed 70 px.
    	    if(!GlobalSettings.deviceIsTablet)
            	view.getLayoutParams().height =(int) (40*GlobalSettings.ratioForImages);
            else
            	view.getLayoutParams().height = 70;
    	    
    	    view.setOnClickListener(new View.OnClickListener() 
    	    {
    			public void onClick(View v)
    			{
    				try
    				{
    					// Dismissal errors are swallowed so the action below still runs.
    					menuDialog.dismiss();
    				}
    				catch(Exception e)
    				{
    					
    				}
    				
    				// The option map is read back from the tag of the clicked button, not captured
    				// from position, which keeps recycled buttons correct; a null action is
    				// skipped.
    				Action a = ActionManager.actionFromDictionary
    						((HashMap<String,Object>) v.getTag(R.id.listItem));
    				if(a != null)
    					ActionManager.getInstance().performAction(a, MenuDialog.currentView);
    				
    			}
    	    	
    	    });
    	    
    	    
    		
    	}
    	else
    	{
        	view = (ButtonCustomFont)convertView;
        }
    	
    	HashMap<String,Object> valueObject = menuOptions.get(position);
        
        //Add the content into this tag so you can access it from the click listener
        view.setTag(R.id.listItem, valueObject);
        
        // The button label is the localized value under key "t", with an empty string as the
        // default.
        String stringValue = GenericViewController.getVarValueLocalizedString(valueObject,valueObject,"t", "");
                
        view.setCustomText(stringValue);
        
        return view;
   
    }
}
