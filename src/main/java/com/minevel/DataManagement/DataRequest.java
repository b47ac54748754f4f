package com.minevel.DataManagement;

import android.location.Criteria;

import java.util.HashMap;

/**
 *
 * Minevel's Data Request Class
 * Describes one request handled by DataSource: the resource to load, who gets the answer, the
 * HUD shown meanwhile, the data sent with it and how the answer may be cached.
 *
 */
public class DataRequest {

    /**
     * What is shown while the request runs: nothing, the blocking loading HUD, or a spinner in
     * the status bar.
     */
    public enum APSHudType {
        kAPSHudTypeNone,
        kAPSHudTypeRegular,
        kAPSHudTypeSpinner
    }

    /**
     * Whether the answer goes into the cache: Skip keeps it out (local files and answers marked
     * no-store/no-cache by the server); Default and PreferStored store it. A fresh stored copy is
     * served in Live mode under either of those unless forceRefresh is set.
     */
    public enum APSCachePolicy {
        kAPSCachePolicyDefault,
        kAPSCachePolicySkip,
        kAPSCachePolicyPreferStored
    }

    /** XML file name, "dyn:" name or full http(s) URL. A null resource is never loaded. */
    public String resource;
    /** Gets dataLoaded/failed on the thread that called DataSource.GetData; may be null. */
    public DataSourceDelegate delegate;
    /** Text of the HUD; null shows the HUD's own default text. */
    public String hudText;
    public APSHudType hud = APSHudType.kAPSHudTypeRegular;
    /** Id of the status bar spinner, set by DataSource. */
    public int hudID = 0;
    public APSCachePolicy cache = APSCachePolicy.kAPSCachePolicyDefault;
    /** Fields sent with the request (String values, or byte[] sent as files); null for none. */
    public HashMap<String, Object> data = null;
    /** Base URL to use instead of the dispatch URL of the configuration. */
    public String dispatch = null;
    /** Add the device position ("lat", "long") to the data. */
    public boolean sendLocation = false;
    /** Criteria accuracy of that position (ACCURACY_COARSE by default). */
    public int accuracy = Criteria.ACCURACY_COARSE;
    /** Load from the source even when a fresh cached answer exists. */
    public boolean forceRefresh = false;
    /** Send data entry "APIToken" as the Authorization token. */
    public boolean apiRequest = false;

    public DataRequest(String resource, DataSourceDelegate delegate, String hudText) {
        this.resource = resource;
        this.delegate = delegate;
        this.hudText = hudText;
    }
}
