package com.minevel.CoreServices;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Fonts from the assets, loaded once per process (Typeface.createFromAsset is slow and every
 * custom-font view asks for one).
 */
public class TypeFaces {

    private static final HashMap<String, Typeface> cache = new HashMap<String, Typeface>();
    private static final HashSet<String> missing = new HashSet<String>();

    /**
     * The font at assetPath (e.g. "fonts/Ubuntu-R.ttf"), or null when the assets have no such
     * font; callers then try another name or keep the default font.
     */
    public static Typeface get(Context context, String assetPath) {
        if (context == null || assetPath == null) {
            return null;
        }
        synchronized (cache) {
            Typeface typeface = cache.get(assetPath);
            if (typeface != null || missing.contains(assetPath)) {
                return typeface;
            }
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
            } catch (Exception e) {
                // createFromAsset throws when the asset is missing or not a font.
                typeface = null;
            }
            if (typeface != null) {
                cache.put(assetPath, typeface);
            } else {
                DebugClass.Log("Font not found in assets: " + assetPath);
                missing.add(assetPath);
            }
            return typeface;
        }
    }
}
