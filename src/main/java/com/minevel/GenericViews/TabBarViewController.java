/*
 * Startup activity that fetches the tab configuration named by the "paramXml" intent extra and
 * builds the global TabBarView from it. It then starts MainActivity with the first tab's view type
 * and XML, and finishes itself. onCreate issues the request with this activity as delegate.
 * DataSource then calls dataLoaded on success, or failed, which shows a static offline screen.
 * When GlobalSettings.startApp is set, a full-screen splash image covers the wait and is released
 * a second after finish. The back button ends the whole process.
 */
package com.minevel.GenericViews;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.minevel.CoreServices.CoreGlobalSettings;
import com.minevel.DataManagement.DataRequest;
import com.minevel.DataManagement.DataSource;
import com.minevel.DataManagement.DataSourceDelegate;
import com.minevel.DataManagement.RequestResponse;
import com.minevel.DataManagement.XMLGetter;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.ImageUtilities;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Views.TabBarView;
import com.minevel.ViewsCustomFont.TextViewCustomFont;
import com.makeramen.RoundedImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

public class TabBarViewController extends FragmentActivity implements DataSourceDelegate
{
    private RoundedImageView splashScreen;

    @Override
    public void onCreate(Bundle savedInstance)
    {
        // Must come before super.onCreate and any setContentView, since window features cannot be
        // requested afterwards.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstance);

        CoreGlobalSettings.setFragmentManager(getSupportFragmentManager());

        if (GlobalSettings.startApp)
        {
            UtilitiesClass.statusBar(this, false);

            splashScreen = new RoundedImageView(this);
            splashScreen.setClickable(false);
            splashScreen.setBackgroundColor(Color.BLACK);
            splashScreen.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            try
            {
                // get() waits for the image task, so the splash has its bitmap before it becomes
                // the content view; on either exception only a black background shows.
                splashScreen.setImageBitmap(new ImageUtilities().new imageNamed().execute(new ImageManager.ImageRequest[]{new ImageManager.ImageRequest(GlobalSettings.spli)}).get());
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            catch (ExecutionException e)
            {
                e.printStackTrace();
            }

            setContentView(splashScreen);
        }
        else
        {
            UtilitiesClass.statusBar(this, GlobalSettings.statusBar);
        }

        // The request needs the "paramXml" extra and shows no loading HUD; the result arrives
        // through dataLoaded or failed.
        DataRequest dataRequest = new DataRequest(getIntent().getExtras().getString("paramXml"), this, GenericViewController.localizedString("Loading"));
        dataRequest.hud = DataRequest.APSHudType.kAPSHudTypeNone;
        DataSource.getInstance().GetData(dataRequest);
    }
    @Override
    public void dataLoaded(String XMLContents)
    {
        // Only the "cfg" and "tab" elements are parsed. A null result leaves this activity on its
        // current screen.
        HashMap<String,Object> XMLParserHashMap = new XMLGetter().XMLParser(getIntent().getExtras().getString("paramXml"), XMLContents, new ArrayList<String>(Arrays.asList("cfg", "tab"))).responseHashMap;

        if(XMLParserHashMap != null)
        {
            ArrayList<HashMap<String, Object>> elements = UtilitiesClass.getWrapper(XMLParserHashMap, "tab");
            HashMap<String, Object> configs = UtilitiesClass.getWrapper(XMLParserHashMap, "cfg").get(0);

            configs.put("tlv", "no");
            configs.put("nbv", "yes");

            if (configs.get("mtitle") != null) {
                configs.put("title", configs.get("mtitle"));
            }

            // On tablets each of "nbi", "nbil" and "bi" is replaced by its "pad"-prefixed value
            // when one exists, or removed otherwise. For example, a config with "padbi" but no
            // "padnbi" keeps bi as padbi and loses nbi.
            if ((GlobalSettings.deviceIsTablet) && (configs != null)) {
                String[] replaceableSettings = {"nbi", "nbil", "bi"};

                for (int i = 0; i < replaceableSettings.length; ++i) {
                    String setting = replaceableSettings[i];

                    if (configs.get("pad" + setting) != null) {
                        configs.put(setting, configs.get("pad" + setting));
                    } else {
                        configs.remove(setting);
                    }
                }
            }

            // The first tab is always the initial one and is marked selected before the TabBarView
            // is built from the list.
            HashMap<String,Object> currentTab = elements.get(0);

            currentTab.put("selected", "true");

            GlobalSettings.tabBarView = new TabBarView(this,configs,elements);

            String viewType,paramXml;

            // Tablets use "padvt" when the tab defines it, falling back to "vt".
            if ((GlobalSettings.deviceIsTablet) && (currentTab.get("padvt") != null))
            {
                viewType = UtilitiesClass.grabValue(currentTab, "padvt");
            }
            else
            {
                viewType = UtilitiesClass.grabValue(currentTab, "vt");
            }

            paramXml = UtilitiesClass.grabValue(currentTab, "px");

            Intent intent = new Intent(this,MainActivity.class);
            // Animation is suppressed both on the intent and by overridePendingTransition so the
            // switch from the splash looks seamless.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("viewType", viewType);
            intent.putExtra("paramXml", paramXml);

            if(currentTab.get("data") != null)
            {
                intent.putExtra("attachedRequestData",UtilitiesClass.grabValue(currentTab, "data"));
            }

            startActivity(intent);

            overridePendingTransition(0, 0);

            this.finish();
        }
    }
    @Override
    public void failed(RequestResponse responseHashMap)
    {
        // Offline fallback built in code: a white scrolling column with an asset clock image and
        // two centered messages, replacing any splash.
        ScrollView sv = new ScrollView(this);
        sv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        sv.setId(android.R.id.tabcontent);
        sv.setFillViewport(true);

        LinearLayout ll = new LinearLayout(this);
        ll.setBackgroundColor(Color.WHITE);
        ll.setOrientation(LinearLayout.VERTICAL);

        RoundedImageView iv = new RoundedImageView(this);
        iv.setImageBitmap(ImageUtilities.getBitmapFromAssets(new ImageManager.ImageRequest("clock.png")));

        TextViewCustomFont tv1 = new TextViewCustomFont(this);
        tv1.setCustomText("Network unavailable");
        tv1.setGravity(Gravity.CENTER_HORIZONTAL);
        tv1.setTypeface(Typeface.DEFAULT_BOLD);
        tv1.setTextColor(Color.BLACK);

        TextViewCustomFont tv2 = new TextViewCustomFont(this);
        tv2.setCustomText("Please connect to the internet");
        tv2.setGravity(Gravity.CENTER_HORIZONTAL);
        tv2.setTextColor(Color.BLACK);

        ll.addView(iv);
        ll.addView(tv1);
        ll.addView(tv2);

        sv.addView(ll);
        setContentView(sv);
    }

    @Override
    public void finish()
    {
        super.finish();
        if(splashScreen != null)
        {
            // The splash is cleared one second after finishing rather than at once. Its background
            // callback is detached, and both background and bitmap are dropped.
            splashScreen.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if(splashScreen.getBackground() != null)
                    {
                        splashScreen.getBackground().setCallback(null);
                        splashScreen.setBackgroundDrawable(null);
                    }
                    splashScreen.setImageBitmap(null);
                }
            }, 1000);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Kills this process outright instead of the default back behaviour.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
