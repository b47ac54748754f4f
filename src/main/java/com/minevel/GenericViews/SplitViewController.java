/*
 * Turns a widget view into a master–detail split. It builds exactly two child elements: a master
 * pane at x 0 and a detail pane placed where the master ends. configureStarted appends
 * "_splitmaster" to the avi, and initializeChild strips it again to name the detail pane.
 * configureView waits for a layout pass so the measured size is known, then forces fixed config
 * values before running the parent configuration.
 */
package com.minevel.GenericViews;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.UtilitiesClass;

import java.util.ArrayList;
import java.util.HashMap;

public class SplitViewController extends WidgetViewController
{
    public SplitViewController(Context context)
    {
        super(context);
    }

    public SplitViewController(MainActivity activity, Intent intent)
    {
        super(activity, intent);
    }

    @Override
    public void configureView()
    {
        // Posted so getWidth and getHeight return measured sizes; the tab bar, navigation bar and
        // menu heights are subtracted and the result converted by androidYToiPhone.
        this.post(new Runnable()
        {
            @Override
            public void run()
            {
                heightAvailable = UtilitiesClass.androidYToiPhone((GlobalSettings.currentOrientationIsLandscape ? getWidth() : getHeight()) - (GlobalSettings.tabBarView != null ? GlobalSettings.tabBarView.imgTabHeight : 0) - (navigationBarLayout != null ? navigationBarLayout.getLayoutParams().height : 0) - (mMenu != null ? mMenu.height : 0), scaleVertically);

                // These overrides are applied before the parent configureView runs, so they take
                // effect regardless of the loaded XML.
                configs.remove("bi");
                configs.put("ad", "no");
                configs.put("tlv", "no");
                configs.put("sh", "yes");
                configs.put("nbv", "no");
                configs.put("roa", "no");
                configs.put("scrolld", "x");
                configs.put("dhs", "yes");
                configs.remove("lcst");

                SplitViewController.super.configureView();
            }
        });

    }
    @Override
    public View initializeChild()
    {
        // Recovers the base avi from the suffix added in configureStarted. For example,
        // "news_splitmaster" gives "news", and the detail pane becomes "news_splitdetails".
        String originalAvi = avi.replace("_splitmaster", "");

        if(elements != null)
        {
            // Cleared rather than appended to, so repeated calls always yield exactly the two
            // panes below.
            elements.clear();
        }
        else
        {
            elements = new ArrayList<HashMap<String, Object>>();
        }

        if(launchActions != null)
        {
            launchActions.clear();
        }

        HashMap<String,Object> elem1 = new HashMap<String,Object>();
        elem1.put("padx","0");
        elem1.put("padlx","0");
        elem1.put("pady","0");
        elem1.put("padly","0");
        // Widths 256 and 320 match the detail pane's x values, so the panes abut: 256 plus 512 is
        // 768, and 320 plus 704 is 1024.
        elem1.put("padw","256");
        elem1.put("padlw","320");
        elem1.put("padh","100%");
        elem1.put("padlh","100%");
        elem1.put("px",paramXml);
        elem1.put("vt", configs.get("vt"));
        elem1.put("nav","yes");
        elem1.put("master", "yes");
        elem1.put("nopad", "yes");

        if(attachedRequestData != null)
        {
            elem1.put("data", attachedRequestData.get("data"));
        }

        elements.add(elem1);

        HashMap<String,Object> elem2 = new HashMap<String,Object>();
        elem2.put("padx","256");
        elem2.put("padlx","320");
        elem2.put("pady","0");
        elem2.put("padly","0");
        elem2.put("padw","512");
        elem2.put("padlw","704");
        elem2.put("padh","100%");
        elem2.put("padlh","100%");
        elem2.put("nav","yes");
        elem2.put("navz", originalAvi + "_splitdetails");
        elem2.put("avi", originalAvi + "_splitdetails");
        elem2.put("vt", "navbar");
        elem2.put("px", "");
        elements.add(elem2);

        return super.initializeChild();
    }
    @Override
    public void configureStarted()
    {
        configs.put("avi", configs.get("avi") + "_splitmaster");
    }
}
