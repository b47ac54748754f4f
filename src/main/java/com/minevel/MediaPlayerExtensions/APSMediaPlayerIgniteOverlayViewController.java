package com.minevel.MediaPlayerExtensions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.minevel.CoreServices.DebugClass;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.overlaycontrollers.APSMediaPlayerOverlayController;

/**
 * Overlay controller for "com.minevel.mp.overlays.ignite" (set up by APSIgniteExtension): shows a
 * screen of the app over the video, the way a widget hosts a remote view (vt + px).
 * <p>
 * Parameters: aps_ignite_px (the screen's XML), aps_ignite_vt (view type, default "wd"),
 * aps_ignite_avi and aps_ignite_durl (dispatch URL). The screen is made when the overlay is
 * built, loads its XML once the overlay is on screen and is stopped when the overlay goes away.
 * It needs the player to be hosted by the app's MainActivity (an mp screen); elsewhere the overlay
 * stays empty.
 */
public class APSMediaPlayerIgniteOverlayViewController extends APSMediaPlayerOverlayController
{
    private GenericViewController screen;
    private boolean screenStarted = false;

    public APSMediaPlayerIgniteOverlayViewController()
    {
    }

    @Override
    protected View createView(Context context)
    {
        // a RelativeLayout, because the screen sets RelativeLayout parameters on itself when it starts
        RelativeLayout container = new RelativeLayout(context);

        String px = stringParameter("aps_ignite_px", null);
        Activity activity = player().getActivity();
        if (px == null || !(activity instanceof MainActivity))
        {
            DebugClass.Log("Ignite overlay not shown: " + (px == null ? "no screen" : "player not in the app's MainActivity"));
            return container;
        }

        Intent intent = new Intent();
        intent.putExtra("paramXml", px);
        intent.putExtra("hudlessLoad", true);
        String dispatch = stringParameter("aps_ignite_durl", null);
        if (dispatch != null)
            intent.putExtra("dispatch", dispatch);

        screen = UtilitiesClass.getViewControllerOfType((MainActivity) activity, stringParameter("aps_ignite_vt", "wd"), intent);
        screen.ignoreNavigationConfigs = true;
        screen.hudlessLoad = true;
        String avi = stringParameter("aps_ignite_avi", null);
        if (avi != null)
            screen.avi = avi;
        screen.x = 0;
        screen.y = 0;
        screen.width = viewWidth;
        screen.height = viewHeight;

        container.addView(screen, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return container;
    }

    @Override
    public void addViewToContainer(ViewGroup container)
    {
        super.addViewToContainer(container);
        if (screen != null && !screenStarted)
        {
            screenStarted = true;
            screen.initialize();
        }
    }

    @Override
    public void stop()
    {
        if (screen != null)
        {
            GenericViewController stopped = screen;
            screen = null;
            if (screenStarted)
                stopped.onStop();
            if (stopped.getParent() instanceof ViewGroup)
                ((ViewGroup) stopped.getParent()).removeView(stopped);
        }
    }
}
