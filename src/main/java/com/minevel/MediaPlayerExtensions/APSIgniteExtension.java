package com.minevel.MediaPlayerExtensions;

import com.minevel.CoreServices.DebugClass;
import com.minevel.extensions.APSFrameworkExtension;
import com.minevel.media.APSMediaOverlay;
import com.minevel.media.APSMediaPlayer;
import com.minevel.vast.APSVASTNonLinearNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * VAST framework extension for NonLinear ads with apiFramework="IGNITE": the ad is a screen of
 * the app itself (an Ignite XML screen), shown over the video by
 * APSMediaPlayerIgniteOverlayViewController.
 * <p>
 * The screen comes from the NonLinear's AdParameters: "px" is the screen's XML (a resource name
 * or URL, as for any screen), "vt" its view type (default "wd", a widget screen); optional "avi"
 * and "durl" (dispatch URL) are passed on, and "position" (top, bottom, topleft, topright,
 * bottomleft, bottomright, fullscreen) places the overlay. Without "px" the NonLinear's
 * StaticResource or IFrameResource URL is used as the screen's XML. A NonLinear that names no
 * screen is dropped and its error URLs are pinged with error code 503.
 */
public class APSIgniteExtension implements APSFrameworkExtension
{
    public static final String kAPSIgniteOverlayType = "com.minevel.mp.overlays.ignite";

    public APSIgniteExtension()
    {
    }

    @Override
    public void configureOverlayfromNodeTypeErrorURLsAdParameters(APSMediaOverlay view, APSVASTNonLinearNode node, String typeString, ArrayList<Object> errorURLs, HashMap<String, Object> adParameters)
    {
        if (adParameters == null)
            adParameters = new HashMap<String, Object>();

        String px = string(adParameters, "px");
        if (px == null && node != null)
            px = (node.staticResource() != null) ? node.staticResource() : node.iframeResource();

        if (px == null)
        {
            DebugClass.Log("IGNITE NonLinear without a screen (px)");
            view.type = null;
            reportError(errorURLs);
            return;
        }

        view.type = kAPSIgniteOverlayType;
        if (view.parameters == null)
            view.parameters = new HashMap<String, Object>();
        // the screen handles its own content and taps
        view.parameters.remove("aps_image_url");
        view.parameters.remove("aps_html");
        view.parameters.remove("aps_html_url");
        view.parameters.remove("aps_closable");

        view.parameters.put("aps_ignite_px", px);
        view.parameters.put("aps_ignite_vt", (string(adParameters, "vt") != null) ? string(adParameters, "vt") : "wd");
        if (string(adParameters, "avi") != null)
            view.parameters.put("aps_ignite_avi", string(adParameters, "avi"));
        if (string(adParameters, "durl") != null)
            view.parameters.put("aps_ignite_durl", string(adParameters, "durl"));

        APSMediaOverlay.APSMediaOverlayPosition position = position(string(adParameters, "position"));
        if (position != null)
            view.position = position;
    }

    private static String string(HashMap<String, Object> parameters, String key)
    {
        Object value = parameters.get(key);
        if (value == null)
            return null;
        String s = value.toString().trim();
        return (s.length() > 0) ? s : null;
    }

    private static APSMediaOverlay.APSMediaOverlayPosition position(String name)
    {
        if (name == null)
            return null;
        name = name.toLowerCase(Locale.US);
        if (name.equals("fullscreen"))
            return APSMediaOverlay.APSMediaOverlayPosition.kAPSMediaOverlayPositionFullscreen;
        if (name.equals("top"))
            return APSMediaOverlay.APSMediaOverlayPosition.kAPSMediaOverlayPositionTop;
        if (name.equals("bottom"))
            return APSMediaOverlay.APSMediaOverlayPosition.kAPSMediaOverlayPositionBottom;
        if (name.equals("topleft"))
            return APSMediaOverlay.APSMediaOverlayPosition.kAPSMediaOverlayPositionTopLeft;
        if (name.equals("topright"))
            return APSMediaOverlay.APSMediaOverlayPosition.kAPSMediaOverlayPositionTopRight;
        if (name.equals("bottomleft"))
            return APSMediaOverlay.APSMediaOverlayPosition.kAPSMediaOverlayPositionBottomLeft;
        if (name.equals("bottomright"))
            return APSMediaOverlay.APSMediaOverlayPosition.kAPSMediaOverlayPositionBottomRight;
        return null;
    }

    private static void reportError(ArrayList<Object> errorURLs)
    {
        if (errorURLs == null || errorURLs.isEmpty())
            return;
        ArrayList<String> urls = new ArrayList<String>();
        for (Object url : errorURLs)
        {
            if (url != null)
                urls.add(url.toString().replace("[ERRORCODE]", "503"));
        }
        try
        {
            APSMediaPlayer.getInstance().trackforEvent(urls, "IGNITE NonLinear without a screen", "error");
        } catch (Exception e)
        {
            DebugClass.Log("IGNITE error URLs not pinged: " + e);
        }
    }
}
