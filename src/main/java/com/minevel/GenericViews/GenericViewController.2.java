package com.minevel.GenericViews;

import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.DebugClass;
import com.minevel.CoreServices.SecuredStorage;
import com.minevel.DataManagement.DataSourceDelegate;
import com.minevel.DataManagement.XMLGetter;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.Action;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Views.CustomMenu;
import com.makeramen.RoundedImageView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Abstract layout that builds itself from a parsed XML description. It also serves as the data
 * source delegate and the menu item listener.
 */
public abstract class GenericViewController extends RelativeLayout implements DataSourceDelegate, CustomMenu.OnMenuItemSelectedListener{
	
	//region Variable definitions
	public HashMap<String, Object> configs = null;
	HashMap<String, Object> configModifiers = null;
	
	public Action genericAction;
	public ArrayList<HashMap<String, Object>> elements;
	ArrayList<HashMap<String, Object>> buttons, launchActions, visibleActions, hiddenActions, timelineActions, sections, menuElements, actionGroups, elementTemplate, functions;
	HashMap<String, Object> elementFavorite;
	
	boolean networkError;
	boolean shouldLoadElements = false;
	
	private static boolean shouldReloadOnAppear = false; //Used to reload view on appear when favorite has changed
	
	//Used to load hudless elements
	public boolean hudlessLoad = false;
	RoundedImageView hudlessLoadImageView = null;
	
	public MainActivity parentActivity;
	public String paramXml;
	//endregion
	
	//Handle data transfer
	//region
	@Override public void dataLoaded (String XMLContents){
		// The placeholder image is torn down once data arrives. Clearing the drawable callback
		// detaches the drawable from the view before the view is removed.
		if (hudlessLoad) {
			if (hudlessLoadImageView != null){
				if (hudlessLoadImageView.getBackground() != null){
					hudlessLoadImageView.getBackground().setCallback(null);
					hudlessLoadImageView.setBackgroundDrawable(null);
				}
				
				hudlessLoadImageView.setImageBitmap(null);
				removeView(hudlessLoadImageView);
				
				hudlessLoadImageView = null;
			}
		}
		
		HashMap<String, Object> parsedPars;
		
		// Null or empty contents leave all state untouched, including networkError.
		if (XMLContents != null && XMLContents.length() != 0) {
			//Parse file
			parsedPars = (new XMLGetter()).XMLParser(paramXml, XMLContents, new ArrayList<String>(Arrays.asList(new String[]{"e", "b", "cfg", "la", "ga", "s", "et", "ef", "me", "age", "func", "va", "ha", "tla"}))).responseHashMap;
			
			if (null != parsedPars) {
				DebugClass.Log("Interpreted received data: " + parsedPars.toString());
				
				// A non-empty "cfg" marks a full view description. Without it, the data is treated
				// as a list of load actions.
				if (UtilitiesClass.getWrapper(parsedPars, "cfg") != null && UtilitiesClass.getWrapper(parsedPars, "cfg").size() != 0) {
					networkError = false;
					
					//Create new elements and buttons arrays
					elements = UtilitiesClass.getWrapper(parsedPars, "e");
					
					if (elements != null){
						// Stores each element's position in the parsed order, so the value stays
						// the same after the list is later filtered.
						for (int i = 0; i < elements.size(); i++) {
							//Store position
							elements.get(i).put("listPosition", i);
						}
					}
					
					buttons = UtilitiesClass.getWrapper(parsedPars, "b");
					// Only the first "cfg" entry is used.
					configs = UtilitiesClass.getWrapper(parsedPars, "cfg").get(0);
					
					//AppCode fields
					launchActions = UtilitiesClass.getWrapper(parsedPars, "la");
					visibleActions = UtilitiesClass.getWrapper(parsedPars, "va");
					hiddenActions = UtilitiesClass.getWrapper(parsedPars, "ha");
					timelineActions = UtilitiesClass.getWrapper(parsedPars, "tla");
					
					if (UtilitiesClass.getWrapper(parsedPars, "ga") != null && UtilitiesClass.getWrapper(parsedPars, "ga").size() > 0){
						genericAction = ActionManager.actionFromDictionary(UtilitiesClass.getWrapper(parsedPars, "ga").get(0));
					} else {
						// Cleared explicitly, so a value from an earlier load does not survive a
						// reload.
						genericAction = null;
					}
					
					sections = UtilitiesClass.getWrapper(parsedPars, "s");
					menuElements = UtilitiesClass.getWrapper(parsedPars, "me");
					functions = UtilitiesClass.getWrapper(parsedPars, "func");
					actionGroups = UtilitiesClass.getWrapper(parsedPars, "age");
					
					elementTemplate = UtilitiesClass.getWrapper(parsedPars, "et");
					
					if (UtilitiesClass.getWrapper(parsedPars, "ef") != null && UtilitiesClass.getWrapper(parsedPars, "ef").size() > 0){
						elementFavorite = UtilitiesClass.getWrapper(parsedPars, "ef").get(0);
					} else {
						elementFavorite = null;
					}
					
					// Only ever set to true here. Once any load has a non-empty "lcst", the flag
					// stays true.
					if (!getVarValueString(configs, configs, "lcst", "").equals("")){
						shouldLoadElements = true;
					}
					
					// Modifiers overwrite parsed values. They are applied after the "lcst" check,
					// so they cannot change shouldLoadElements in this call.
					if (configModifiers != null){
						for (Map.Entry<String, Object> entry : configModifiers.entrySet()){
							configs.put(entry.getKey(), entry.getValue());
						}
					}
					
					// Called only after every field above has been reassigned.
					configureView();
				} else {
					//Start load action
					ArrayList<HashMap<String, Object>> loadActions = UtilitiesClass.getWrapper(parsedPars, "la");
					
					if (loadActions != null && loadActions.size()  > 0){
						for (int i = 0; i < loadActions.size(); i++) {
							// Actions run in document order, with this view as the caller.
							ActionManager.getInstance().performAction(ActionManager.actionFromDictionary(loadActions.get(i)), this);
						}
					} else {
						Toast.makeText(parentActivity, "Error parsing file for " + paramXml, Toast.LENGTH_LONG).show();
						networkError = true;
					}
					
				}
			}
		}
	}
	
	/**
	 * Returns the "fav_" variant of key only if it exists and the element's "itm" is in the
	 * favorites list of category "appc_favs" + "cat". For example, key "title" with cat "news"
	 * reads "fav_title" and checks "appc_favsnews". In every other case it returns the plain key
	 * with defaultValue.
	 */
	public static String stringForKeyWithFavoriteAlternative(final HashMap<String, Object> element, final HashMap<String, Object> configs, String key, String defaultValue){
		String value;
		
		//Handle favorite start
		if (element.containsKey("itm") || configs.containsKey("itm")){
			value = getVarValueString(element, configs, "fav_" + key, null);
			
			if (value != null){
				//Has a value
				shouldReloadOnAppear = true;
				
				String categoryName = "appc_favs" + getVarValueString(element, configs, "cat", "");
				
				@SuppressWarnings("unchecked") ArrayList<HashMap<String, Object>> favs = (ArrayList<HashMap<String, Object>>) ACoreServices.getFromSharedPreferences(categoryName, new ArrayList<HashMap<String, Object>>());
				
				if (favs.size() > 0){
					for (int i = 0; i < favs.size(); i++){
						HashMap<String, Object> fv = favs.get(i);
						
						if (fv.containsKey("itm") && fv.get("itm").equals(element.get("itm"))){
							return value;
						}
					}
				}
			}
		}
		
		value = getVarValueString(element, configs, key, defaultValue);
		
		return value;
	}
	
	private void registerForFavoritesChangedNotifications(){
		// Unregistering first keeps the receiver from being registered twice when this is called
		// again.
		if (favoritesChangedNotifications != null) {
			LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(favoritesChangedNotifications);
			LocalBroadcastManager.getInstance(parentActivity).registerReceiver(favoritesChangedNotifications, new IntentFilter("favoritesChangedNotifications"));
		}
	}
	
	/**
	 * Returns true when the element must be dropped. The checks run in order: products, favorite
	 * categories, favorite elements, then tags, and the first decisive one returns. Within each
	 * pair, the negated key ("nprod", "nfavcat", "nsk") wins over the positive key when both are
	 * present.
	 */
	private boolean shouldRemoveElement(HashMap<String, Object> element, HashMap<String, Object> dataStore){
		///Handle product purchases
		//NOT Product. Remove if product purchased
		if (element.containsKey("nprod")){
			String nprod_temp = getString(element, "nprod");
			
			String prods[];
			
			if (nprod_temp.contains("::")){
				// Lists are separated by "::". The -1 limit keeps empty items, so "a::" gives
				// ["a", ""], and the length check below skips the empty one.
				prods = nprod_temp.split("::", -1 );
			} else {
				prods = new String [] {nprod_temp};
			}
			
			for (int i = 0; i < prods.length; i++) {
				String prod = prods[i];
				if (prod.length() > 0){
					//Find if we already have a bundle with this key
					if (SecuredStorage.getSecuredBundle(prod) != null){
						return true;
					}
				}
			}
		} else if (element.containsKey("prod")) {//Product. Remove if product purchased
			String prod_temp = getString(element, "prod");
			
			String prods[];
			
			if (prod_temp.contains("::")){
				prods = prod_temp.split("::", -1 );
			} else {
				prods = new String [] {prod_temp};
			}
			
			for (int i = 0; i < prods.length; i++) {
				String prod = prods[i];
				if (prod.length() > 0){
					//Find if we already have a bundle with this key
					if (SecuredStorage.getSecuredBundle(prod) != null){
						return true;
					}
				}
			}
		}
		
		///Handle Favorite Categories
		if (element.containsKey("nfavcat")){//NOT Favorited Category. Remove if favorited category
			String nfavcat_temp = getString(element, "nfavcat");
			
			String cats[];
			
			if (nfavcat_temp.contains("::")){
				cats = nfavcat_temp.split("::", -1 );
			} else {
				cats = new String [] {nfavcat_temp};
			}
			
			for (int i = 0; i < cats.length; i++){
				String categoryName = "appc_favs" + cats[i];
				
				@SuppressWarnings("unchecked") ArrayList<HashMap<String, Object>> favs = (ArrayList<HashMap<String, Object>>) ACoreServices.getFromSharedPreferences(categoryName, new ArrayList<HashMap<String, Object>>());
				
				if (favs.size() > 0){
					//This means we have favorites in this category
					//Don't create this button
					return true;
				}
			}
		} else if (element.containsKey("favcat")){ // Favorited Category. Remove if NOT favorited category
			String favcat_temp = getString(element, "favcat");
			
			String cats[];
			
			if (favcat_temp.contains("::")){
				cats = favcat_temp.split("::", -1 );
			} else {
				cats = new String [] {favcat_temp};
			}
			
			for (int i = 0; i < cats.length; i++){
				String categoryName = "appc_favs" + cats[i];
				
				@SuppressWarnings("unchecked") ArrayList<HashMap<String, Object>> favs = (ArrayList<HashMap<String, Object>>) ACoreServices.getFromSharedPreferences(categoryName, new ArrayList<HashMap<String, Object>>());
				
				if (favs.size() > 0){
					//This means we have favorites in this category
					//Keep this button
					return false;
				}
			}
			
			// Reached only when none of the listed categories holds a favorite.
			return true;
		}
		
		//Not Favorited.Remove if favorited
		if (element.containsKey("itm")){
			if (element.containsKey("nfavel")){
				String categoryName = "appc_favs" + getString(element, "nfavel");
				
				@SuppressWarnings("unchecked") ArrayList<HashMap<String, Object>> favs = (ArrayList<HashMap<String, Object>>) ACoreServices.getFromSharedPreferences(categoryName, new ArrayList<HashMap<String, Object>>());
				
				if (favs.size() > 0){
					//This means we have favorites in this category
					//Check if this element is in the favorites list
					
					for (int i = 0; i < favs.size(); i++){
						HashMap<String, Object> fv = favs.get(i);
						
						if (fv.containsKey("itm") && fv.get("itm").equals(element.get("itm"))){
							//Don't create this button
							return true;
						}
					}
				}
			} else if (element.containsKey("favel")){//Favorited.Remove if not favorited
				String categoryName = "appc_favs" + getString(element, "favel");
				
				@SuppressWarnings("unchecked") ArrayList<HashMap<String, Object>> favs = (ArrayList<HashMap<String, Object>>) ACoreServices.getFromSharedPreferences(categoryName, new ArrayList<HashMap<String, Object>>());
				
				if (favs.size() > 0){
					//This means we have favorites in this category
					//Check if this element is in the favorites list
					
					for (int i = 0; i < favs.size(); i++){
						HashMap<String, Object> fv = favs.get(i);
						
						if (fv.containsKey("itm") && fv.get("itm").equals(element.get("itm"))){
							//Keep this button
							return false;
						}
					}
					
					return true;
				} else {
					// With "favel", an empty category removes the element.
					return true;
				}
			}
		}
		///End Favorites
		
		//Handle tags
		if (element.containsKey("sk")){
			String sk_temp = getString(element, "sk");
			
			String keys[];
			
			if (sk_temp.contains("::")){
				keys = sk_temp.split("::", -1 );
			} else {
				keys = new String [] {sk_temp};
			}
			
			//Display if all keys exist in data store
			for (int i = 0; i < keys.length; i++) {
				if (!dataStore.containsKey(keys[i])){
					return true;
				}
			}
		} else if (element.containsKey("nsk")) {
			String nsk_temp = getString(element, "nsk");
			
			String keys[];
			
			if (nsk_temp.contains("::")){
				keys = nsk_temp.split("::", -1 );
			} else {
				keys = new String [] {nsk_temp};
			}
			
			//Display if no key exists in data store
			for (int i = 0; i < keys.length; i++) {
				if (dataStore.containsKey(keys[i])){
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Filters the list in place and resolves the "and" and "pad" key overrides on each remaining
	 * element. A null list is ignored.
	 */
	private void processTagsArray(ArrayList<HashMap<String, Object>> uelements){
		if (uelements != null){
			ArrayList<HashMap<String, Object>> toRemove = new ArrayList<>();
			HashMap<String, Object> dataStore = SecuredStorage.getSecuredBundle("datastore");
			
			// A missing data store counts as empty. Then every "sk" element is dropped and no
			// "nsk" element is.
			if (dataStore == null){
				dataStore = new HashMap<>();
			}
			
			int i;
			
			for (i = 0; i < uelements.size(); i++) {
				HashMap<String, Object> element = uelements.get(i);
				
				//Schedule elements that should be removed
				if (shouldRemoveElement(element, dataStore)){
					toRemove.add(element);
				}
				
				//Also check for properly initialized toggle buttons
				if (buttons != null && buttons.contains(element)){
					if (element.containsKey("afavcat")){
						String categoryName = "appc_favs" + getString(element, "afavcat");
						
						@SuppressWarnings("unchecked") ArrayList<HashMap<String, Object>> favs = (ArrayList<HashMap<String, Object>>) ACoreServices.getFromSharedPreferences(categoryName, new ArrayList<HashMap<String, Object>>());
						
						if (favs.size() > 0){
							for (int j = 0; j < favs.size(); j++){
								HashMap<String, Object> fv = favs.get(j);
								
								if (fv.get("itm") != null && element.get("afavitm") != null && getString(fv, "itm").equals(getString(element, "afavitm"))){
									
									// A favorite stored without "appc_favs_key" matches on "itm"
									// alone.
									if ((fv.get("appc_favs_key") != null && element.get("afavkey") != null && getString(fv, "appc_favs_key").equals(getString(element, "afavkey"))) || fv.get("appc_favs_key") == null ){
										toggleb_(new ArrayList<>(Arrays.asList(new String[]{"" + buttons.indexOf(element)})));
									}
								}
							}
						}
					} else if (element.containsKey("aformgid") && element.containsKey("aformkey")) {
						HashMap<String, Object> gidData = UtilitiesClass.dataForForm(getString(element, "aformgid"));
						
						if (getVarValueString(gidData, gidData, "aformkey", "").length()  > 0){
							toggleb_(new ArrayList<>(Arrays.asList(new String[]{"" + buttons.indexOf(element)})));
						}
					}
				}
				
				//Find tags with and***
				HashMap<String, Object> elementTemp = new HashMap<>(element);
				
				// Iterates over a snapshot, because putting into element while walking its own
				// keySet would throw ConcurrentModificationException. "andtitle" overwrites
				// "title".
				for (String key: elementTemp.keySet()){
					if (key.startsWith("and")){
						element.put(key.substring(3, key.length()), elementTemp.get(key));
					}
				}
				
				//Find tags with pad***
				if (GlobalSettings.deviceIsTablet){
					// Runs after the "and" pass, so on tablets a "pad" value wins over an "and"
					// value for the same key.
					for (String key: elementTemp.keySet()){
						if (key.startsWith("pad")){
							element.put(key.substring(3, key.length()), elementTemp.get(key));
						}
					}
				}
			}
			
			//Remove all elements scheduled for removal
			for (i = 0; i < toRemove.size(); i++){
				uelements.remove(toRemove.get(i));
			}
		}
	}
	
	private void processTags(){
		//Find tags with and***
		if (configs != null) {
			// Iterates over a copy for the same reason as in processTagsArray.
			HashMap<String, Object> cfgTemp = new HashMap<>(configs);
			
			for (String key : cfgTemp.keySet()) {
				if (key.startsWith("and")) {
					configs.put(key.substring(3, key.length()), cfgTemp.get(key));
				}
			}
		}
		
		if (GlobalSettings.deviceIsTablet && configs != null){
			HashMap<String, Object> cfgTemp = new HashMap<>(configs);
			
			for (String key: cfgTemp.keySet()){
				if (key.contains("pad") && !key.equals("padvt")){
					configs.put(key.substring(3, key.length()), cfgTemp.get(key));
				}
			}
		}
		
		//Process properties from arrays
		processTagsArray(buttons);
		processTagsArray(elements);
		processTagsArray(menuElements);
		processTagsArray(hiddenActions);
		processTagsArray(visibleActions);
		processTagsArray(launchActions);
		processTagsArray(timelineActions);
	}
	//endregion
	
}
