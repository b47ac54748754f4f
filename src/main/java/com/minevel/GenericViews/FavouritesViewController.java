/*
 * Extends the list screen for favourites, preparing configs before handing off to
 * ListViewController's configureChild. Without parameter XML it starts from default configs
 * holding a title and an "lcst" value, applies tablet overrides, and always forces "roa" and "ct".
 * When there are no elements, the list view is hidden and, unless "star" is "no", a centred image
 * with a one-line message is added as a placeholder tagged "nofavs". Each call removes the
 * previous placeholder first, so repeated configures do not stack them.
 */
package com.minevel.GenericViews;

import android.content.Context;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

import com.minevel.Dolphin.R;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.ViewsCustomFont.TextViewCustomFont;
import com.makeramen.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class FavouritesViewController extends ListViewController {

	public	FavouritesViewController(Context context)	{
		super(context);
	}
	public	FavouritesViewController(MainActivity aParent, Intent intent)	{
		super(aParent,intent);
	}

	// * * * * * * //

	@Override
	public void	configureChild()	{
		// Without XML parameters, any existing configs are replaced by these defaults.
		if (paramXml==null)	{
			configs = new HashMap<>();
			configs.put("title","Favorites");
			configs.put("lcst", "favs");
		}
		
		if (GlobalSettings.deviceIsTablet)	{
			replacePadSettings();
		}

		// These two values are set after the defaults and the tablet overrides, so they win over
		// anything loaded.
		configs.put("roa", "yes");
		configs.put("ct", "0");
        
        // The placeholder of an earlier empty configure goes; it is made again below if still empty.
        View oldPlaceholder = findViewWithTag("nofavs");
        if (oldPlaceholder != null)	{
        	removeView(oldPlaceholder);
        }

        // Null elements are treated as an empty list, so the placeholder path below runs.
        if (elements == null)	{
            elements = new ArrayList<>();
        }
        
        if (elements.size() == 0)	{
        	// The list keeps its place in the layout but is not drawn while it has nothing in it.
        	childView.setVisibility(View.INVISIBLE);
        	
        	if (getVarValueString(configs, configs, "star", "yes").equals("yes"))	{
        		RelativeLayout	background = new RelativeLayout(parentActivity);
        		background.setTag("nofavs");

        		RoundedImageView	noFavsImg = new RoundedImageView(parentActivity);
        		// This id lets the message below be placed BELOW the image.
        		noFavsImg.setId(R.id.ImageView);
        		// A square of 200 units scaled by the image ratio, for example 300x300 pixels at a
        		// ratio of 1.5.
        		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (200.0f * GlobalSettings.ratioForImages), (int) (200.0f * GlobalSettings.ratioForImages));
    			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
    			noFavsImg.setLayoutParams(params);
    			// Multiplying by white keeps each channel, and adding 0x66 to red, green and blue
    			// lightens the icon: a black pixel becomes 0x666666 grey.
    			noFavsImg.setColorFilter(new LightingColorFilter(0xFFFFFFFF, 0x666666));
        		
        		ImageManager.ImageRequest	imgreq = new ImageManager.ImageRequest();
    			imgreq.aviOfView = avi;
    			imgreq.url = getVarValueString(configs, configs, "favi", "star.png");
    			imgreq.contentMode = "aft";
    			imgreq.imageView = noFavsImg;

    			ImageManager.getInstance().getImageAndPlace(imgreq);
        		
    			TextViewCustomFont	noFavsTxt = new TextViewCustomFont(parentActivity);
    			
    			RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
    			params1.addRule(RelativeLayout.CENTER_HORIZONTAL);
    			params1.addRule(RelativeLayout.BELOW, R.id.ImageView);
    			noFavsTxt.setLayoutParams(params1);

    			noFavsTxt.setMaxLines(1);
                noFavsTxt.setTypeface(getVarValueString(configs, configs, "favf", "default"));
                noFavsTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX,UtilitiesClass.getFontSize(this,getVarValueInteger(configs, configs, "favs", 13)));
                noFavsTxt.setTextColor(UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "favc", "666666")));
                noFavsTxt.setBackgroundColor(UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "favbc", "FFFFFF00")));
                // The message is looked up as a localized string, with an English default.
                noFavsTxt.setCustomText(getVarValueLocalizedString(configs, configs, "nofav", "No favourites yet"));
    			
                background.addView(noFavsImg);
                background.addView(noFavsTxt);
                
                // With "nbtl" set to "yes", the placeholder fills the whole controller and the
                // navigation bar is raised above it so that the bar stays visible. Otherwise the
                // placeholder starts below the title bar.
                if (getVarValueString(configs, configs, "nbtl", "no").equals("yes"))	{
                	RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
					background.setLayoutParams(params2);
                
					addView(background);
					navigationBarLayout.bringToFront();
                } else	{
                	RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
					params2.addRule(RelativeLayout.BELOW,R.id.myTitleBarLayout);
					background.setLayoutParams(params2);
                
					addView(background);
                }
				}
        	}
        	
		// Runs for both empty and non-empty lists, once configs are final.
		super.configureChild();
	}
}
