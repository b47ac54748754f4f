package com.minevel.GenericViews;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.telephony.SmsManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.CoreGlobalSettings;
import com.minevel.CoreServices.DebugClass;
import com.minevel.CoreServices.SecuredStorage;
import com.minevel.DataManagement.DataRequest;
import com.minevel.DataManagement.DataSource;
import com.minevel.DataManagement.DataSourceDelegate;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.MusicService;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Views.CustomMenu;
import com.minevel.Views.CustomMenuItem;
import com.minevel.ViewsCustomFont.TextViewCustomFont;
import com.makeramen.RoundedImageView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The base class of the generic view controllers
 * 
 */
public abstract class GenericViewController extends RelativeLayout implements DataSourceDelegate,CustomMenu.OnMenuItemSelectedListener
{
	public String paramXml;
	public MainActivity parentActivity;
	public HashMap<String, Object> configs = null;
	HashMap<String, Object> attachedRequestData = null;
	public boolean locationRequestData = false;
	public int locationRequestAccuracy = 2;
	public WidgetViewController widgetParent = null;
    public int selectedItem = -1;
	public String dispatch = null;
	ArrayList<HashMap<String, Object>> toolBarButtons = null;
	ArrayList<HashMap<String, Object>> navBarButtons = null;
	public boolean isModal = false;
	ArrayList<CustomMenuItem> toolBarMenuItems = null;
	public String navz = "";

    public int width, height;
	public String avi;
	public ArrayList<HashMap<String, Object>> elements;
	public GenericViewController parent;

	LinearLayout leftNavigation;
	TextViewCustomFont navigationBarTitle;
	LinearLayout centerInCenterNavigation;
	LinearLayout rightNavigation;

	public void removeSwap(String buttonName)
	{
		if ((toolBarButtons != null) && (toolBarMenuItems != null))
		{
			for(int i = 0; i < toolBarButtons.size(); i++)
			{
				HashMap<String, Object> tempButton = toolBarButtons.get(i);
				CustomMenuItem cmi = toolBarMenuItems.get(i);

				if(getVarValueString(tempButton, tempButton, "a", "").equals(buttonName))
				{
					cmi.setCaption(getVarValueLocalizedString(tempButton, tempButton, "t", ""));
					cmi.setImageLink(getVarValueString(tempButton, tempButton, "i", null));
				}
				cmi.removeSwap();
			}
		}

		for(int i = 0; i < navBarButtons.size(); i++)
		{
			HashMap<String, Object> tempButton = navBarButtons.get(i);

			if(getVarValueString(tempButton, tempButton, "a", "").equals(buttonName))
			{
				int buttonID = getInteger(tempButton, "buttonID");
				
				RelativeLayout button;
				
				if(leftNavigation.findViewWithTag(buttonID) != null)
					button = (RelativeLayout)leftNavigation.findViewWithTag(buttonID);
				else if(centerInCenterNavigation.findViewWithTag(buttonID) != null)
					button = (RelativeLayout)centerInCenterNavigation.findViewWithTag(buttonID);
				else
					button = (RelativeLayout)rightNavigation.findViewWithTag(buttonID);
				
				if(button.findViewById(android.R.id.icon) != null)
					if(tempButton.get("i") != null)
						ImageManager.getInstance().getImage(new ImageManager.ImageRequest(tempButton.get("i").toString(), (RoundedImageView)button.findViewById(android.R.id.icon), true));
					
				if(button.findViewById(android.R.id.text1) != null)
					if(tempButton.get("t") != null)
						((TextViewCustomFont)button.findViewById(android.R.id.text1)).setCustomText(localizedString(tempButton.get("t").toString()));
					
				tempButton.put("swapped", "false");

			}
		}
	}

    public void toggleSwap(String buttonName)
    {
        if ((toolBarButtons != null) && (toolBarMenuItems != null))
        {
            for(int i = 0; i < toolBarButtons.size(); i++)
            {
                HashMap<String, Object> tempButton = toolBarButtons.get(i);
                CustomMenuItem cmi = toolBarMenuItems.get(i);

                if(getVarValueString(tempButton, tempButton, "a", "").equals(buttonName))
                {
                    if(cmi.getSwapState())
                    {
                        cmi.setCaption(getVarValueLocalizedString(tempButton, tempButton, "t", ""));
                        cmi.setImageLink(getVarValueString(tempButton, tempButton, "i", null));
                        cmi.removeSwap();
                    }
                    else
                    {
                        cmi.setCaption(getVarValueLocalizedString(tempButton, tempButton, "t2", ""));
                        cmi.setImageLink(getVarValueString(tempButton, tempButton, "i2", null));
                        cmi.addSwap();
                    }
                }
            }
        }

        for(int i = 0; i < navBarButtons.size(); i++)
        {
            HashMap<String, Object> tempButton = navBarButtons.get(i);

            if(getVarValueString(tempButton, tempButton, "a", "").equals(buttonName))
            {
                int buttonID = getInteger(tempButton, "buttonID");

                RelativeLayout button;

                if(leftNavigation.findViewWithTag(buttonID) != null)
                    button = (RelativeLayout)leftNavigation.findViewWithTag(buttonID);
                else if(centerInCenterNavigation.findViewWithTag(buttonID) != null)
                    button = (RelativeLayout)centerInCenterNavigation.findViewWithTag(buttonID);
                else
                    button = (RelativeLayout)rightNavigation.findViewWithTag(buttonID);

                if(getVarValueString(tempButton, tempButton, "swapped", "false").equals("false"))
                {
                    if(button.findViewById(android.R.id.icon) != null)
                        if(tempButton.get("i2") != null)
                            ImageManager.getInstance().getImage(new ImageManager.ImageRequest(tempButton.get("i2").toString(), (RoundedImageView)button.findViewById(android.R.id.icon), true));

                    if(button.findViewById(android.R.id.text1) != null)
                        if(tempButton.get("t2") != null)
                            ((TextViewCustomFont)button.findViewById(android.R.id.text1)).setCustomText(localizedString(tempButton.get("t2").toString()));

                    tempButton.put("swapped", "true");
                }
                else
                {
                    if(button.findViewById(android.R.id.icon) != null)
                        if(tempButton.get("i") != null)
                            ImageManager.getInstance().getImage(new ImageManager.ImageRequest(tempButton.get("i").toString(), (RoundedImageView)button.findViewById(android.R.id.icon), true));

                    if(button.findViewById(android.R.id.text1) != null)
                        if(tempButton.get("t") != null)
                            ((TextViewCustomFont)button.findViewById(android.R.id.text1)).setCustomText(localizedString(tempButton.get("t").toString()));

                    tempButton.put("swapped", "false");
                }

            }
        }

    }

	public HashMap<String, Object> getElement(int i)
    {
		HashMap<String, Object> result = null;
    	
    	if((i >= 0) && (i <= elements.size() - 1))
    		result = elements.get(i);
    	
    	return result;
    }
    
    public boolean shouldStartNavigation()
    {
    	return true;
    }
    
	public void setNavigationBarTitle(String navigationBarTitle)
	{
		if (this.navigationBarTitle != null)
			this.navigationBarTitle.setCustomText(navigationBarTitle);
	}

    public void navigateWithArguments(ArrayList<String> arguments, boolean locationData, boolean secureDataPacked, int instruction)
    {
        navigateWithArguments(arguments, locationData, secureDataPacked, instruction, false);
    }

	public void navigateWithArguments(ArrayList<String> arguments, boolean locationData, boolean secureDataPacked, int instruction, boolean quiet)
    {
        if ((!getVarValueString(configs, configs, "validate", "no").equals("yes")) || shouldStartNavigation())
        {
            if(arguments.size() == 0)
                DebugClass.Log("No navigation URL given!");
            else
            {
                String paramsXml = arguments.get(0);

                HashMap<String, Object> data = new HashMap<String, Object>();

                if((arguments.size() > 1) && (arguments.get(1) != null))
                    data.put("data", arguments.get(1));

                if((arguments.size() > 2) && (arguments.get(2) != null))
                    data.putAll(UtilitiesClass.dataForForm(arguments.get(2)));
                else if(configs.get("gid") != null)
                    data.putAll(UtilitiesClass.dataForForm(getString(configs, "gid")));

                if (!CoreGlobalSettings.getForceGetRequests())
                {
                    data.put("view-width", width);
                    data.put("view-height", height);

                    if (avi != null)
                        data.put("referrer", avi);
                }

                if(secureDataPacked)
                {
                    HashMap<String, Object> secureStorage = SecuredStorage.getSecuredBundle("datastore");

                    if(secureStorage != null)
                        data.putAll(secureStorage);
                }

                if(data.size() == 0)
                    data = null;

                NavigatorController nav = new NavigatorController(parentActivity);

                DataRequest request = new DataRequest(paramsXml, nav, localizedString("Loading"));

                if(dispatch != null)
                    request.dispatch = dispatch;

                request.data = data;

                request.sendLocation = locationData;
                request.accuracy = UtilitiesClass.getAccuracy((arguments.size() > 4) && (arguments.get(4) != null) ? arguments.get(4) : "1");

                request.hudText = arguments.size() == 7 ? arguments.get(6) : "Loading";

                if(quiet)
                    request.hud = DataRequest.APSHudType.kAPSHudTypeSpinner;

                nav.animation = arguments.size() > 3 ? arguments.get(3) : null;
                nav.request = request;
                nav.delegate = this;

                // delegate navigation to the nearest ancestor that has a navz set
                if (navz.equals(""))
                {
                    GenericViewController navzParent = ((GenericViewController) nav.delegate).parent;

                    while (navzParent != null)
                    {
                        if (navzParent.navz.equals(""))
                            navzParent = navzParent.parent;
                        else
                        {
                            nav.delegate = navzParent;
                            break;
                        }
                    }

                }

                nav.isModal = isModal;

                // 1 = push, 2 = modal, 3 = replace current, 4 = replace all
                switch (instruction)
                {
                    case 1:
                        nav.navigate();
                        break;

                    case 2:
                        nav.modal();
                        break;

                    case 3:
                        nav.replace();
                        break;

                    case 4:
                        nav.replaceAll();
                        break;

                    default:
                        break;
                }

            }
        }
    }

	public void closeModal(final ArrayList<String> arguments)
	{
		parentActivity.closeModal();
	}

	public void alert_(final ArrayList<String> arguments)
	{
		parentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				AlertDialog alertDialog = UtilitiesClass.generateAlertDialog(parentActivity);
				alertDialog.setMessage(localizedString(arguments.get(0)));

				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, localizedString("Ok"), new DialogInterface.OnClickListener()
                {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{

					}
				});

				alertDialog.show();

				((TextView)alertDialog.findViewById(android.R.id.message)).setTypeface(ACoreServices.fontNamed("default"));
				((TextView)alertDialog.findViewById(android.R.id.button1)).setTypeface(ACoreServices.fontNamed("default"));
			}

		});

	}

	public void alertdebug_(final ArrayList<String> arguments)
	{
		alert_(arguments);
	}

	public void note_(final ArrayList<String> arguments)
	{
		parentActivity.runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				Toast.makeText(parentActivity, arguments.get(0), Toast.LENGTH_SHORT).show();

			}

		});

	}
	
	public void s_d_(ArrayList<String> arguments)
    {
        if(selectedItem >= 0)
            p_(arguments);
    }

    public void s_(ArrayList<String> arguments)
    {
        s_d_(arguments);
    }

	public void p_(ArrayList<String> arguments)
    {	
		navigateWithArguments(arguments, false, false, 1);
	}

    public void pl_(ArrayList<String> arguments)
    {
        navigateWithArguments(arguments, true, false, 1);
    }

	public void pk_(ArrayList<String> arguments)
    {
		navigateWithArguments(arguments, false, true, 1);
	}

    public void p_a_(ArrayList<String> arguments)
    {
        ArrayList<String> list = new ArrayList<String>();

        list.add(arguments.get(0));
        list.add(null);
        list.add(null);

        if(arguments.size() > 1)
            list.add(null);

        navigateWithArguments(list, false, false, 1);
    }

    public void qp_(ArrayList<String> arguments)
    {
        navigateWithArguments(arguments, false, false, 1, true);
    }

	public void r_(ArrayList<String> arguments)
    {
		navigateWithArguments(arguments, false, false, 3);
	}

    public void rl_(ArrayList<String> arguments)
    {
        navigateWithArguments(arguments, true, false, 3);
    }

	public void rk_(ArrayList<String> arguments)
    {
		navigateWithArguments(arguments, false, true, 3);
	}

	public void ra_(ArrayList<String> arguments)
    {
		navigateWithArguments(arguments, false, false, 4);
	}

    public void ral_(ArrayList<String> arguments)
    {
        navigateWithArguments(arguments, true, false, 4);
    }

	public void m_(ArrayList<String> arguments)
    {
		navigateWithArguments(arguments, false, false, 2);
	}

    public void ml_(ArrayList<String> arguments)
    {
        navigateWithArguments(arguments, true, false, 2);
    }

	public void crash(ArrayList<String> arguments)
	{
        if((GlobalSettings.mediaController != null) && (GlobalSettings.mediaController.mState != MusicService.State.Loading) && (GlobalSettings.mediaController.mState != MusicService.State.Playing))
        {
            if(GlobalSettings.musicServiceIntent != null)
                parentActivity.stopService(GlobalSettings.musicServiceIntent);

            android.os.Process.killProcess(android.os.Process.myPid());
        }
        else if((GlobalSettings.mediaController.mState == MusicService.State.Loading) || (GlobalSettings.mediaController.mState == MusicService.State.Playing))
        {
            if(GlobalSettings.testMode)
            {
                if(GlobalSettings.musicServiceIntent != null)
                    parentActivity.stopService(GlobalSettings.musicServiceIntent);

                android.os.Process.killProcess(android.os.Process.myPid());
            }
            else
                GlobalSettings.mediaController.updateNotification(GlobalSettings.mediaController.artist, GlobalSettings.mediaController.song, GlobalSettings.mediaController.mState.name());
        }
	}

	public void refreshWithHud(DataRequest.APSHudType hudType)
    {
		DataRequest dataRequest = new DataRequest(paramXml, this, localizedString("Loading"));
		
		if(dispatch != null)
            dataRequest.dispatch = dispatch;

		dataRequest.hud = hudType;
		dataRequest.forceRefresh = true;

        if(attachedRequestData != null)
            dataRequest.data = attachedRequestData;
        else if (!CoreGlobalSettings.getForceGetRequests())
        {
            dataRequest.data = new HashMap<String, Object>();
            dataRequest.data.put("view-width", width);
            dataRequest.data.put("view-height", height);

            if(parent != null)
                dataRequest.data.put("referrer", parent.avi);
        }

        dataRequest.sendLocation = locationRequestData;
		dataRequest.accuracy = locationRequestAccuracy;

        DataSource.getInstance().GetData(dataRequest);
	}

    public void refresh(ArrayList<String> arguments)
    {
        refreshWithHud(DataRequest.APSHudType.kAPSHudTypeRegular);
    }

    public void qrefresh(ArrayList<String> arguments)
    {
        refreshWithHud(DataRequest.APSHudType.kAPSHudTypeNone);
    }

	public void pidsaved(ArrayList<String> arguments)
	{
		ACoreServices.addToSharedPreferences("pushNotificationsActivated", "true");
	}
	
	public void installsaved(ArrayList<String> arguments)
    {
		ACoreServices.addToSharedPreferences("installsaved", "true");
	}

	public void url_(final ArrayList<String> arguments)
	{
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(arguments.get(0)));
		browserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		parentActivity.startActivity(browserIntent);
	}

	public void surl_(final ArrayList<String> arguments)
	{
		HashMap<String, Object> viewConfigs = new HashMap<String, Object>();

		viewConfigs.put("title", "Profile");
		viewConfigs.put("rtitle", "yes");
        viewConfigs.put("show", "url");
		viewConfigs.putAll(configs);
        viewConfigs.put("tlv", "yes");
		
		ArrayList<HashMap<String, Object>> viewElements = new ArrayList<HashMap<String, Object>>();

		HashMap<String, Object> temp = new HashMap<String, Object>();

		temp.put("url", arguments.get(0));

		viewElements.add(temp);

		ArrayList<HashMap<String, Object>> viewButtons = new ArrayList<HashMap<String, Object>>();

		HashMap<String, Object> btn = new HashMap<String, Object>();

		btn.put("a", "b");
		btn.put("p", "t");
        btn.put("t", localizedString("Back"));
        btn.put("br", "yes");

		viewButtons.add(btn);

        HashMap<String, Object> btn1 = new HashMap<String, Object>();

        btn1.put("a", "f");
        btn1.put("p", "t");
        btn1.put("t", localizedString("Forward"));
        btn1.put("br", "yes");

        viewButtons.add(btn1);

        HashMap<String, Object> btn2 = new HashMap<String, Object>();

        btn2.put("a", "r");
        btn2.put("p", "t");
        btn2.put("t", localizedString("Reload"));
        btn2.put("br", "yes");

        viewButtons.add(btn2);

		WebViewController profileView = new WebViewController(parentActivity);
		profileView.configs = viewConfigs;
		profileView.elements = viewElements;
		profileView.buttons = viewButtons;

        if(widgetParent != null)
            widgetParent.push(profileView, avi, this);
		else
        {
            profileView.lastAnimation = "0";
            parentActivity.push(profileView);
        }
	}

    public void sms_b_(final ArrayList<String> arguments)
    {
        final String msg = arguments.get(1);

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", arguments.get(0) != null ? arguments.get(0) : "", null));

        if((msg != null) && (msg.length() > 0))
            intent.putExtra("sms_body", msg);

        intent.putExtra("compose_mode", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        List<ResolveInfo> res = parentActivity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        if(res.size() > 0)
            parentActivity.startActivity(intent);
        else
            alert_(new ArrayList<String>(Arrays.asList(new String[]{localizedString("Device can not send text messages")})));
    }

	public void sms_(final ArrayList<String> arguments)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", arguments.get(0) != null ? arguments.get(0) : "", null));
		intent.putExtra("compose_mode", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

		List<ResolveInfo> res = parentActivity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

		if(res.size() > 0)
			parentActivity.startActivity(intent);
		else
			alert_(new ArrayList<String>(Arrays.asList(new String[]{localizedString("Device can not send text messages")})));
	}

	public void smsd_b_(final ArrayList<String> arguments)
	{
		parentActivity.registerReceiver(smsSentReceiver, new IntentFilter("SMS_SENT"));

		SmsManager smsManager = SmsManager.getDefault();

		smsManager.sendTextMessage(arguments.get(0) != null ? arguments.get(0) : "", null, arguments.get(1) != null ? arguments.get(1) : "", PendingIntent.getBroadcast(parentActivity, 0, new Intent("SMS_SENT"), 0), null);
	}
	
}
