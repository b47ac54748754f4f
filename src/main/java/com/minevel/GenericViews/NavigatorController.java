/*
 * Turns a DataRequest into a new on-screen view. One of four entry methods sets the navigation
 * type and hands the request to the shared DataSource, with this object as delegate, and the
 * response comes back in dataLoaded or failed. dataLoaded hides the loading indicator and parses
 * the XML into keyed lists. It builds a GenericViewController from the first "cfg" entry plus
 * those lists, then pushes, replaces, replaces all or shows it modally, through the nearest usable
 * widget parent or the activity. Without a "cfg" entry it only runs the "la" actions; callers must
 * set request and delegate, a GenericViewController, before calling an entry method.
 */
package com.minevel.GenericViews;

import android.content.Intent;
import android.widget.Toast;

import com.minevel.CoreServices.DebugClass;
import com.minevel.DataManagement.DataRequest;
import com.minevel.DataManagement.DataSource;
import com.minevel.DataManagement.DataSourceDelegate;
import com.minevel.DataManagement.HudManager;
import com.minevel.DataManagement.RequestResponse;
import com.minevel.DataManagement.XMLGetter;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.UtilitiesClass;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NavigatorController implements DataSourceDelegate {
	
	/**
	 * Animation codes; when no animation is set, dataLoaded stores AnimDefaultReplace for both
	 * replace types and AnimDefaultPush otherwise, as the number turned into text.
	 */
	public static final int AnimNone = -99;
	public static final int AnimDefaultModal = -2;
	public static final int AnimDefaultReplace = -1;
	public static final int AnimDefaultPush = 0;
	
	/**
	 * navigationType holds one of these and picks the branch of dataLoaded that places the new
	 * view; cleanup restores push.
	 */
	public static final int kAPSNavigationTypePush = 1;
	public static final int kAPSNavigationTypeModal = 2;
	public static final int kAPSNavigationTypeReplace = 3;
	public static final int kAPSNavigationTypeReplaceAll = 4;
	
	/**
	 * Passed to UtilitiesClass.getViewControllerOfType when building the new view; the final push,
	 * replace and modal calls go through the delegate's own parentActivity instead.
	 */
	public MainActivity parentActivity;
    /**
     * Cast to GenericViewController in dataLoaded and failed, so it must be one; it receives
     * launch actions, gives the new view its parentAvi and is the start of the widget-parent walk.
     */
    public Object delegate = null;
    
	/**
	 * Set to null by cleanup after every handled response, so a fresh request must be assigned
	 * before each navigation.
	 */
	public DataRequest request = null;
	/**
	 * Copied to the new view for every type except modal, so views opened from a modal view stay
	 * flagged modal.
	 */
	public boolean isModal = false;
	/**
	 * When true, tablets read "vt" rather than "padvt"; cleanup sets it back to false.
	 */
	private boolean forceMaster = false;
	/**
	 * Entries overwrite matching keys of the first "cfg" dictionary and are also handed to the new
	 * view.
	 */
	private HashMap<String,Object> configModifiers = null;
	
	private int navigationType = kAPSNavigationTypePush;
	
	/**
	 * Each entry method does nothing while this is true; cleanup sets it false.
	 */
	boolean started = false;
	
	/**
	 * Animation code as text; when null, dataLoaded picks the default for the navigation type.
	 */
	String animation = null;
	
	public NavigatorController (MainActivity parent)
	{
		parentActivity = parent;
	}
	
	/**
	 * Uses whatever navigationType is current, which is push after construction or cleanup.
	 */
	public void navigate()
	{
		if (!started)
		{
			DebugClass.Log("Request to navigate to path " + request.resource);
			
			// Registering this object routes the asynchronous response to dataLoaded or failed.
			request.delegate = this;
			DataSource.getInstance().GetData(request);
		}
	}
	
	public void modal()
	{
		if (!started)
		{
			DebugClass.Log("Request for modal view with path " + request.resource);
			
			// The type is set before GetData so it is in place when the response arrives.
			navigationType = kAPSNavigationTypeModal;
			
			request.delegate = this;
			DataSource.getInstance().GetData(request);
		}
	}
	
	public void replace()
	{
		if (!started)
		{
			DebugClass.Log("Request to replace current view with view at path " + request.resource);
			
			navigationType = kAPSNavigationTypeReplace;
			
			request.delegate = this;
			DataSource.getInstance().GetData(request);
		}
	}
	
	public void replaceAll()
	{
		if (!started)
		{
			DebugClass.Log("Request to replace all current view with view at path " + request.resource);
			
			navigationType = kAPSNavigationTypeReplaceAll;
			
			request.delegate = this;
			DataSource.getInstance().GetData(request);
		}
	}
	
	/**
	 * Resets per-navigation state so the controller can be reused; parentActivity, delegate and
	 * isModal are kept.
	 */
	public void cleanup()
	{
		if (request != null)
			request = null;
		
		if (animation != null)
			animation = null;
		
		if (configModifiers != null)
			configModifiers = null;
		
		started = false;
		navigationType = kAPSNavigationTypePush;
		forceMaster = false;
	}
	
	@Override
	public void dataLoaded(String XMLContents) {
		// A response arriving after cleanup only hides the regular HUD.
		if (request == null)
		{
			HudManager.getInstance().hideHud();
			return;
		}
		
		//hide loading modal
		if (request.hud == DataRequest.APSHudType.kAPSHudTypeRegular)
			HudManager.getInstance().hideHud();
		else if (request.hud == DataRequest.APSHudType.kAPSHudTypeSpinner)
			HudManager.getInstance().hideSpinner(request.hudID);
		
		// Empty content returns without cleanup, so request and the other settings stay set.
		if (XMLContents == null || XMLContents.length() == 0)
			return;
		
		// The list names the keys whose entries are later read through UtilitiesClass.getWrapper.
		HashMap<String, Object> rdict = new XMLGetter().XMLParser(request.resource, XMLContents, new ArrayList<String>(
				Arrays.asList("e", "b", "cfg", "la", "ga", "s", "et", "ef", "me", "age", "func", "va", "ha", "tla"))).responseHashMap;
		
		if (rdict == null)
			return;
		
		DebugClass.Log("Interpreted received data: " + rdict.toString());
		
		// No "cfg" means no view to build; each "la" dictionary is run in order as an action for
		// the delegate.
		if (UtilitiesClass.getWrapper(rdict, "cfg") == null || UtilitiesClass.getWrapper(rdict, "cfg").size() == 0)
		{
			DebugClass.Log("No view configuration found, attempting to execute launch actions...");
			
			ArrayList<HashMap<String, Object>> la = UtilitiesClass.getWrapper(rdict, "la");
			if(la != null){
				for (int i = 0; i < la.size(); i++) {
					ActionManager.getInstance().performAction(ActionManager.actionFromDictionary(la.get(i)), delegate);
				}
			}
			
			cleanup();
			return;
		}
		
		// Only the first "cfg" dictionary is used, and it is changed in place.
		HashMap<String,Object> temp_dict = (HashMap<String, Object>) UtilitiesClass.getWrapper(rdict, "cfg").get(0);
		
		// Modifiers win over the response: cfg {x: 1, y: 3} with modifiers {x: 2} becomes {x: 2,
		// y: 3}.
		if (configModifiers != null)
		{
			Iterator iter = configModifiers.entrySet().iterator();
	        while (iter.hasNext()) {
	        	Map.Entry<String, Object> mEntry = (Map.Entry<String, Object>) iter.next();
	            temp_dict.put(mEntry.getKey(), mEntry.getValue());
	        }
		}
        
		String vt;
		
		//On tablets, prefer padvt over vt (view type) unless the master is forced
		if (GlobalSettings.deviceIsTablet && temp_dict.get("padvt") != null && !forceMaster)
		{
			vt = GenericViewController.getString(temp_dict, "padvt");
		}
		else
		{
			vt = GenericViewController.getString(temp_dict, "vt");
		}
		
		Intent intent = new Intent();
		
		intent.putExtra("paramXml", request.resource);
		
		GenericViewController newView = UtilitiesClass.getViewControllerOfType(parentActivity, vt, intent);
		
		newView.dispatch = request.dispatch;
        
        // A missing "avi" gets the current time in milliseconds as text; it is written into
        // temp_dict because the push and replace calls below read it from there.
        if (temp_dict.get("avi") == null)
        	temp_dict.put("avi", "" + System.currentTimeMillis());
        
        newView.avi = temp_dict.get("avi").toString();
        newView.configs = temp_dict;
		
        // Taken from the delegate before any split-detail swap of exec.
        newView.parentAvi = ((GenericViewController)delegate).avi;
        newView.paramXml = request.resource;
        
        if (configModifiers != null)
			newView.configModifiers = configModifiers;
        
        // Any "lcst" value, whatever it holds, turns on element loading.
        if (temp_dict.get("lcst") != null)
        	newView.shouldLoadElements = true;
        
        newView.elements = UtilitiesClass.getWrapper(rdict, "e");
        
        // Each element gets its index under "listPosition"; the third element gets 2.
        if (newView.elements != null)
        {
	        for (int i = 0; i < newView.elements.size(); i++)
	        	newView.elements.get(i).put("listPosition", i);
        }
        
        
        newView.buttons = UtilitiesClass.getWrapper(rdict, "b");
        newView.launchActions = UtilitiesClass.getWrapper(rdict, "la");
        newView.visibleActions = UtilitiesClass.getWrapper(rdict, "va");
        newView.hiddenActions = UtilitiesClass.getWrapper(rdict, "ha");
        newView.timelineActions = UtilitiesClass.getWrapper(rdict, "tla");
        newView.sections = UtilitiesClass.getWrapper(rdict, "s");
        newView.elementTemplate = UtilitiesClass.getWrapper(rdict, "et");
        // Only the first "ef" dictionary, and below only the first "ga" dictionary, is used.
        if (UtilitiesClass.getWrapper(rdict, "ef") != null && UtilitiesClass.getWrapper(rdict, "ef").size() > 0)
        	newView.elementFavorite = (HashMap<String,Object>)UtilitiesClass.getWrapper(rdict, "ef").get(0);
        newView.actionGroups = UtilitiesClass.getWrapper(rdict, "age");
        newView.menuElements = UtilitiesClass.getWrapper(rdict, "me");
        newView.functions = UtilitiesClass.getWrapper(rdict, "func");
        ArrayList<HashMap<String,Object>> genericAction = UtilitiesClass.getWrapper(rdict, "ga");
        
        if (genericAction != null && genericAction.size() > 0)
        	newView.genericAction = ActionManager.actionFromDictionary(genericAction.get(0));
        
        newView.attachedRequestData = request.data;
        newView.locationRequestData = request.sendLocation;
        newView.locationRequestAccuracy = request.accuracy;
        
        //realize action requester, if exists
        if (ActionManager.lastActionRequester != null)
        {
	        // The new view inherits the requester's selected index as page, even -1; the selected
	        // element is copied only when that index is non-negative and within its elements.
	        GenericViewController lastAR = (GenericViewController)GlobalSettings.activeViews.get(ActionManager.lastActionRequester);
	        
	        if (lastAR != null)
	        {
		        newView.page = lastAR.selectedItem;
		        
		        if (lastAR.selectedItem != -1 && lastAR.selectedItem < lastAR.elements.size())
		        	newView.parentElement = lastAR.elements.get(lastAR.selectedItem);
		        
		        newView.passedData = lastAR.passedData;
	        }
        }
        
        // exec is the view whose container receives the new view; it may become the split detail
        // view or be walked up through widget parents.
        GenericViewController exec = (GenericViewController)delegate;
		
        //check to see if exec view was split master, and apply new views to detail pane
        if (exec.isSplitMaster)
        {
        	newView.avi += "_splitdetails";
        	
        	//force replace on the detail pane
        	navigationType = kAPSNavigationTypeReplace;
        	
        	for (GenericViewController gvc : GlobalSettings.activeViews.values())
        	{
	        	if (gvc.navz.equals(exec.avi + "_splitdetails"))
	        	{
	        		exec = gvc;
	        		break;
	        	}
        	}
        }
        
        // Modal views skip the widget-parent walk and go straight to the delegate's activity.
        if (navigationType == kAPSNavigationTypeModal)
        {
        	newView.isModal = true;
        }
        else
        	newView.isModal = isModal;
        
        if (animation == null)
        {
        	if (navigationType == kAPSNavigationTypeReplace || navigationType == kAPSNavigationTypeReplaceAll)
        		animation = AnimDefaultReplace + "";
        	else
        		animation = AnimDefaultPush + "";
        }
        
        // Climbs widget parents until a view has a parent and does not ignore navigation configs;
        // for example, if A ignores configs and its parent W has no parent, exec becomes W and the
        // activity pushes.
        if (navigationType == kAPSNavigationTypePush)
        {
        	boolean ok = true;
        	
        	while (ok)
        	{
        		if (exec.widgetParent != null && !exec.ignoreNavigationConfigs)
	        	{
	        		newView.lastAnimation = animation;
	        		exec.widgetParent.push(newView, temp_dict.get("avi").toString(), exec);
	        		
	        		ok = false;
	        	}
	        	else if (exec.widgetParent != null)
	        	{
	        		exec = exec.widgetParent;
	        	}
	        	else
	        	{
	        		newView.lastAnimation = animation;
	        		((GenericViewController)delegate).parentActivity.push(newView);
	        		ok = false;
	        	}
        	}
        }
        else if (navigationType == kAPSNavigationTypeReplace)
        {
        	boolean ok = true;
        	
        	while (ok)
        	{
        		if (exec.widgetParent != null && !exec.ignoreNavigationConfigs)
	        	{
	        		newView.lastAnimation = animation;
	        		exec.widgetParent.replace(newView, temp_dict.get("avi").toString(), exec);
	        		
	        		ok = false;
	        	}
	        	else if (exec.widgetParent != null)
	        	{
	        		exec = exec.widgetParent;
	        	}
	        	else
	        	{
	        		newView.lastAnimation = animation;
	        		((GenericViewController)delegate).parentActivity.replace(newView, (((GenericViewController)delegate).avi));
	        		ok = false;
	        	}
        	}
        }
        else if (navigationType == kAPSNavigationTypeReplaceAll)
        {
        	boolean ok = true;
        	
        	while (ok)
        	{
        		if (exec.widgetParent != null && !exec.ignoreNavigationConfigs)
	        	{
	        		newView.lastAnimation = animation;
	        		exec.widgetParent.replaceAll(newView, temp_dict.get("avi").toString(), exec);
	        		
	        		ok = false;
	        	}
	        	else if (exec.widgetParent != null)
	        	{
	        		exec = exec.widgetParent;
	        	}
	        	else
	        	{
	        		newView.lastAnimation = animation;
	        		((GenericViewController)delegate).parentActivity.poptr();
	        		((GenericViewController)delegate).parentActivity.replace(newView, (((GenericViewController)delegate).avi));
	        		ok = false;
	        	}
        	}
        }
        else if (navigationType == kAPSNavigationTypeModal)
        {
        	((GenericViewController)delegate).parentActivity.modal(newView, temp_dict.get("avi").toString());
        }
        
        // Runs only after the view is placed; the new view still holds the config and lists taken
        // from rdict.
        cleanup();
	}

	@Override
	public void failed(RequestResponse error) {
		// The toast runs before the null check and reads the delegate's activity, so delegate must
		// be set even when request is already null.
		Toast.makeText(((GenericViewController)delegate).parentActivity, "NavigatorController Error: " + error.errorMessage, Toast.LENGTH_SHORT).show();
		
		if (request == null)
		{
			HudManager.getInstance().hideHud();
			return;
		}
		
		//hide loading modal
		if (request.hud == DataRequest.APSHudType.kAPSHudTypeRegular)
			HudManager.getInstance().hideHud();
		else if (request.hud == DataRequest.APSHudType.kAPSHudTypeSpinner)
			HudManager.getInstance().hideSpinner(request.hudID);
		
		// Resets state after the HUD is hidden, so the next navigation starts from the defaults.
		cleanup();
	}

}
