package com.minevel.GenericViews;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.CoreGlobalSettings;
import com.minevel.CoreServices.DebugClass;
import com.minevel.CoreServices.SecuredStorage;
import com.minevel.DataManagement.DataRequest;
import com.minevel.DataManagement.DataSourceDelegate;
import com.minevel.DataManagement.HudManager;
import com.minevel.Dolphin.R;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.UserManager.SocialLoginDialog;
import com.minevel.UserManager.UserManagerAdapter;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Views.CustomMenu;
import com.minevel.Views.MenuDialog;
import com.minevel.Views.SearchDialog;
import com.minevel.Views.StoreWindow;
import com.minevel.ViewsCustomFont.TextViewCustomFont;
import com.aviary.android.feather.FeatherActivity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.robotmedia.billing.BillingController;

public abstract class GenericViewController extends RelativeLayout implements DataSourceDelegate,CustomMenu.OnMenuItemSelectedListener {
	
	public ArrayList<HashMap<String, Object>> elements;	
	public HashMap<String, Object> configs=null;
	public int page=0;
	ArrayList<HashMap<String, Object>> menuElements;
	public MainActivity parentActivity;
	public String paramXml;
	public boolean portraitAllowed=GlobalSettings.portraitAllowed;
	public boolean landscapeAllowed=GlobalSettings.landscapeAllowed;
	public WidgetViewController widgetParent=null;
	public CustomMenu mMenu=null;
	
	
	
	public void sswt_i_d_t_(ArrayList<String> argumentArray){
		
		if (GlobalSettings.billingEnabled){
		
			
			if (GlobalSettings.directBuy){
				
				
				
				
				int type= Integer.parseInt(argumentArray.get(3));
				
				boolean isSubscription=false;
				
				// product types 2 and 4 are subscriptions
				if ((type==2) | (type==4)) {
					isSubscription=true;
				}
				
				if ((isSubscription) & (GlobalSettings.subscriptionBillingEnabled)){
					
					BillingController.requestSubscription(parentActivity, GlobalSettings.storeAction.product, true, null);

					
				} else if (!isSubscription){
					
					BillingController.requestPurchase(parentActivity, GlobalSettings.storeAction.product, true, null);

					
				}
			
			} else  {
				
				StoreWindow sw=new StoreWindow(parentActivity, argumentArray);
				sw.show();
				
			}
	
	
		} else {
		
			ArrayList<String> argArrayForAlert = new ArrayList<String>();
	    	argArrayForAlert.add("Cannot make purchases on this device!");
	    	alert_(argArrayForAlert);
		
		}
	}
	
	
	public void activateProduct_uses_until_receipt_(ArrayList<String> argumentArray) {
		
		//lets save new stuff
		SecuredStorage.putSecuredBundle(argumentArray.get(0), "uses", argumentArray.get(1));
		SecuredStorage.putSecuredBundle(argumentArray.get(0), "until", argumentArray.get(2));
    	
		
		if (GlobalSettings.storeAction!=null){
			new ActionManager().performAction(GlobalSettings.storeAction, GlobalSettings.storeAction.target);
			GlobalSettings.storeAction=null;
		}
		
		BillingController.confirmPurchases(parentActivity);
		
		

	}
	
	public void deactivateProduct_(ArrayList<String> argumentArray) {
		
		SecuredStorage.removeSecuredBundle(argumentArray.get(0));
		BillingController.confirmPurchases(parentActivity);
		
	}
	
	public void login(ArrayList<String> argumentArray) {
		
		try {
			
			SocialLoginDialog.getInstance().show(CoreGlobalSettings.getFragmentManager(), "sociallogindialog");
			
		} catch (Exception e) {
			
			
			
		}
		
	}
	
	public void li_(ArrayList<String> argumentArray) {
		
		UserManagerAdapter adapter;
		
		for (int i=0;i<GlobalSettings.userManager.adapters.size();i++) {
			adapter = GlobalSettings.userManager.adapters.get(i);
			
			if (((String)adapter.uidName()).equals(argumentArray.get(0))) {
				adapter.login();
				break;
			}
		}
		

	}
	
	public void lo_(ArrayList<String> argumentArray) {
		
		UserManagerAdapter adapter;
		
		for (int i=0;i<GlobalSettings.userManager.adapters.size();i++) {
			adapter = GlobalSettings.userManager.adapters.get(i);
			
			if (((String)adapter.uidName()).equals(argumentArray.get(0))) {
				adapter.logout();
				break;
			}
		}
		
		GlobalSettings.userManager.setUserInfo("no", "logged");
		
	}
	
	
	public void tl_(ArrayList<String> argumentArray) {
		
		UserManagerAdapter adapter;
		
		for (int i=0;i<GlobalSettings.userManager.adapters.size();i++) {
			adapter = GlobalSettings.userManager.adapters.get(i);
			
			if (((String)adapter.uidName()).equals(argumentArray.get(0))) {
				
				if (adapter.isLogged) {
					adapter.logout();
				} else {
					adapter.login();
				}
				
				break;
				
			}
		}
		
		
	}
	
	public void sud_k_(ArrayList<String> argumentArray) {
		GlobalSettings.userManager.setUserInfo((String)argumentArray.get(0), (String)argumentArray.get(1));
	}
	public void rudk_(ArrayList<String> argumentArray) {
		GlobalSettings.userManager.removeUserInfoKey((String)argumentArray.get(0));
	}
	
	
	public void setUserInfo_forKey_(ArrayList<String> argumentArray) {
		sud_k_(argumentArray);
	}
	
	public void share (ArrayList<String> argumentArray){
		share_(null);
	}
	
	public void share_(ArrayList<String> argumentArray){
		
		
		HashMap<String, Object> widgetDictionary=elements.get(page);
		
		ArrayList<String> argArray = new ArrayList<String>(Arrays.asList(
	            getVarValueString(widgetDictionary, widgetDictionary, "n", null), 
	            getVarValueString(widgetDictionary, widgetDictionary, "d", null),
	            getVarValueString(widgetDictionary, widgetDictionary, "url", null),
	            getVarValueString(widgetDictionary, widgetDictionary, "i", null),
	            (argumentArray!=null) ? (String) argumentArray.get(0) : null ));
		
		share_t_u_i_s_ (argArray);
		
	}
	
	//(url and text)
	
	public void share_t_u_ (ArrayList<String> a){
		
		share_t_u_i_s_at_al_ga_go_m_p_(a);
		
	}
	
	//image
	public void share_t_u_i_ (ArrayList<String> a){
		
		share_t_u_i_s_at_al_ga_go_m_p_(a);
		
	}
	
	//social network name
	public void share_t_u_i_s_ (ArrayList<String> a){
		
		share_t_u_i_s_at_al_ga_go_m_p_(a);
		
	}
	
	
	public void share_t_u_i_s_at_al_ga_go_m_p_ (ArrayList<String> a){
		
		
		HashMap<String, Object> item=new HashMap<String, Object>();
		
		item.put("title", (a.get(0)!=null) ? (String) a.get(0) : "");
    	
    	item.put("text", (a.get(1)!=null) ? (String) a.get(1) : "");
    	
    	item.put("url", (a.get(2)!=null) ? (String) a.get(2) : GlobalSettings.appUrl);
    	
    	if (a.size()>3){ 
    		item.put("itemimage", (a.get(3)!=null) ? (String) a.get(3) : null);
    	}
    	
    	
    	
    	if (a.size()>4){ 
    		item.put("provider", (a.get(4)!=null) ? (String) a.get(4) : null);
    	}
    	
    	
    	item.put("itemType", "content");
    	
		//at
		if ((a.size()>5) && a.get(5)!=null)
			item.put("at", a.get(5));
		
		//al
		if ((a.size()>6) && a.get(6)!=null)
			item.put("al", a.get(6));
		
		//ga
		if ((a.size()>7) && a.get(7)!=null)
			item.put("ga", a.get(7));
		
		//go
		if ((a.size()>8) && a.get(8)!=null)
			item.put("go", a.get(8));
		
		//m
		if ((a.size()>9) && a.get(9)!=null)
			item.put("m", a.get(9));
		
		//p
		if ((a.size()>10) && a.get(10)!=null)
			item.put("p", a.get(10));
		
		
    	GlobalSettings.userManager.loginAndExecuteShare(item);
	}
	
	
	
	public void search(ArrayList<String> argumentArray) {
		

		HashMap<String, Object> xAction=new HashMap<String, Object>();
		xAction.put("act","search");
		xAction.put("avi", configs.get("avi"));
		xAction.put("xmlname", paramXml);
		
		try {
			
			SearchDialog.getInstance(xAction).show(CoreGlobalSettings.getFragmentManager(), "searchdialog");
			
		} catch (Exception e) {
			
			
			
		}
		
		
	}
	
	public void advsearch(ArrayList<String> argumentArray) {
		

		
		HashMap<String, Object> xAction=new HashMap<String, Object>();
		xAction.put("act","advsearch");
		xAction.put("avi", configs.get("avi"));
		xAction.put("xmlname", paramXml);
		
		try {

			SearchDialog.getInstance(xAction).show(CoreGlobalSettings.getFragmentManager(), "searchdialog");
			
			
		} catch (Exception e) {
			
			
			
		}
		
		
	}
	
	public void s_k_gid_(ArrayList<String> a) {
	
    	
		UtilitiesClass.putDataToGID((String) a.get(2) ,(String) a.get(1) , (String) a.get(0));
    	
	}
	
	
	public void sgid_(ArrayList<String> a) {
	
    	int iterator=1;
    	String gid=(String) a.get(0);
    	//check if arguments count is correct
    	
    	if ((a.size()>1) && (((a.size()-1)%2)==0)){
    		
	    	while (iterator<a.size()){
	    		UtilitiesClass.putDataToGID(gid ,(String) a.get(iterator+1) , (String) a.get(iterator));
	    		iterator+=2;
	    	}
    	
    	}
	
    	
	}
	
	//remove all data from GID
	public void rgid_(ArrayList<String> a) {
		
		HashMap<String, Object> formData;
		
		formData=UtilitiesClass.getAllDataFromGID(a.get(0));
		
		for (Map.Entry<String, Object> entry : formData.entrySet())
        {	
        	if (entry.getValue().toString().equals("&A-IMG&")){
        		try {
        			Intent  intent=new Intent("formImageChanged");
        			intent.putExtra("gid", a.get(0));
        			intent.putExtra("gkey", entry.getKey());
        			LocalBroadcastManager.getInstance(this.parentActivity).sendBroadcast(intent);
        		} catch (Exception e) {
        			
        		}
        	}
        }
		
		UtilitiesClass.removeAllDataFromGid(a.get(0));
	}
	
	
	//remove one key from GID
	public void r_gid_(ArrayList<String> a) {
	
		UtilitiesClass.removeKeyFromGid(a.get(0), a.get(1));
		
		try {
			Intent  intent=new Intent("formImageChanged");
			intent.putExtra("gid", a.get(1));
			intent.putExtra("gkey", a.get(0));
			LocalBroadcastManager.getInstance(this.parentActivity).sendBroadcast(intent);
	    } catch (Exception e) {
	        
	    }
		
	}

	
	/*
	 * argument is menuId
	 */
	public void menu_(ArrayList<String> argumentArray) {
	
		String menuId=argumentArray.get(0);
		
		ArrayList<HashMap<String, Object>> tempMenu=null;
		HashMap<String, Object> element;
		
		if (menuElements!=null){
			tempMenu=new ArrayList<HashMap<String, Object>>();
			
			
			for (int i=0;i<menuElements.size();i++) {
				element=menuElements.get(i);
				
				if ((getVarValueString(element, element, "mid", "empty").equals(menuId)) && (!getVarValueString(element, element, "t", "empty").equals("empty"))) {
					
					tempMenu.add(element);
				}
			}
		}
		
		if (tempMenu!=null) {
			try {
				
				MenuDialog.getInstance(tempMenu, this).show(CoreGlobalSettings.getFragmentManager(), "menuDialog");
				
			} catch (Exception e) {
				
				
			}
		}
		
	     
		
	}
	
	
	/*
	 * Sets a language received locale code: en_US  pl_PL  de_DE  da_DK
	 */
	public void setl_(ArrayList<String> a) {
		DebugClass.Log("Setting locale " +a.get(0));
		UtilitiesClass.setLanguage(a.get(0));
	}
	
	/*
	 * Gets locale from form id.
	 */
	public void setlgid_(ArrayList<String> a) {
		
		HashMap<String, Object> formInfo;
		Object objectSU;
        
		formInfo=UtilitiesClass.dataForForm(a.get(0));
        
        for (Map.Entry<String, Object> entry : formInfo.entrySet())
        {	
        	
        	if (entry.getKey().contains("appc_locale")) {
        			
                    	
                    	objectSU=(Object) entry.getValue();
                        setl_(new ArrayList<String>(Arrays.asList(objectSU.toString())));
                        
                        
                    	
        		        	
        	}
        	
        	
        }
		
		
	}
	
	
	public void pag_(ArrayList<String> argumentArray) {
		
		if (actionGroups!=null) {
			
			HashMap<String, Object> agDefinition;
			
			for (int i=0;i<actionGroups.size();i++){
				agDefinition=actionGroups.get(i);
				
				if (((String)getVarValueString(agDefinition, agDefinition, "agn", "")).equals(argumentArray.get(0))) {
					ActionManager.getInstance().performAction(ActionManager.actionFromDictionary(agDefinition), this);
				}
				
			}
			
		}
		
		
	}
	
	ArrayList<HashMap<String, Object>> actionGroups;
	
	/*
	 * synctcfav_(tab_id, form_1, form_n, ..., form_n)
	 */
	public void synctcfav_(ArrayList<String> argumentArray) {
		
		if (argumentArray.size()<2) {
			DebugClass.Log("Insufficient arguments");
		} else {
			
			if (GlobalSettings.tabBarView!=null){
				
				int tabId=Integer.parseInt(argumentArray.get(0));
				int iterator=1;
				int favsCount=0;
				ArrayList<HashMap<String, Object>> favGallery;
				String type=null;
				
				//get favourites count for forms
				while (iterator<argumentArray.size()){
					
					if (argumentArray.get(iterator).contains("key:")){
						type=argumentArray.get(iterator).replace("key:", "");
					}
					
					favGallery=(ArrayList<HashMap<String, Object>>) ACoreServices.getFromSharedPreferences("appc_favs"+argumentArray.get(iterator), new ArrayList<HashMap<String, Object>>());
					
					if (type==null) {
						favsCount+=favGallery.size();
					} else {
						for (int i=0;i<favGallery.size();i++) {
							if (getString(favGallery.get(i), "appc_favs_type").equals(type)){
								favsCount++;
							}
						}
					}
					
					
					iterator++;
				}
				
				//put it on the tab bar
				
				TextViewCustomFont tempTextView=(TextViewCustomFont)GlobalSettings.tabBarView.tabBarlinearLayout.getChildAt(tabId).findViewById(R.id.badgeText);
				
				
				
				if (favsCount==0){
					
					tempTextView.setCustomText(null);
					
					tempTextView.setVisibility(GONE);
					
					GlobalSettings.tabBarView.tabBarElements.get(tabId).put("badgeText", null);
					
				} else {
					tempTextView.setCustomText(String.valueOf(favsCount));
					
					tempTextView.setVisibility(VISIBLE);
					GlobalSettings.tabBarView.tabBarElements.get(tabId).put("badgeText", String.valueOf(favsCount));
					
				}
				
				GlobalSettings.tabBarView.updateBadgeText();
				
				
			}
			
			
		}
		
		
	}
	
	public void itc_i_(ArrayList<String> argumentArray) {
		
		if (GlobalSettings.tabBarView!=null){
			
			//get the text view first
			TextViewCustomFont tempTextView=(TextViewCustomFont)GlobalSettings.tabBarView.tabBarlinearLayout.getChildAt(Integer.parseInt(argumentArray.get(1))).findViewById(R.id.badgeText);
			
			
			
			int currentInt;
			if (tempTextView.getText()==null) {
				currentInt=0;
			} else {
				currentInt=Integer.parseInt(tempTextView.getText().toString());
			}
			
			currentInt+=Integer.parseInt(argumentArray.get(0));
			
			tempTextView.setCustomText(""+currentInt);
			
			GlobalSettings.tabBarView.tabBarElements.get(Integer.parseInt(argumentArray.get(1))).put("badgeText", ""+currentInt);
			
			tempTextView.setVisibility(VISIBLE);
			
			GlobalSettings.tabBarView.updateBadgeText();
			
			
		}
		
	}
	

	
	public void dtc_i_(ArrayList<String> argumentArray) {
		
		if (GlobalSettings.tabBarView!=null){
			
			//get the text view first
			TextViewCustomFont tempTextView=(TextViewCustomFont)GlobalSettings.tabBarView.tabBarlinearLayout.getChildAt(Integer.parseInt(argumentArray.get(1))).findViewById(R.id.badgeText);
			
			
			
			int currentInt;
			if (tempTextView.getText()==null) {
				currentInt=0;
			} else {
				currentInt=Integer.parseInt(tempTextView.getText().toString());
			}
			
			currentInt-=Integer.parseInt(argumentArray.get(0));
			
			if (currentInt<=0) {
				tempTextView.setCustomText(null);
				
				tempTextView.setVisibility(GONE);
				GlobalSettings.tabBarView.tabBarElements.get(Integer.parseInt(argumentArray.get(1))).put("badgeText", null);
			} else {
				tempTextView.setCustomText(""+currentInt);
				
				tempTextView.setVisibility(VISIBLE);
				GlobalSettings.tabBarView.tabBarElements.get(Integer.parseInt(argumentArray.get(1))).put("badgeText", ""+currentInt);
			}
			
			
			
			GlobalSettings.tabBarView.updateBadgeText();
			
			
		}
		
	}
	
	public void ctci_(ArrayList<String> argumentArray) {
		
		if (GlobalSettings.tabBarView!=null){
			
			//get the text view first
			TextViewCustomFont tempTextView=(TextViewCustomFont)GlobalSettings.tabBarView.tabBarlinearLayout.getChildAt(Integer.parseInt(argumentArray.get(0))).findViewById(R.id.badgeText);
			
			tempTextView.setCustomText(null);
			tempTextView.setVisibility(GONE);
			
			GlobalSettings.tabBarView.tabBarElements.get(Integer.parseInt(argumentArray.get(0))).put("badgeText", null);
			
			GlobalSettings.tabBarView.updateBadgeText();
			
			
		}
		
	}
	
	public void ss_k_(ArrayList<String> argumentArray) {
		SecuredStorage.putSecuredBundle("datastore", (String) argumentArray.get(1), (String) argumentArray.get(0));
	}
	
	public void rs_(ArrayList<String> argumentArray) {
		SecuredStorage.removeSecuredBundleKey("datastore", (String) argumentArray.get(0));
	}
	
	
	/*
	 * Set current orientation, argument is ["p", "l", "pl"]
	 */
	public void allowo_(ArrayList<String> argumentArray) {
		
		if (widgetParent==null) {
			
			if (argumentArray.get(0).equals("p")) {
				portraitAllowed=true;
				landscapeAllowed=false;
				GlobalSettings.currentOrientationIsLandscape=false;
				UtilitiesClass.setOrientation(parentActivity, 2);
			} else if (argumentArray.get(0).equals("l")) {
				portraitAllowed=false;
				landscapeAllowed=true;
				GlobalSettings.currentOrientationIsLandscape=true;
				UtilitiesClass.setOrientation(parentActivity, 1);
			} else if (argumentArray.get(0).equals("pl")) {
				portraitAllowed=true;
				landscapeAllowed=true;
				UtilitiesClass.setOrientation(parentActivity, 0);
				
				if (UtilitiesClass.getHeight()<UtilitiesClass.getWidth()){
					GlobalSettings.currentOrientationIsLandscape=true;
				} else {
					GlobalSettings.currentOrientationIsLandscape=false;
				}
			}
			
		}
		
	}
	
	/*
	 * [yes, no]
	 */
	public void tlv_(ArrayList<String> argumentArray) {
		
		if (argumentArray.get(0).equals("yes")){
			mMenu.setVisibility(true);
		} else {
			mMenu.setVisibility(false);
		}
		
	}
	
	/*
	 * allow sleep, arg is [yes, no]
	 */
	
	public void allowsleep_(ArrayList<String> argumentArray) {
		
		if (argumentArray.get(0).equals("yes")){
			parentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			parentActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		
	}
	
	public void dropads_(ArrayList<String> argumentArray) {
		SecuredStorage.putSecuredBundle("dropads", "purchased", "yes");
		alert_(argumentArray);
	}
	
	
	public void restoreprod(ArrayList<String> a) {
		
		ArrayList<String> array=new ArrayList<String>();
		
		if (GlobalSettings.billingEnabled) {
			
			HudManager.getInstance().showHud();
			BillingController.restoreTransactions(parentActivity);
			
		} else {
			
	    	array.add("Cannot restore purchases on this device!");
	    	alert_(array);
		
		}
		
	}
	
	
	public void ei_send_(ArrayList<String> a) {
		
		
		GlobalSettings.aviaryEditSend = new NavigatorController((parentActivity));
		
		if (!GlobalSettings.aviaryEditSend.started) {
			GlobalSettings.aviaryEditSend.delegate = this;
			DataRequest urlRequest = new DataRequest((String)a.get(1), GlobalSettings.aviaryEditSend, localizedString("Loading"));
				
			GlobalSettings.aviaryEditSend.request = urlRequest;
		}
		
		if (a.get(0).startsWith("http")){
			
			Intent newIntent = new Intent(parentActivity, FeatherActivity.class);
	        newIntent.setData(Uri.parse(a.get(0)));
	        newIntent.putExtra("API_KEY", "YOUR_AVIARY_API_KEY");
	        newIntent.putExtra("output", Uri.parse(CoreGlobalSettings.getIntFilesDir() + "aviarytemp.tmp"));
	        newIntent.putExtra("output-format", Bitmap.CompressFormat.PNG.name());
	        newIntent.putExtra("output-quality", 100);
	        newIntent.putExtra("effect-enable-fast-preview", true);
	        parentActivity.startActivityForResult(newIntent, 4);

		} else {
			new loadLocalImageForAviary().execute(a.get(0));
		}
		
	}


}
