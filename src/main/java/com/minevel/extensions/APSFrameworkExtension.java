package com.minevel.extensions;

import com.minevel.hub.KRAdapter;
import com.minevel.media.APSMediaOverlay;
import com.minevel.vast.APSVASTNonLinearNode;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implemented by extensions that set up a VAST non-linear ad overlay.
 */
public interface APSFrameworkExtension extends KRAdapter
{
	//implement to configure the overlay from a Node, Type and Error URLs array and Ad Parameters
	public void configureOverlayfromNodeTypeErrorURLsAdParameters(APSMediaOverlay view, APSVASTNonLinearNode node, String typeString, ArrayList<Object> errorURLs, HashMap<String, Object> adParameters);
	
    /**
     * Interface fields are implicitly static and final, so this prefix is a constant.
     */
    public static String kAPSExtensionsTypeFormat = "com.minevel.mp.extensions.";
}
