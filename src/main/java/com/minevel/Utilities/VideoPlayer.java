package com.minevel.Utilities;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.Window;
import android.widget.RelativeLayout;

import com.minevel.Main.GlobalSettings;
import com.minevel.media.APSMediaOverlay;
import com.minevel.media.APSMediaPlayer;
import com.minevel.media.APSMediaUnit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class VideoPlayer extends FragmentActivity
{		
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		UtilitiesClass.statusBar(this, GlobalSettings.statusBar);
		
    	APSMediaUnit mediaUnit = new APSMediaUnit();
    	
    	String strUrl = getIntent().getStringExtra("url");
    	
    	if(strUrl.contains("youtube"))
    	{
    		APSMediaOverlay YouTubeOverlay = new APSMediaOverlay();
    		YouTubeOverlay.type = "com.minevel.mp.overlays.youtube";
    		YouTubeOverlay.position = APSMediaOverlay.APSMediaOverlayPosition.kAPSMediaOverlayPositionFullscreen;
    		YouTubeOverlay.parameters = new HashMap<String,Object>();
    		YouTubeOverlay.parameters.put("aps_youtube_url", strUrl);
    		YouTubeOverlay.setStartPoint("0");
    		YouTubeOverlay.setEndPoint("101%");
    		YouTubeOverlay.zIndex = 0;
    		mediaUnit.addOverlay(YouTubeOverlay);    	
    		
    		mediaUnit.controlsParameters = new HashMap<String,Object>();
    		mediaUnit.controlsParameters.put("aps_controls_components", 15);
    	}
    	else if(strUrl.contains("vimeo"))
    	{
    		APSMediaOverlay VimeoOverlay = new APSMediaOverlay();
    		VimeoOverlay.type = "com.minevel.mp.overlays.vimeo";
    		VimeoOverlay.position = APSMediaOverlay.APSMediaOverlayPosition.kAPSMediaOverlayPositionFullscreen;
    		VimeoOverlay.parameters = new HashMap<String,Object>();
    		VimeoOverlay.parameters.put("aps_vimeo_url", strUrl);
    		VimeoOverlay.setStartPoint("0");
    		VimeoOverlay.setEndPoint("101%");
    		VimeoOverlay.zIndex = 0;
    		mediaUnit.addOverlay(VimeoOverlay);    	
    		
    		mediaUnit.controlsParameters = new HashMap<String,Object>();
    		mediaUnit.controlsParameters.put("aps_controls_components", 15);
    	}
    	else
    	{
        	mediaUnit.url = strUrl;	
    	}
    	    	    	    	
    	APSMediaPlayer.getInstance().init(this, GlobalSettings.statusBar);
    	APSMediaPlayer.getInstance().setSize(UtilitiesClass.iPhoneXToAndroid(280,true), UtilitiesClass.iPhoneYToAndroid(250,true));    	
    	
    	RelativeLayout rl = new RelativeLayout(this);
		rl.setGravity(Gravity.CENTER);
		rl.setBackgroundColor(Color.BLACK);
    	rl.addView(APSMediaPlayer.getInstance().viewController());	
    	setContentView(rl);
    	
    	APSMediaPlayer.getInstance().playMediaUnits(new ArrayList<APSMediaUnit>(Arrays.asList(mediaUnit)));    	
    }
    
    @Override
    protected void onPause()
    {    	
    	super.onPause();
    	APSMediaPlayer.getInstance().pause();
    }
    
    @Override
    protected void onStop()
    {
    	super.onStop();    	
    	APSMediaPlayer.getInstance().finish();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {    	
    	super.onConfigurationChanged(newConfig);
    	
    	APSMediaPlayer.getInstance().computeSurfaceSize();
    	APSMediaPlayer.getInstance().orientationWillChange();
    }
}
