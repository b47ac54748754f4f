/*
 * Holds tracking URL lists keyed by string, in a map that starts empty.
 */
package com.minevel.media;

import java.util.ArrayList;
import java.util.HashMap;

public class APSMediaTrackableObject {
    public HashMap<String, ArrayList<String>> trackingURLs;
    public APSMediaTrackableObject() {
        this.trackingURLs = new HashMap<>();
    }
}
