package com.minevel.GenericViews;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.RelativeLayout;
import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.DebugClass;
import com.minevel.CoreServices.Log;
import com.minevel.DataManagement.DataRequest;
import com.minevel.DataManagement.DataSourceDelegate;
import com.minevel.DataManagement.HudManager;
import com.minevel.LocalContentSources.LCSNotifications;
import com.minevel.LocalPushNotifications.AlarmReceiver;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Views.CustomMenu;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import org.json.JSONArray;

/**
 * 
 * GenericViewController
 * Class used to hold common functionality between views.
 *
 */
public abstract class GenericViewController extends RelativeLayout implements DataSourceDelegate,CustomMenu.OnMenuItemSelectedListener{
	
	
	 public ArrayList<HashMap<String,Object>> elements;
	 HashMap<String,Object> elementFavorite;
	 HashMap<String,Object> parentElement=null;
	 public int selectedItem=-1;
	 public MainActivity parentActivity;
	 public String dispatch=null;
	 /**
	  * Shared by every instance of this class.
	  */
	 private static boolean shouldReloadOnAppear=false;
	 private static GetLocation getLocation;
	 
	
		/**
		 * args takes 6 strings; positions 3 to 5 are flags that are true only when equal to "1".
		 * elementFavorite takes precedence over parentElement.
		 */
		public void favc_k_t_a_t_i_(ArrayList<String> args){
			if(parentElement!=null || elementFavorite!=null){
			
	        if(elementFavorite!=null)
	            
	           addElementToFavorites(elementFavorite,args.get(0),args.get(1),args.get(2),args.get(3).equals("1")?true:false,args.get(4).equals("1")?true:false,args.get(5).equals("1")?true:false);
	        else 
	            addElementToFavorites(parentElement,args.get(0),args.get(1),args.get(2),args.get(3).equals("1")?true:false,args.get(4).equals("1")?true:false,args.get(5).equals("1")?true:false);
	        
	    }
	    else
	        DebugClass.Log("Nothing to add to favorites!");
		}
		
		public void favc_a_(ArrayList<String> args){
			this.favc_k_t_a_t_i_(new ArrayList<String>(Arrays.asList( new String[]{args.get(0),"","",args.get(1),"0","0"})));
		}
		
		public void favc_(ArrayList<String> args){
			this.favc_k_t_a_t_i_(new ArrayList<String>(Arrays.asList( new String[]{args.get(0),"","","1","0","0"})));
		}

		
		public void fav(ArrayList<String> args){
			this.favc_k_t_a_t_i_(new ArrayList<String>(Arrays.asList( new String[]{"","","","1","0","0"})));
		}
		public void favpac_k_pt_t_lt_a_t_i_(ArrayList<String> args){
			
			// args takes 8 strings. Positions 0, 1, 2, 5, 6 and 7 are forwarded first, then every
			// element is added as well. The last element gets args[4] instead of args[3]; with 3
			// elements, indexes 0 and 1 use args[3] and index 2 uses args[4].
			this.favc_k_t_a_t_i_(new ArrayList<String>(Arrays.asList( new String[]{args.get(0),args.get(1),args.get(2),args.get(5),args.get(6),args.get(7)})));
			
			
			
					for(int i=0;i<elements.size();i++){
					
							HashMap<String,Object>element1=elements.get(i);
						
							addElementToFavorites(element1,args.get(0),args.get(1),(i==elements.size()-1)?args.get(4):args.get(3),args.get(5).equals("1")?true:false,args.get(6).equals("1")?true:false,args.get(7).equals("1")?true:false);
					}
				
			
			
		}
		
		public void favel_c_a_(ArrayList<String> args){
			
			
			this.favel_c_k_t_a_t_i_(new ArrayList<String>(Arrays.asList( new String[]{args.get(0),args.get(1),"","",args.get(2),"0","0"})));
	
		}
		
		public void favel_c_(ArrayList<String> args){
			
			
			this.favel_c_k_t_a_t_i_(new ArrayList<String>(Arrays.asList( new String[]{args.get(0),args.get(1),"","","1","0","0"})));
			
		
		}
		
		public void favel_(ArrayList<String> args){
			
			this.favel_c_k_t_a_t_i_(new ArrayList<String>(Arrays.asList( new String[]{args.get(0),"","","","1","0","0"})));
			
			
		}
		
		public void favel(ArrayList<String> args){
			
			
			
		    if(selectedItem==-1)
		        DebugClass.Log("No currently selected element!");
		    else
		        this.favel_(new ArrayList<String>(Arrays.asList( new String[]{String.valueOf(selectedItem)})));
			
		}
		    
		// Adds a favorite built from an item id and a name
		public void fav_n_c_k_t_a_t_i_(ArrayList<String> args){

			 HashMap<String,Object> element=new HashMap<String,Object>();
			 
			 element.put("n",args.get(1));
			 element.put("itm",args.get(0));
			 
			 addElementToFavorites(element,args.get(2),args.get(3),args.get(4),args.get(5).equals("1")?true:false,args.get(6).equals("1")?true:false,args.get(7).equals("1")?true:false);
			 
		}
		
		
		public void rfavsel(ArrayList<String> args) {
			if(selectedItem == -1)
				DebugClass.Log("No selected item!");
			else{
				HashMap<String,Object> element = elements.get(selectedItem);
				
                 // The caller's list is cleared and reused. The empty fourth entry means removal
                 // without any decrement.
                 args.clear();
                 args.add(getVarValueString(element,element,"itm",""));
                 args.add(getVarValueString(element,element,"appc_favs_key","any"));
                 args.add(getVarValueString(element,element,"cat",""));
                 args.add("");
                 
			  this.rfav_k_c_dk_(args);
			}
		}
		
		public void rfavall(ArrayList<String> args){
			// An empty category suffix addresses the plain "appc_favs" key.
			this.rfav_(new ArrayList<String>(Arrays.asList(new String[]{"any","any","",""})));
		}
		
		public void favitem_(ArrayList<String> args){
			
			try{
				Gson gson = new Gson();
				HashMap<String, Object> item = new HashMap<String, Object>();
				// Gson fills a raw map, so JSON numbers arrive as Double. On any parse error the
				// message is logged and nothing is added.
				item = gson.fromJson(args.get(0), item.getClass());
				addElementToFavorites(item,"","","",false,false,false);
				
			}
			catch(Exception e){
				DebugClass.Log("Error favitem: "+Log.getStackTraceString(e));
			}
		}
		
		public void favitems_(ArrayList<String> args){
			
			try{
				Gson gson = new Gson();
				ArrayList<LinkedTreeMap<String,Object>> items = new ArrayList<LinkedTreeMap<String,Object>>();
				// Each parsed object is copied into a HashMap. If a later item fails, the items
				// already added stay added.
				items = gson.fromJson(args.get(0), items.getClass());
				if(items.size()>0)
					for(int i=0;i<items.size();i++){
						LinkedTreeMap<String,Object> item = items.get(i);
						addElementToFavorites(new HashMap<String,Object>(item),"","","",false,false,false);
					}
			}
			catch(Exception e){
				DebugClass.Log("Error favitems: "+Log.getStackTraceString(e));
			}
			
		}
		

		/* decrements the quantity of matching favorites in every favorites category, removing those that reach zero */

		public void decrementFavsWithItm_key_withValue(String itm,String decrementKey,float value){

		    DebugClass.Log("Decrementing items with itm:"+itm+" key:"+decrementKey+" value:"+value);
		    Set<String> prefsKeys = ACoreServices.getKeysSharedPreferences();
		    for(String categoryName:prefsKeys){
		    	// Every preferences key containing "appc_favs" counts as a favorites category.
		    	// Here itm and key must match exactly, with no "any" wildcard.
		    	if(categoryName.contains("appc_favs")){
		    		DebugClass.Log("Searching in category "+categoryName.replace("appc_favs",""));
		    	ArrayList<HashMap<String,Object>> favs =(ArrayList<HashMap<String, Object>>)ACoreServices.getFromSharedPreferences(categoryName, new ArrayList<HashMap<String,Object>>());
		    	// Iterating over a shallow copy lets matches be removed from favs. The maps are
		    	// shared between both lists, so the qt update below also changes the entry in
		    	// favs.
		    	ArrayList<HashMap<String,Object>> temp = new ArrayList<HashMap<String, Object>>(favs);
		    	for(int i=0;i<temp.size();i++){
		    		HashMap<String,Object> fv=temp.get(i);
		    		if(fv.get("itm").equals(itm) && fv.get("appc_favs_key").equals(decrementKey)){
		    			if(fv.get("qt")!=null){
		    				// If qt cannot be parsed it counts as 0. For example, qt "abc" with
		    				// value 1 gives -1, and the entry is removed.
		    				float newQt=0-value;
		    				try{
		    				newQt = Float.parseFloat(fv.get("qt")!=null?fv.get("qt").toString():"0") - value;
		    				}
		    				
		    				catch(Exception e){
		    					
		    				}
		    				if(newQt<=0){
		    					DebugClass.Log("Found! Removing...");
		    					favs.remove(fv);
		    				}
		    				else{
		    					//Round by decimals
		    					String format="#";
		    					// qtdec sets the maximum number of decimals kept. With qtdec 2 the
		    					// pattern is "#.##", so 1.5 is stored as "1.5" and 2.0 as "2". qt
		    					// is written back as a String.
		    					if(getVarValueInteger(fv, fv, "qtdec", 0)>0){
		    					format += ".";
		    					for(int j=0;j<getVarValueInteger(fv, fv, "qtdec", 0);j++)
		    						format+="#";
		    					}
		    					fv.put("qt",new DecimalFormat(format).format(newQt));
		    					DebugClass.Log("Found! Decrementing...");
		    				}
		    			}else{
		    				favs.remove(fv);
		    				DebugClass.Log("Found with no quantity! Removing...");
		    			}
		    			// The category is saved after each match rather than once per category.
		    			ACoreServices.addToSharedPreferences(categoryName, favs);
		    		}
		    	}
		    	}
		    	
		    }

		}
		
		/**
		 * args holds itm or "any", key or "any", the category suffix, and a decrement key. When
		 * the decrement key is non-empty, the qt of each removed favorite (0 if missing or
		 * unreadable) is subtracted from favorites with the same itm and that key in every
		 * category.
		 */
		public void rfav_k_c_dk_(ArrayList<String> args){

		    String categoryName="appc_favs"+args.get(2);
		    ArrayList<HashMap<String,Object>> favs=(ArrayList<HashMap<String,Object>>)ACoreServices.getFromSharedPreferences(categoryName,new ArrayList<HashMap<String,Object>>());
		    //Iterate over a copy so that items can be removed from favs
		    ArrayList<HashMap<String,Object>> temp = new ArrayList<HashMap<String, Object>>(favs);
		    for(int i=0;i<temp.size();i++){
		    	HashMap<String,Object> fv = temp.get(i);
		    	
		    	// A favorite without itm or appc_favs_key matches only on "any".
		    	if(((fv.get("itm")!=null && getString(fv,"itm").equals(args.get(0)))||args.get(0).equals("any"))
		        && ((fv.get("appc_favs_key")!=null && getString(fv,"appc_favs_key").equals(args.get(1)))|| args.get(1).equals("any"))){
		        
		            favs.remove(fv);

		            
		        if(!args.get(3).equals("")){

		            float qt=0;
		            try{
		                qt=getVarValueFloat(fv,fv,"qt",0);
		            }catch(Exception e){
		                
		            }

		                decrementFavsWithItm_key_withValue(fv.get("itm")!=null?getString(fv,"itm"):"",args.get(3),qt);
		            }
		            
		        }
		    }
		    // Storage is saved before the broadcast. A failed broadcast is ignored and leaves the
		    // removal in place.
		    ACoreServices.addToSharedPreferences(categoryName, favs);
		    //Send broadcast if available
				
		    try{
			    LocalBroadcastManager bm=LocalBroadcastManager.getInstance(parentActivity);
			    
			   
			    Intent intent = new Intent("favoritesChangedNotifications");
			   
			    bm.sendBroadcast(intent);
				} catch(Exception e){}
			
		    // shouldReloadOnAppear is static, so it applies to every controller.
		    if(shouldReloadOnAppear)
		    	this.reloadData();

		}
		
		public void rfav_c_(ArrayList<String> args){
			this.rfav_k_c_dk_(new ArrayList<String>(Arrays.asList( new String[]{args.get(0),"any",args.get(1),""})));
		}
		
		public void rfavk_c_(ArrayList<String> args){
			this.rfav_k_c_dk_(new ArrayList<String>(Arrays.asList( new String[]{"any",args.get(0),args.get(1),""})));
		}
		
		public void rfav_(ArrayList<String> args){
			this.rfav_k_c_dk_(new ArrayList<String>(Arrays.asList( new String[]{args.get(0),"any","",""})));
		}
		
		public void rfavc_(ArrayList<String> args){
			this.rfav_k_c_dk_(new ArrayList<String>(Arrays.asList( new String[]{"any","any",args.get(0),""})));
		}
		
		/*sendfav_: sends favorites from different categories.
	     First parameter is the webservice url, the following ones are category names.
	     Each category's favorites are passed in the request data as a JSON string under the category name*/

		 public void sendfav_(ArrayList<String> args) {

			    if(args.size() < 2)
			    {
			        DebugClass.Log("At least two parameters required!");

			    }
			    else
			    {
			        HashMap<String,Object>data=new HashMap<String,Object>();
			        

			        for(int i=1;i<args.size();i++){
			            // A null category name reads "appc_favs" and is sent under "favs".
			            ArrayList<HashMap<String,Object>>favs=(ArrayList<HashMap<String,Object>>)ACoreServices.getFromSharedPreferences("appc_favs"+(args.get(i)!=null?args.get(i):""), new ArrayList<HashMap<String,Object>>());
			            
			            
			            // Each category is sent as a JSON string value, not as a nested structure.
			            JSONArray mJSONArray = new JSONArray(favs);
			            data.put(args.get(i)==null?"favs":args.get(i),mJSONArray.toString());
			        }
			           
			        NavigatorController nav=new NavigatorController(parentActivity);
			        DataRequest request=new DataRequest(args.get(0),nav,GenericViewController.localizedString("Loading"));
			    
			        if(dispatch!=null){
			            request.dispatch=dispatch;
			        }
			        
			        request.data=data;
			        // The response is delivered through this controller's DataSourceDelegate
			        // methods.
			        nav.delegate=this;
			        nav.request=request;
			        nav.navigate();
			        
			        
			    }
        }

		 
		// Toggler
		 public void tfavtselt_at_r_(ArrayList<String>args){
			 if(selectedItem==-1)
			        DebugClass.Log("No selected item!");
			    else{
			    	HashMap<String,Object> element=elements.get(selectedItem);
			        this.tfavt_k_c_t_at_r_(new ArrayList<String>(Arrays.asList( new String[]{getString(element,"itm"),getVarValueString(element, element,"appc_favs_key","any"),getVarValueString(element, element,"cat",""),args.get(0),args.get(1),args.get(2)})));
			        
			    }
		 }
		 public void tfavtselc_t_at_r_(ArrayList<String> args){
			 
			    if(selectedItem==-1)
			        DebugClass.Log("No selected item!");
			    else{
			    	HashMap<String,Object> element=elements.get(selectedItem);
			        this.tfavt_k_c_t_at_r_(new ArrayList<String>(Arrays.asList( new String[]{getString(element,"itm"),getVarValueString(element, element,"appc_favs_key","any"),args.get(0),args.get(1),args.get(2),args.get(3)})));
			        
			    }
			 
		 }
		 
		 /*tfavt_k_c_t_at_r_:
	     itm, key, category, type, alternate type, and refresh flag.
	     Sets the type of matching favorites to the alternate type if they already have the given type,
	     otherwise to the given type*/

		 public void tfavt_k_c_t_at_r_(ArrayList<String>args){

		     String categoryName="appc_favs"+args.get(2);
		     ArrayList<HashMap<String,Object>> favs=(ArrayList<HashMap<String,Object>>)ACoreServices.getFromSharedPreferences(categoryName,new ArrayList<HashMap<String,Object>>());
		     
		     for(int i=0;i<favs.size();i++){
		    	 HashMap<String,Object> fv=favs.get(i);
		         // Toggling with type "a" and alternate "b" turns "a" into "b", while both "b" and
		         // "c" become "a".
		         if((fv.get("itm").equals(args.get(0)) || args.get(0).equals("any"))
		            && ((fv.get("appc_favs_key")!=null && fv.get("appc_favs_key").equals(args.get(1))) || args.get(1).equals("any"))){
		             if(fv.get("appc_favs_type").equals(args.get(3))) {
		            	 fv.put("appc_favs_type", args.get(4));
		             }
		              else{
		            	  fv.put("appc_favs_type",args.get(3));
		              }
		         }
		     }

		     ACoreServices.addToSharedPreferences(categoryName, favs);
		    // Refresh happens only when the flag is exactly "1".
		    if(args.get(5).equals("1")){
		        
		        this.qrefresh(null);
		    }

			 
		 }
		
		 
		
			public void rpsk_(ArrayList<String> args){
				
				// args[0] is the key and the remaining entries are passed on to rpa_. Element keys
				// are split on "::" and empty parts are dropped, so "a::::b" yields "a" and "b".
				if(args.size()<3)
			       DebugClass.Log("rpsk_ Insufficient arguments");
			    else{

			    	
			    	String key=args.get(0);
			    	
			    	for(int i=0;i<elements.size();i++){
			    		HashMap<String,Object>element1 =elements.get(i);
			    		if(element1.get("key")!=null){
			    			String elementkey=element1.get("key").toString();
			    			ArrayList<String>ekeys= new ArrayList<String>();
			    			String[]temp=elementkey.split("::",-1);
			    		    for(int j=0;j<temp.length;j++){
			    		    	if(temp[j].length()>0)
			    		    		ekeys.add(temp[j]);
			    		    }
			    		    for(int k=0;k<ekeys.size();k++){
			    		    	
			    		       if(ekeys.get(k).equals(key)){
							    	// The caller's list is changed in place: args[0] becomes the
							    	// index of the matching element.
							    	args.remove(0);
							    	args.add(0, elements.indexOf(element1)+"");
							    	
							    	this.rpa_(args);
			    		       
			    		       }
			    		       
			    		    }
			    		}
			    		
			    		
			    	}
			    	// Data is reloaded once, after all elements have been processed.
			    	this.reloadData();
				
			    }
			}
			
			public void reloadData(){
				
			}
			
			public void rpa_(ArrayList<String> args){
			
				if(args.size()<3)
				       DebugClass.Log("rpa_ Insufficient arguments");
				    else{
				    	
				    	// args[0] must be a valid index into elements; an out-of-range index is
				    	// not caught here.
				    	HashMap<String,Object>element=elements.get(Integer.parseInt( args.get(0)));
				    	if(element==null)
				    		DebugClass.Log("No view found!");
					    else{
					    	// Pairs are read as value then property name. Five args give 2 pairs,
					    	// and with four args the last value is ignored.
					    	for(int i=0;i<(args.size()-1)/2;i++){
					    		String key=args.get((i*2)+2);
					    		String value=args.get((i*2)+1);
					    		
				                
				                // For "pr" and "rspr", "x__y" becomes "x::y". For "a" and "rsa",
				                // every "_" becomes ":".
				                if(key.equals("pr")||key.equals("rspr"))
				                    value=value.replace("__","::");
				                else if(key.equals("a")||key.equals("rsa"))
				                    value=value.replace("_",":");
				                
								
				                DebugClass.Log("Setting value " + value +" for property " + key);
				                element.put(key, value);
				                
				                
					    	}
					    	
					    }
				    	
				    	
				    	
				    }
				
				
			}
			
			
			public void dirl_l_(final ArrayList<String>args){
				// The Handler is built on the calling thread's Looper, so this must be called from
				// a thread that has one, such as the UI thread. The hud is hidden and the maps
				// activity started back on that thread. The handler is static and replaced on each
				// call, so a message goes to whichever instance is current when it is sent.
				getLocation = new GetLocation(parentActivity);
				HudManager.getInstance().showHud();
				Thread thread = new Thread() {
					
					@Override
					public void run() {

				    	//Destination is either two arguments or one "lat::lon" / "lat lon" string
				    	UtilitiesClass.Coordinates coords=UtilitiesClass.getGPS(2);
				    	
				    	Message msg=Message.obtain();
				    	ArrayList<Object> toSend=new ArrayList<Object>();
				    	// Two args are taken as latitude and longitude. Otherwise one string is
				    	// split on "::" or on a space, so "45.1::26.2" yields two parts.
				    	if(args.size()==2){
				    	toSend.add(args);
				    	}
				    	else{
				    		String latlon=args.get(0);
				    		String[] latArray=latlon.contains("::")?latlon.split("::",-1):latlon.split(" ",-1);
				    		toSend.add(new ArrayList<String>(Arrays.asList(latArray)));
				    	}
				    	
				    	
				    	toSend.add(coords);
				    	msg.obj=toSend;
				    	getLocation.sendMessage(msg);
						
					}
					
					
				};
				
				thread.start();
			}
			private static class GetLocation extends Handler {
				
				private MainActivity parentActivity;
				
				
				public GetLocation(MainActivity act){
					this.parentActivity=act;
					
				}
				
				
					@Override
					public void handleMessage(Message msg) {
				    	// The hud is hidden before anything can fail. Missing coordinates or too
				    	// few destination parts end in the log message.
				    	try{
				    		HudManager.getInstance().hideHud();
				    		ArrayList<String> args=(ArrayList<String>)((ArrayList<Object>)msg.obj).get(0);
				    		UtilitiesClass.Coordinates coords=(UtilitiesClass.Coordinates)((ArrayList<Object>)msg.obj).get(1);
				    		Intent intent = new Intent(
				    		        android.content.Intent.ACTION_VIEW, 
				    		        Uri.parse("http://maps.google.com/maps?saddr="+coords.getLatitude()+","+coords.getLongitude()+"&daddr="+args.get(0)+","+args.get(1)));
				    		parentActivity.startActivity(intent);
				    	}
				    	catch(Exception e){
				    		DebugClass.Log("Wrong parameters for dirl_l");
				    	}
					}
				
				
			}
			
			public void spn_d_b_(ArrayList<String> args){
				Intent intent = new Intent(parentActivity, AlarmReceiver.class);
				intent.putExtra("alarm_message", args.get(0));
				 // Only a ParseException is caught. A bad minute value or timezone string
				 // propagates to the caller.
				 try{
				SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);
				final Date data = dateFormat.parse(args.get(1));
		        final Calendar cal = Calendar.getInstance();
		        cal.setTime(data);
		        // The date is shifted by the hour offset from getTimezone, then moved earlier by
		        // args[2] minutes. For example, 10:00:00 with offset "2" and "15" fires at 11:45.
		        // A fractional minute value is truncated, so "7.9" means 7 minutes.
		        cal.add(Calendar.HOUR_OF_DAY,Integer.parseInt(UtilitiesClass.getTimezone()));
		        cal.add(Calendar.MINUTE,-(int)Float.parseFloat(args.get(2)));
		        // The truncated current time is both the stored uid and the PendingIntent request
		        // code. rpn_ rebuilds an equal PendingIntent from this uid to cancel the alarm,
		        // and intent extras play no part in that match.
		        final int reqCode=(int)System.currentTimeMillis();
		        intent.putExtra("uid", ""+reqCode);
				PendingIntent sender = PendingIntent.getBroadcast(parentActivity, reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				AlarmManager am = (AlarmManager)parentActivity.getSystemService(Context.ALARM_SERVICE);
	            am.set(AlarmManager.RTC_WAKEUP,cal.getTimeInMillis(), sender);
	            ArrayList<LCSNotifications.LocalNotification> notifs = (ArrayList<LCSNotifications.LocalNotification>)ACoreServices.getFromSharedPreferences("appc_notifs",new ArrayList<LCSNotifications.LocalNotification>());
	            LCSNotifications.LocalNotification temp= new LCSNotifications.LocalNotification();
	            temp.alertBody=args.get(0);
	            temp.fireDate=cal.getTimeInMillis();
	            // fireDate is the shifted alarm time, while finalDate keeps the parsed date
	            // unchanged.
	            temp.finalDate=data;
	            temp.uid=""+reqCode;
	            
	            notifs.add(temp);
	            
	            ACoreServices.addToSharedPreferences("appc_notifs", notifs);
	            }
	            catch (ParseException e){
	             	DebugClass.Log("Cannot set local push notification: "+e);
	             }
			}
			
			public void rpn_(ArrayList<String> args){
				ArrayList<LCSNotifications.LocalNotification> elements=(ArrayList<LCSNotifications.LocalNotification>)ACoreServices.getFromSharedPreferences("appc_notifs", new ArrayList<LCSNotifications.LocalNotification>());
		        
				for(int i=0;i<elements.size();i++){
					LCSNotifications.LocalNotification aNotif=elements.get(i);
		            // Only the first notification with a matching uid is cancelled and removed.
		            if(aNotif.uid.equals(args.get(0))){
		            	Intent intent = new Intent(parentActivity, AlarmReceiver.class);
		            	intent.putExtra("alarm_message",aNotif.alertBody);
		            	PendingIntent sender = PendingIntent.getBroadcast(parentActivity, Integer.parseInt(aNotif.uid), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		            	AlarmManager am = (AlarmManager)parentActivity.getSystemService(Context.ALARM_SERVICE);
		            	am.cancel(sender);
		            elements.remove(aNotif);
		                ACoreServices.addToSharedPreferences("appc_notifs", elements);
		                break;
		            }
		        }
			
				
			}
			
			public void spn_(ArrayList<String> args){
				
				
				// Nothing happens when no item is selected. "dt" must use the yyyy-MM-dd HH:mm:ss
				// format, and args[0] is the number of minutes before it.
				if(selectedItem>=0){
					HashMap<String,Object> current=elements.get(selectedItem);
					if(current.get("dt")==null){
						ArrayList<String> arg = new ArrayList<String>();
						arg.add("No date associated with item");
						this.alert_(arg);
						
					}
					else{
						ArrayList<String> arg = new ArrayList<String>();
						arg.add(""+current.get("n"));
						arg.add(""+current.get("dt"));
						arg.add(args.get(0));
						this.spn_d_b_(arg);
					}
				}
			}
			
			public void spn(ArrayList<String> args){
				
				ArrayList<String> arg = new ArrayList<String>();
				// The reminder is set 5 minutes before the item's date.
				arg.add("5");
				this.spn_(arg);
			}
	
}
