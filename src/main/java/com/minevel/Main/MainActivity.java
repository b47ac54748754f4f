/*
 * Hosts the app's root view. On creation it builds a full-screen container, puts the first view
 * controller named by the launch intent into it, lays a splash image over it on first start,
 * registers a billing observer and starts that first view. State shared through GlobalSettings
 * ties the pieces together: startApp, the active views, the current view, and the image-picker and
 * editor settings that onActivityResult reads and clears for each request code. A layout listener
 * tracks the soft keyboard to grow or reset the container. Push notifications arrive through
 * pushNotificationReceived, which shows a dialog, runs a smart action, or schedules it when no
 * view is visible.
 */
package com.minevel.Main;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.CoreGlobalSettings;
import com.minevel.CoreServices.DebugClass;
import com.minevel.DataBackupEngine.DataBackupService;
import com.minevel.DataManagement.DataRequest;
import com.minevel.DataManagement.HudManager;
import com.minevel.DiskCache.DiskLruImageCache;
import com.minevel.Dolphin.R;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.GenericViews.WebViewController;
import com.minevel.PushNotifications.APCPNObject;
import com.minevel.PushNotifications.APCPushNotifications;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.ImageUtilities;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Utilities.xActionManager;
import com.minevel.Views.CustomMainView;
import com.minevel.Views.ResetDialog;
import com.aviary.android.feather.FeatherActivity;
import com.facebook.Session;
import com.makeramen.RoundedImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.BillingRequest;
import net.robotmedia.billing.helper.AbstractBillingObserver;

/**
 * Main screen activity; it also takes push notifications through the listener interface it
 * implements.
 */
@TargetApi(11)
public class MainActivity extends BaseActivity implements APCPushNotifications.OnPushNotificationReceivedListener{

	/**
	 * Full-screen overlay that shows the splash image. It stays null when the app is not starting
	 * and is set back to null once its fade-out ends, and that null is what makes later
	 * hideSplashScreen calls do nothing.
	 */
	private RoundedImageView splashScreen=null;
	/**
	 * Keyboard height difference measured on the last layout pass. It starts at 0, so a first pass
	 * that measures 0 leaves the layout untouched.
	 */
	private int mLastHeightDifferece;
    /**
     * Smart action from a notification that arrived while no view was active; it is kept until
     * unsetScheduledAction clears it.
     */
    private HashMap<String, Object> scheduledPushNotificationAction=null;
    /**
     * Billing callbacks. The observer is created and registered only when onCreate has a first
     * view; otherwise it stays null.
     */
    private AbstractBillingObserver mBillingObserver;

	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes ahead of
        // setContentView below.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	super.onCreate(savedInstanceState);
    	//If the active views are gone, restart the app.
    	if (GlobalSettings.activeViews == null) {
    		// Relaunches through the package's launch intent and finishes this instance, so none
    		// of the setup below runs without view state.
    		startActivity(getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName()));
    		finish();
    	}
    	else {
        	// The fragment manager is published globally; onKeyUp later shows the reset dialog
        	// through it.
        	CoreGlobalSettings.setFragmentManager(getSupportFragmentManager());
        	registerPushNotification();
        	// Orientation is set here only outside catalyst mode, using the same codes as
        	// hideSplashScreen: 1 for landscape only, 2 for portrait only. A landscape iPad splash
        	// name, or a tablet allowed only landscape, picks 1. Anything else picks 2 until the
        	// splash is hidden.
        	if (!catalystMode) {
		    	if ((GlobalSettings.spli != null && GlobalSettings.spli.endsWith("Default-Landscape~ipad.png")) ||
		    			(GlobalSettings.deviceIsTablet && GlobalSettings.landscapeAllowed && !GlobalSettings.portraitAllowed))
		            UtilitiesClass.setOrientation(this,1);
		    	else 
		            UtilitiesClass.setOrientation(this,2);
        	}
	    	
	    	// Fresh stack of view controllers for this activity; index 0 is the view built from
	    	// the launch intent.
	    	viewStack = new ArrayList<GenericViewController>();
	    	holder = new CustomMainView(this);
	        holder.setBackgroundColor(-16777216);
	        RelativeLayout.LayoutParams layoutParams= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
	        holder.setLayoutParams(layoutParams);
	
	        // Runs after every layout pass of the container, so the keyboard opening and closing
	        // are noticed without a dedicated callback.
	        holder.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
	                @Override
	                public void onGlobalLayout() {
	                    checkHeightDifference();
	                }
	        });
	        
	        Intent intent = getIntent();
	        // The first view's type comes from the intent extra "viewType". With no such extra the
	        // stack stays empty, and the billing setup and initialize call at the end are skipped.
	        if (intent.getStringExtra("viewType") != null) {
		    	GenericViewController firstView = UtilitiesClass.getViewControllerOfType(this,intent.getStringExtra("viewType"),intent);
	          	viewStack.add(firstView);
	          	holder.addView(firstView);
	        }

        	// On first start the splash is added after the first view. A later child of a
        	// RelativeLayout draws above earlier ones, so the splash covers the view until
        	// hideSplashScreen fades it, and the status bar stays hidden meanwhile.
        	if (GlobalSettings.startApp) {
        		UtilitiesClass.statusBar(this,false);
                splashScreen = new RoundedImageView(this);
                splashScreen.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT));
                splashScreen.setClickable(false);
                splashScreen.setBackgroundColor(-16777216);
	            try {
		    		// The load waits on get(), so onCreate blocks until the splash bitmap is
		    		// ready. Any failure is swallowed and leaves the overlay with only its
		    		// background colour.
		    		Bitmap bmp = new ImageUtilities().new imageNamed().execute(new ImageManager.ImageRequest(GlobalSettings.spli)).get();
		    		splashScreen.setImageBitmap(bmp);
                    //Apply content mode
                    if (GlobalSettings.splicm != null && bmp != null)
                        ImageUtilities.setContentMode(GlobalSettings.splicm, splashScreen, bmp.getWidth(), bmp.getHeight());
		    	} catch (Exception e) {}
                holder.addView(splashScreen);
        	} else
        		UtilitiesClass.statusBar(this,GlobalSettings.statusBar);
	        
	
	        setContentView(holder);
	        
	        if (viewStack.size() > 0) {
	        		// Observer callbacks update global billing flags, forward receipts for
	        		// checking, and report restore results on the current view.
	        		mBillingObserver = new AbstractBillingObserver(this) {
		        		@Override
		        		public void onBillingChecked(boolean supported) {
		        			// The flag only ever moves to true here; a false result leaves any
		        			// earlier value as it was.
		        			if (supported)
		        				GlobalSettings.billingEnabled = true;
		        		}

		        		@Override
		        		public void onSubscriptionChecked(boolean supported) {                      
		        			if (supported) 
		        				GlobalSettings.subscriptionBillingEnabled = true;
		        		}
		
		        		@Override
		        		public void onPurchaseStateChangedCustom(String productID, String signature, String data) {
		        			// Each purchase state change is forwarded as a "checkreceipt" action
		        			// carrying the product, signature and signed data. It is posted
		        			// against the current view with the regular HUD.
		        			HashMap<String,Object> xAction=new HashMap<String,Object>();
		        			xAction.put("act", "checkreceipt");
		        			xAction.put("appId",ACoreServices.getAppID());
		        			xAction.put("product", productID);
		        			xAction.put("signature", signature);
		        			xAction.put("signedData", data);
		        			xActionManager.getInstance().postXActionWithData(xAction, GlobalSettings.currentView,DataRequest.APSHudType.kAPSHudTypeRegular);
		        		}
		
		        		@Override
		        		public void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response) {
		        			// Any response other than RESULT_OK drops the pending store action.
		        			switch (response) {
		        				case RESULT_OK:
		        					break;
		        				default:
		        					GlobalSettings.storeAction = null;
		        					break;
		        			}
		        		}
		
		        		@Override
		                public void onTransactionsRestored() {
		        			// The base handling runs first; then the HUD is hidden and the current
		        			// view shows a localized confirmation.
		        			super.onTransactionsRestored();
		        			HudManager.getInstance().hideHud();
		                  	GlobalSettings.currentView.alert_(new ArrayList<>(Arrays.asList(new String[]{GenericViewController.localizedString("All products have been restored!")})));
		                }
		
		                @Override
		                public void onFailedTransactionsRestored() {
		                	// A failed restore hides the HUD and shows a localized try-again
		                	// message on the current view.
		                	HudManager.getInstance().hideHud();
		                	GlobalSettings.currentView.alert_(new ArrayList<>(Arrays.asList(new String[]{GenericViewController.localizedString("Unable to restore your products at this time, please try again later!")})));
		                }
		            };
		            // Registered before the support checks so that their callbacks reach this
		            // observer.
		            BillingController.registerObserver(mBillingObserver);
			        BillingController.checkBillingSupported(this);
		            BillingController.checkSubscriptionSupported(this);
		        // The first view is initialized only after setContentView has attached the
		        // container.
		        viewStack.get(0).initialize();
	        }
    	}
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) { 
    	// The menu key is always consumed here. Only in test mode does it also open the reset
    	// dialog, and any failure to show it is printed and ignored.
    	if (keyCode == KeyEvent.KEYCODE_MENU) { 
    		if (GlobalSettings.testMode) {
    			try {
	    			ResetDialog.getInstance().show(CoreGlobalSettings.getFragmentManager(), "resetdialog");
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
    		return true;
    	} 
    	return super.onKeyUp(keyCode, event);
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent me) {
    	// When a web view controller is current, its gesture detector sees every touch before
    	// normal dispatch, so it gets events even when a child view consumes them.
    	if (GlobalSettings.currentView instanceof WebViewController) {
	    	if (((WebViewController)GlobalSettings.currentView).detector != null)
	    		((WebViewController)GlobalSettings.currentView).detector.onTouchEvent(me);
    	}
        return super.dispatchTouchEvent(me);
    }

    /**
     * The file path of a picked image, from the MediaStore column "_data"; null when the
     * provider gives no cursor, no row or no such column.
     */
    private String pickedFilePath(Uri photoUri) {
        String filePath = null;
        Cursor cursor = getContentResolver().query(photoUri, new String[] { "_data" }, null, null, null);
        if (cursor != null) {
            try {
                int columnIndex = cursor.getColumnIndex("_data");
                // getColumnIndex gives -1 when the provider lacks the column, and the path then
                // stays null.
                if (cursor.moveToFirst() && columnIndex != -1)
                    filePath = cursor.getString(columnIndex);
            } finally {
                // Closed in finally, so an exception while reading still releases the cursor.
                cursor.close();
            }
        }
        return filePath;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) { 
    	super.onActivityResult(requestCode, resultCode, data);
        DebugClass.Log("requestCode MainActivity: " + requestCode); 
        // Every result goes to the active Facebook session first, whatever its request code.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        // Each request code stands for one kind of launched activity. Code 3 is the image editor
        // started from codes 11 and 21 below; the other codes read a picked path, an extras bitmap
        // or a file path, as described for each case.
        switch (requestCode) {
        	case 0:
        		// Code 0 hands the result to the code-scan activity stored in GlobalSettings.
        		GlobalSettings.codeScanActivity.processResult(resultCode,data);
        		break;
        	// Code 1 is a picked image for a form. imagePickerControllerSettings holds the form
        	// gid at index 0, the field key at 1 and the rescale size at 2 as a decimal string.
        	// The image is saved to form-gid/key.jpg under the internal files directory.
        	case 1:
        		if (data != null) {
        			Uri photoUri = data.getData();
	        		if (photoUri != null) {
	                    String filePath = pickedFilePath(photoUri);
	                    if (filePath != null) {
		                    String destination=CoreGlobalSettings.getIntFilesDir() + "form-" + GlobalSettings.imagePickerControllerSettings.get(0) + "/";
                			File dest = new File(destination);
		                	dest.mkdirs();
		                	destination+=GlobalSettings.imagePickerControllerSettings.get(1)+".jpg";
		                	BitmapFactory.Options opt = new BitmapFactory.Options();
		                	opt.inDither = false;
		                	opt.inPurgeable = true;
		                	opt.inInputShareable = true;
		                	opt.inTempStorage = new byte[1024];
		                	//Re-scale the image if the image is bigger than the designated rescale size
		                	opt.inJustDecodeBounds = true;
		                	BitmapFactory.decodeFile(filePath.trim(),opt);
		                	ImageUtilities.calculateInSampleRatioSize(opt, Integer.parseInt((GlobalSettings.imagePickerControllerSettings.get(2))));
		                	int newWidth=opt.outWidth;
		                	int newHeight=opt.outHeight;
		                	// The real decode uses the same options. The result is then scaled to
		                	// exactly the sizes captured above.
		                	opt.inJustDecodeBounds = false;
		                	Bitmap bitmap = BitmapFactory.decodeFile(filePath.trim(), opt);
		                	boolean saved = false;
		                	// A null decode skips both the write and the GID entry.
		                	if (bitmap != null) {
		                	bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
		                	try {
		                		FileOutputStream out = new  FileOutputStream(destination);
		        				bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
		        				out.close();
		        				saved = true;
		                	} catch (Exception e) { DebugClass.Log("Saved picked image error: " + e); } 
		                	}
		                	// The GID is marked with "&A-IMG&" only after a successful write, but
		                	// the broadcast below goes out whenever a path was found.
		                	if (saved)
		                		UtilitiesClass.putDataToGID(GlobalSettings.imagePickerControllerSettings.get(0),GlobalSettings.imagePickerControllerSettings.get(1),"&A-IMG&");
	                		//Notify VIEW of changes
	                	Intent intent = new Intent("formImageChanged");
	                	try {
	               			intent.putExtra("gid", GlobalSettings.imagePickerControllerSettings.get(0));
	               			intent.putExtra("gkey", GlobalSettings.imagePickerControllerSettings.get(1));
	               			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	           			} catch (Exception nfe) {}
		                	GlobalSettings.imagePickerControllerSettings = null;
	                    } 
    				}
        		} 
            	// Cleared on every code-1 result, including a cancelled pick with null data.
            	GlobalSettings.imagePickerControllerSettings = null;
            	break;
        	// Code 2 delivers the image as a Bitmap under the "data" extra. Its real size is
        	// copied into opt so that calculateInSampleRatioSize can work on it as it does on a
        	// bounds-only decode, and the bitmap is scaled to the sizes that call leaves.
        	case 2:
        		if (data != null && data.getExtras() != null) {
        			Bitmap bitmap = (Bitmap) (data.getExtras().get("data"));
        			String destination=CoreGlobalSettings.getIntFilesDir() + "form-" + GlobalSettings.imagePickerControllerSettings.get(0) + "/";
                	File dest = new File(destination);
    	        	dest.mkdirs();
                	destination+=GlobalSettings.imagePickerControllerSettings.get(1)+".jpg"; 
                	BitmapFactory.Options opt = new BitmapFactory.Options();
        			opt.outHeight = bitmap.getHeight();
	                opt.outWidth = bitmap.getWidth();
	                //Check if we should re-scale the bitmap
	                ImageUtilities.calculateInSampleRatioSize(opt,Integer.parseInt((GlobalSettings.imagePickerControllerSettings.get(2))));
	                bitmap = Bitmap.createScaledBitmap(bitmap, opt.outWidth, opt.outHeight, true);
	                try {
	                	FileOutputStream out = new FileOutputStream(destination);
                		bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
                		out.close();
                	} catch (Exception e) { DebugClass.Log("Saved picked image error: " + e); } 
	                // Unlike code 1, the GID entry and the broadcast follow whether or not the
	                // write succeeded.
	                UtilitiesClass.putDataToGID(GlobalSettings.imagePickerControllerSettings.get(0),GlobalSettings.imagePickerControllerSettings.get(1),"&A-IMG&");
	                //Notify VIEW of changes
	                Intent intent = new Intent("formImageChanged");
               		try {
               			intent.putExtra("gid", GlobalSettings.imagePickerControllerSettings.get(0));
               			intent.putExtra("gkey", GlobalSettings.imagePickerControllerSettings.get(1));
               			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
           			} catch (Exception nfe) {}
               		GlobalSettings.imagePickerControllerSettings = null;
            	} 
            	GlobalSettings.imagePickerControllerSettings = null;
            	break;
        	// Code 3 is the result of the image editor launched by codes 11 and 21, which kept
        	// imagePickerAdapter and its settings for this moment. The file at the returned path
        	// is decoded and then written to form-gid/key.jpg, using the adapter's "gid" setting
        	// and its "key" setting, which defaults to "default".
        	case 3:
        		if (data != null) {
	                	Uri photoUri = data.getData();
	                	//Get bitmap
		                BitmapFactory.Options opt = new BitmapFactory.Options();
		            	opt.inDither = false;
		            	opt.inPurgeable = true;
		            	opt.inInputShareable = true;
		            	opt.inTempStorage = new byte[1024];
		            	Bitmap bitmap = BitmapFactory.decodeFile(photoUri.getPath().trim(),opt);
		            	HashMap<String,Object> settings = GlobalSettings.imagePickerAdapter.imagePickerSettings; 
		            	String destination=CoreGlobalSettings.getIntFilesDir() + "form-" + GenericViewController.getString(GlobalSettings.imagePickerAdapter.imagePickerSettings,"gid") + "/";
		            	File dest = new File(destination);
			            dest.mkdirs();
		            	destination+=GenericViewController.getVarValueString(settings,settings,"key","default")+".jpg";
		            	//Delete previous file
		            	File ff = new File(destination);
		            	ff.delete();
		            	//Check if we should re-scale the image
		            	if (GenericViewController.getVarValueInteger(settings,settings,"irw",-1) != -1 && GenericViewController.getVarValueInteger(settings,settings,"irh",-1) != -1)
		            		bitmap = Bitmap.createScaledBitmap(bitmap, GenericViewController.getInteger(settings,"irw"),GenericViewController.getInteger(settings,"irh"), true);
		            	try {
		            		FileOutputStream out = new  FileOutputStream(destination);
		            		bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
		            		out.close();
		            	} catch (Exception e) { DebugClass.Log("Saved picked image error: " + e); } 
		            	//Write some info to the GID
		            	UtilitiesClass.putDataToGID(GenericViewController.getString(GlobalSettings.imagePickerAdapter.imagePickerSettings,"gid"),GenericViewController.getVarValueString(settings,settings,"key","default"),"&A-IMG&");
         			//Update adapter
	            	settings.put("saved", "yes");
	            	GlobalSettings.imagePickerAdapter.notifyDataSetChanged();
	            	GlobalSettings.imagePickerAdapter.imagePickerSettings = null;
	    			GlobalSettings.imagePickerAdapter.performActionImagePicker();
        		}
        		GlobalSettings.imagePickerAdapter = null; 
        		break;
        	// Code 4 reads the file at the returned path whole into a byte array. That array
        	// becomes the "image" data of the pending edit-and-send request, which then navigates.
        	case 4:
        		if (data != null) {
        			try {
		        		Uri photoUri = data.getData();
		        		DebugClass.Log("photouri: " + photoUri.getPath());
		        		HashMap<String,Object> dataRequest=new HashMap<String,Object>();
		        		File file = new File(photoUri.getPath());
		        		byte[] dataAttached = new byte[(int) file.length()];
		        		FileInputStream fis = new FileInputStream(file);
		        		fis.read(dataAttached);
		        		fis.close();
		        		dataRequest.put("image", dataAttached);
			        	// aviaryEditSend is nulled right after navigate and again after the
			        	// branch, so it is cleared even when reading the file throws.
			        	GlobalSettings.aviaryEditSend.request.data = dataRequest;
			        	GlobalSettings.aviaryEditSend.navigate();
			        	GlobalSettings.aviaryEditSend = null;
        			} catch (Exception ex) { ex.printStackTrace(); }
        		}
        		GlobalSettings.aviaryEditSend = null;
        		// The temporary edit file is removed for every code-4 result.
        		deleteFile("aviarytemp.tmp");
        		break;
        	// Code 5 stores the edited image under the name "aviarytemp.tmp", replacing any cached
        	// copy keyed by the SHA of that name, and shares it through the user manager.
        	case 5:
        		if (data != null) {
        			Uri photoUri = data.getData();
        			BitmapFactory.Options opt = new BitmapFactory.Options();
	            	opt.inDither = false;
	            	opt.inPurgeable = true;
	            	opt.inInputShareable = true;
	            	opt.inTempStorage = new byte[1024];
	            	Bitmap bitmap = BitmapFactory.decodeFile(photoUri.getPath().trim(),opt);
        			try {
	        		    DiskLruImageCache.getInstance().removeFile(DiskLruImageCache.convertToSHA("aviarytemp.tmp"));
        			} catch (Exception e) {}
    		    	ImageUtilities.insertImage("aviarytemp.tmp", bitmap);
    		    	HashMap<String,Object> shareItem = new HashMap<String,Object>();
    		    	shareItem.put("itemimage", "aviarytemp.tmp");
    		    	// The provider is whatever edit-share service was chosen, and is null when
    		    	// none was set.
    		    	shareItem.put("provider", (GlobalSettings.editshareService != null) ? GlobalSettings.editshareService : null);
	        		shareItem.put("itemType", "image");
	        		shareItem.put("text", ""); // the Twitter adapter posts the text of an item without a title
	        		GlobalSettings.userManager.loginAndExecuteShare(shareItem);
	        		GlobalSettings.editshareService = null;
        		}
        		// The temporary file is deleted even when no data came back.
        		deleteFile("aviarytemp.tmp");
        		break;
        	// Code 11 works like code 1, but the target gid, key and options come from
        	// imagePickerAdapter's settings, and the adapter is updated afterwards.
        	case 11:
        		if (data != null) {
	                	Uri photoUri = data.getData();
	                	if (photoUri != null) {
		                    String filePath = pickedFilePath(photoUri);
		                    if (filePath != null) {
				            	HashMap<String,Object> settings = GlobalSettings.imagePickerAdapter.imagePickerSettings;
			                    String destination=CoreGlobalSettings.getIntFilesDir() + "form-" + GenericViewController.getString(GlobalSettings.imagePickerAdapter.imagePickerSettings,"gid") + "/";
			                	File dest = new File(destination);
		    	                dest.mkdirs();
		                    	destination+=GenericViewController.getVarValueString(settings,settings,"key","default")+".jpg";
		                    	// Setting "ie" to "yes" routes the image through the editor. If
		                    	// "soi" is also "yes", the picked file is first copied byte for
		                    	// byte to key.jpg-original, and that key is recorded in the GID.
		                    	if (GenericViewController.getVarValueString(GlobalSettings.imagePickerAdapter.imagePickerSettings,GlobalSettings.imagePickerAdapter.imagePickerSettings,"ie","no").equals("yes")) {
        							//Create backup for original selected image
        							if (GenericViewController.getVarValueString(GlobalSettings.imagePickerAdapter.imagePickerSettings,GlobalSettings.imagePickerAdapter.imagePickerSettings,"soi","no").equals("yes")) {
        								try {
        									FileInputStream in=new FileInputStream(filePath);
				                            FileOutputStream out=new FileOutputStream(destination+"-original");
				                            byte[] buf=new byte[1024];
				                            int len;
				                            // read returns -1 at end of stream; each chunk of up
				                            // to 1024 bytes is written with its actual length.
				                            while ((len=in.read(buf))!=-1){
				                                out.write(buf, 0, len);
				                            }
				                            in.close();
				                            out.flush();
				                            out.close();
        								} catch (Exception e) { DebugClass.Log("SOI error: " + e); } 
			                			UtilitiesClass.putDataToGID(GenericViewController.getString(GlobalSettings.imagePickerAdapter.imagePickerSettings,"gid"),GenericViewController.getVarValueString(settings,settings,"key","default")+"-original","&A-IMG&");
        							}
        							//Send to aviary
	                				Intent newIntent = new Intent(this, FeatherActivity.class);
		    	    				newIntent.setData(photoUri);
		                            newIntent.putExtra("output",Uri.parse(destination));
		                            newIntent.putExtra("output-format", Bitmap.CompressFormat.PNG.name());
		                            newIntent.putExtra("output-quality", 100);
		                            newIntent.putExtra("effect-enable-fast-preview", true);
	                            	if (GlobalSettings.imagePickerAdapter.getFiltersImagePicker() != null)
		                            	newIntent.putExtra("tools-list", GlobalSettings.imagePickerAdapter.getFiltersImagePicker());
		                            // The editor writes its result to destination. The result
		                            // comes back under request code 3, which stores it and updates
		                            // the adapter. For that reason the adapter is not updated
		                            // here, and it is kept for that result.
		                            startActivityForResult(newIntent, 3);
		                            return;
		                        } else {
		                        	BitmapFactory.Options opt = new BitmapFactory.Options();
		                        	opt.inDither = false;
		                        	opt.inPurgeable = true;
		                        	opt.inInputShareable = true;
		                        	opt.inTempStorage = new byte[1024];
		                        	Bitmap bitmap = null;
		                            // "ir" gives a size limit. Without it (default -1) the image
		                            // is decoded at full size and not scaled.
		                            if (GenericViewController.getVarValueInteger(settings,settings,"ir",-1) != -1) {
		    		                	//Re-scale the image if the image is bigger than the designated rescale size
		    		                	opt.inJustDecodeBounds = true;
		    		                	BitmapFactory.decodeFile(filePath.trim(),opt);
		    		                	ImageUtilities.calculateInSampleRatioSize(opt, GenericViewController.getInteger(settings,"ir"));
		    		                	int newWidth=opt.outWidth;
		    		                	int newHeight=opt.outHeight;
		    		                	opt.inJustDecodeBounds = false;
		    		                	bitmap = BitmapFactory.decodeFile(filePath.trim(), opt);
		    		                	if (bitmap != null)
		    		                		bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
		                            } else
		                            	bitmap = BitmapFactory.decodeFile(filePath.trim(), opt);
				                	boolean saved = false;
				                	if (bitmap != null) {
				                	try {
				                		FileOutputStream out = new  FileOutputStream(destination);
				        				bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
				        				out.close();
				        				saved = true;
				                	} catch (Exception e) { DebugClass.Log("Saved picked image error: " + e); } 
				                	}
				                	// The GID is written only after a successful write, while the
				                	// adapter update below runs either way.
				                	if (saved)
				                	UtilitiesClass.putDataToGID(GenericViewController.getString(GlobalSettings.imagePickerAdapter.imagePickerSettings,"gid"),GenericViewController.getVarValueString(settings,settings,"key","default"),"&A-IMG&");
			         			//Update adapter
				            	settings.put("saved", "yes");
				            	GlobalSettings.imagePickerAdapter.notifyDataSetChanged();
				            	GlobalSettings.imagePickerAdapter.imagePickerSettings = null;
				    			GlobalSettings.imagePickerAdapter.performActionImagePicker();
		                        }
		                    }
	                	}
				}
        		GlobalSettings.imagePickerAdapter = null;
        		break;
        	// Code 21 works like code 2, using the extras bitmap together with the adapter's
        	// settings.
        	case 21:
        		if (data != null && data.getExtras() != null) {
	                	Bitmap bitmap = (Bitmap) (data.getExtras().get("data"));
	                	HashMap<String,Object> settings = GlobalSettings.imagePickerAdapter.imagePickerSettings;
	                	String destination=CoreGlobalSettings.getIntFilesDir() + "form-" + GenericViewController.getString(GlobalSettings.imagePickerAdapter.imagePickerSettings,"gid") + "/";
	                	File dest = new File(destination);
		                dest.mkdirs();
	                	destination+=GenericViewController.getVarValueString(settings,settings,"key","default")+".jpg"; 
	                	boolean soi = (GenericViewController.getVarValueString(GlobalSettings.imagePickerAdapter.imagePickerSettings,GlobalSettings.imagePickerAdapter.imagePickerSettings,"soi","no").equals("yes") ? true : false);
			        	// "ie" set to "yes" sends the photo through the editor, as for a picked
			        	// image. The original is written then, because it is the editor's input
			        	// file below. It is recorded in the GID only when "soi" is "yes".
			        	if (GenericViewController.getVarValueString(GlobalSettings.imagePickerAdapter.imagePickerSettings,GlobalSettings.imagePickerAdapter.imagePickerSettings,"ie","no").equals("yes")) {
	                		try {
	                			FileOutputStream out = new FileOutputStream(destination + "-original");
	        	                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
	        	                out.close();
	                		}  catch (Exception e) { DebugClass.Log("SOI error: " + e); } 
	                		if (soi)
	                			UtilitiesClass.putDataToGID(GenericViewController.getString(GlobalSettings.imagePickerAdapter.imagePickerSettings,"gid"),GenericViewController.getVarValueString(settings,settings,"key","default")+"-original","&A-IMG&");
	                		//Send to aviary
            				Intent newIntent = new Intent(this, FeatherActivity.class);
    	    				// The editor reads the -original file and writes to destination. Its
    	    				// result returns under code 3, as it does for a picked image.
    	    				newIntent.setData(Uri.parse(destination + "-original"));
    	    				newIntent.putExtra("output",Uri.parse(destination));
    	                    newIntent.putExtra("output-format", Bitmap.CompressFormat.PNG.name());
    	                    newIntent.putExtra("output-quality", 100);
    	                    newIntent.putExtra("effect-enable-fast-preview", true);
		                    if (GlobalSettings.imagePickerAdapter.getFiltersImagePicker() != null)
		                    	newIntent.putExtra("tools-list", GlobalSettings.imagePickerAdapter.getFiltersImagePicker());
		                    startActivityForResult(newIntent, 3);
		                    return;
		                } else {
		                	// "ir" rescales the in-memory bitmap the same way as in code 2;
		                	// without it the bitmap is saved as received.
		                	if (GenericViewController.getVarValueInteger(settings,settings,"ir",-1) != -1) {
		    		                BitmapFactory.Options opt = new BitmapFactory.Options();
		    		                opt.outHeight = bitmap.getHeight();
		                	        opt.outWidth = bitmap.getWidth();
		    		                //Check if we should re-scale the bitmap
		    		                ImageUtilities.calculateInSampleRatioSize(opt, GenericViewController.getInteger(settings,"ir"));
		    		                bitmap = Bitmap.createScaledBitmap(bitmap, opt.outWidth, opt.outHeight, true);
		                	}
		    		        try {
		    		        	FileOutputStream out = new  FileOutputStream(destination);
		        				bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
		        				out.close();
		                	} catch (Exception e) { DebugClass.Log("Saved picked image error: " + e); } 
		    		        // The GID entry is written regardless of whether the write succeeded.
		    		        UtilitiesClass.putDataToGID(GenericViewController.getString(GlobalSettings.imagePickerAdapter.imagePickerSettings,"gid"),GenericViewController.getVarValueString(settings,settings,"key","default"),"&A-IMG&");
		         			//Update adapter
			            	settings.put("saved", "yes");
			            	GlobalSettings.imagePickerAdapter.notifyDataSetChanged();
			            	GlobalSettings.imagePickerAdapter.imagePickerSettings = null;
			    			GlobalSettings.imagePickerAdapter.performActionImagePicker();
		                }
    				}
        		GlobalSettings.imagePickerAdapter = null;
        		break;
        }
    }

    @Override
    protected void onDestroy () {
		//Request a data backup
    	Intent intent = new Intent(this,DataBackupService.class);
    	// On destruction a backup is requested from DataBackupService with requestType 0.
    	intent.putExtra("requestType",0);
    	startService(intent);
    	BillingController.unregisterObserver(mBillingObserver);
    	mBillingObserver = null;
    	try {
        	// Any exception from dismissing the reset dialog is ignored.
        	ResetDialog.getInstance().dismiss();
        } catch (Exception e) {}
    	super.onDestroy();    	
    }

    //This will hide the splashscreen, and lock a particular orientation
    public void hideSplashScreen() {
        // Acts only while a splash exists. startApp is cleared at once, so a later onCreate shows
        // no splash, and the view is removed when the fade ends.
        if (splashScreen != null) {
            GlobalSettings.startApp = false;
            final Animation myFadeOutAnimation = AnimationUtils.loadAnimation(this,R.anim.fadeoutanimation);
            myFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation anim) {
                        holder.removeView(splashScreen);
                        UtilitiesClass.statusBar(MainActivity.this,GlobalSettings.statusBar);
                        splashScreen = null;
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                    @Override
                    public void onAnimationStart(Animation animation) {}
            });
            // The fade and the orientation lock run after splashTimeout seconds; a splashTimeout
            // of 3 gives a 3000 ms delay. Both orientations allowed gives 0, portrait only gives
            // 2, landscape only gives 1, and neither leaves the orientation set in onCreate.
            splashScreen.postDelayed(new Runnable() {
                    @Override
                    public void run() {
						splashScreen.startAnimation(myFadeOutAnimation);
					    //Lock to the preferred orientation
						if (GlobalSettings.portraitAllowed && GlobalSettings.landscapeAllowed)
							UtilitiesClass.setOrientation(MainActivity.this,0);
						else if (GlobalSettings.portraitAllowed)
				        	UtilitiesClass.setOrientation(MainActivity.this,2);
					    else if (GlobalSettings.landscapeAllowed)
				        	UtilitiesClass.setOrientation(MainActivity.this,1);
                    }
            },GlobalSettings.splashTimeout * 1000);
            // The "launchdone" action is posted right away, not after the delay, and with no HUD.
            HashMap<String,Object> xAction=new HashMap<String,Object>();
			xAction.put("act", "launchdone");
            xActionManager.getInstance().postXActionWithData(xAction,GlobalSettings.currentView,DataRequest.APSHudType.kAPSHudTypeNone);
        }
    }

    //This is the keyboard callback. If the keyboard is opened, moves up the main view hierarchy, else always return back to the screen
    private void checkHeightDifference(){
        // Worked case: a root height of 1920 with a visible frame from top 0 to bottom 1000 gives
        // a difference of 920. That is above 1920/3 = 640, so the keyboard counts as open: the
        // container grows to 2840 and movement is enabled with a keyboard height of 920. When
        // bottom returns to 1920 the difference is 0 and the container resets.
        Rect r = new Rect();

        holder.getWindowVisibleDisplayFrame(r);
        int screenHeight = holder.getRootView().getHeight(); 
        
        //r.bottom is the position above soft keypad or device button. If keypad is shown, the r.bottom is smaller than that before. 
        int heightDifference = screenHeight - (r.bottom - r.top);
        // Comparing with the last difference stops repeated layout passes, including the one this
        // height change triggers, from reapplying the same state.
        if ((heightDifference > (int)(screenHeight/3)) && (heightDifference != mLastHeightDifferece)) { 
        	holder.getLayoutParams().height = screenHeight + heightDifference;
        	holder.enableMovement(true);
        	holder.setKeyboardHeight(heightDifference);
        	mLastHeightDifferece = heightDifference;
        	UtilitiesClass.statusBar(this,true);
        } else if (heightDifference != mLastHeightDifferece) {
        	// The container goes back to full height, movement is turned off and the scroll
        	// returns to the top; then the status bar follows the app setting again.
        	holder.getLayoutParams().height = RelativeLayout.LayoutParams.MATCH_PARENT;
        	holder.enableMovement(false);
        	holder.scrollTo(0, 0);
        	mLastHeightDifferece = heightDifference;
        	UtilitiesClass.statusBar(this,GlobalSettings.statusBar);
        }
    }

    /**
     * Asks about push notifications at most once per process, and only when they are enabled in
     * settings or in test mode and the device is ready. The prompt appears only while both
     * "pushNotificationsActivated" and "pushNotificationsDisabled" read "false", an absent value
     * counting as "false". The listener is registered whenever push is enabled and the device is
     * ready, whether or not a prompt was shown.
     */
    private void registerPushNotification() {
    	//Check if push notifications are enabled
        if ((GlobalSettings.apn || GlobalSettings.testMode) && APCPushNotifications.checkDeviceReadyForPN()) {
            if (!GlobalSettings.pushRequested) { 
            	GlobalSettings.pushRequested = true;
            	//user never responded
            	if (ACoreServices.getFromSharedPreferences("pushNotificationsActivated", "false").equals("false") &&
            			ACoreServices.getFromSharedPreferences("pushNotificationsDisabled", "false").equals("false")) {
	                AlertDialog alertDialog = UtilitiesClass.generateAlertDialog(this);
		            alertDialog.setCanceledOnTouchOutside(false);
		            try {
		    			PackageManager pm = getApplicationContext().getPackageManager();
		        		ApplicationInfo ai = pm.getApplicationInfo(getPackageName(), 0);
		        		// In test mode the message names the app label from the package manager;
		        		// otherwise it uses appName followed by " ?". If the lookup fails, the
		        		// package name is used in place of the label.
		        		alertDialog.setMessage(GenericViewController.localizedString("Receive Push Notifications from") + " " + (GlobalSettings.testMode ? ai.loadLabel(pm).toString() : GlobalSettings.appName + " ?"));
		    		} catch (Exception e) {
		    			alertDialog.setMessage(GenericViewController.localizedString("Receive Push Notifications from") + " " + (GlobalSettings.testMode ? getPackageName() : GlobalSettings.appName + " ?"));
		    		}
		            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,GenericViewController.localizedString("Yes"), new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int which) {
	                	   APCPushNotifications.register();
	                   } 
		            }); 
	                // Declining, or cancelling the dialog, unregisters and stores
	                // "pushNotificationsDisabled" as "true", which suppresses the prompt on later
	                // launches.
	                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,GenericViewController.localizedString("No"), new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int which) {
	                  	 	APCPushNotifications.unregisterAPN();
	                  	 	ACoreServices.addToSharedPreferences("pushNotificationsDisabled","true");
	                   } 
	                }); 
		            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                		@Override
   			        	public void onCancel(DialogInterface arg0) {
                   			APCPushNotifications.unregisterAPN();
                   			ACoreServices.addToSharedPreferences("pushNotificationsDisabled","true");
        			    }
                	});
		       	    // findViewById on an AlertDialog finds its message and buttons only after show
		       	    // has created them, so the typefaces are set afterwards.
		       	    alertDialog.show(); 
		       	    ((TextView) alertDialog.findViewById(android.R.id.message)).setTypeface(ACoreServices.fontNamed("default"));
		       	 	((TextView) alertDialog.findViewById(android.R.id.button1)).setTypeface(ACoreServices.fontNamed("default"));
		       	 	((TextView) alertDialog.findViewById(android.R.id.button2)).setTypeface(ACoreServices.fontNamed("default"));
            	}
            }
            APCPushNotifications.setOnPushNotificationReceivedListener(this);
        }
    }
    
    @Override
    public void pushNotificationReceived(APCPNObject pn) {
    	String payload = pn.getPayload();
    	final HashMap<String, Object> smartAction = pn.getSmartAction();
    	final String apnid = pn.getApnid();
    	final int dismissId = pn.getDimissId();
    	int state = pn.getState();
        // An action runs without asking only when the smart action's "auto" value is "yes".
        boolean actionIsAutoExecutable = (smartAction != null && GenericViewController.getVarValueString(smartAction,smartAction,"auto","no").equals("yes")) ? true : false;
    	//State 0: the notification arrived while the app is active
    	if (state == 0) {
    		// With no payload no dialog is shown, but an auto action below still runs.
    		if (payload != null) {
		    	APCPushNotifications.vibrateNotification();
		    	AlertDialog alertDialog = UtilitiesClass.generateAlertDialog(this);
		        alertDialog.setCancelable(false);
		        alertDialog.setCanceledOnTouchOutside(false);
		        alertDialog.setMessage(payload);
		        alertDialog.setTitle(GenericViewController.localizedString("Notification"));
	            // A manual action gets an Ok button, which runs it on the first visible view,
	            // reports the execution and dismisses the notification, plus a Dismiss button.
	            // Otherwise only Dismiss is offered.
	            if (smartAction != null && !actionIsAutoExecutable) {
	            	alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,GenericViewController.localizedString("Ok"), new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
		                   		ActionManager.getInstance().performAction(ActionManager.actionFromDictionary(smartAction),firstVisibleView());	
		                   		APCPushNotifications.pnExecutedWhileActive(apnid);
			   				 	APCPushNotifications.dismissNotification(dismissId);
		                    } 
	           		});
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,GenericViewController.localizedString("Dismiss"), new DialogInterface.OnClickListener() {
                    	public void onClick(DialogInterface dialog, int which) {
			   				APCPushNotifications.dismissNotification(dismissId);
                    	} 
                    });
        		} else
        			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,GenericViewController.localizedString("Dismiss"), new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int which) {
		   					APCPushNotifications.dismissNotification(dismissId);
        				} 
        			});
    		    alertDialog.show(); 
		        ((TextView) alertDialog.findViewById(android.R.id.message)).setTypeface(ACoreServices.fontNamed("default"));
		       	((TextView) alertDialog.findViewById(android.R.id.button1)).setTypeface(ACoreServices.fontNamed("default"));
		       	((TextView) alertDialog.findViewById(android.R.id.button2)).setTypeface(ACoreServices.fontNamed("default"));
		    }
    		// Auto actions run at once, alongside any dialog, without waiting for a button.
    		if (actionIsAutoExecutable) {
    			ActionManager.getInstance().performAction(ActionManager.actionFromDictionary(smartAction),firstVisibleView());
    			APCPushNotifications.pnExecutedWhileActive(apnid);
    		}
		} else {
			// For other states the action runs on the first visible view. With none visible it is
			// stored for later through setScheduledAction.
			GenericViewController firstVisibleView = firstVisibleView();
			if (firstVisibleView == null)
				setScheduledAction(smartAction);
			else
				ActionManager.getInstance().performAction(ActionManager.actionFromDictionary(smartAction),firstVisibleView);
		}
    }
    
    /**
     * Stores the action as given, replacing any earlier one; passing null clears it.
     */
    public void setScheduledAction(HashMap<String, Object> smartAction) {
    	scheduledPushNotificationAction = smartAction;
    }
    
    public HashMap<String, Object> getScheduledAction() {
    	return scheduledPushNotificationAction;
    }
    
    public void unsetScheduledAction() {
    	scheduledPushNotificationAction = null;
    }
    
    /**
     * Returns the first controller whose activeView flag is set, in the iteration order of
     * activeViews' values, or null when none is set.
     */
    public GenericViewController firstVisibleView() {
    	for (GenericViewController controller : GlobalSettings.activeViews.values()) {
    		if (controller.activeView) 
    			return controller;
    	}
    	return null;
    }
}
