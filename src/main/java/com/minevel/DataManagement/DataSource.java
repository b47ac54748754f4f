/*
 * Runs each DataRequest as a background load and delivers its result through the request's
 * delegate. GetData shows a dialog HUD or a notification spinner and passes the request to
 * queueJob. queueJob submits a worker to a shared low-priority pool; the worker may add GPS
 * coordinates, picks one source (cache, full URL, IgniteXML file, asset, or dispatch URL), fetches
 * it with XMLGetter, and posts the result as a Message to a Handler. The Handler writes fresh data
 * to CacheManager, falls back to cached data on failure, calls dataLoaded or failed, and hides the
 * HUD chosen at the start. getInstance must run first because it creates the pool.
 */
package com.minevel.DataManagement;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.CacheManager;
import com.minevel.CoreServices.Coordinates;
import com.minevel.CoreServices.CoreGlobalSettings;
import com.minevel.CoreServices.DebugClass;
import com.minevel.CoreServices.LocationService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 *
 * Minevel's Data Source Class
 * Used to manage the UI requests and communication with the server or local resources
 *
 *
 */
public class DataSource {

    /**
     * Both statics are set only inside getInstance, so mThreadPool stays null until the first
     * getInstance call.
     */
    private static DataSource instance = null;
    private static ExecutorService mThreadPool = null;

    /**
     * DataSource Singleton Method
     *
     * @return the current DataSource instance
     */
    public static DataSource getInstance() {
        if (instance == null) {
            instance = new DataSource();

            //Set up a low priority ThreadPool for queued tasks
            mThreadPool = Executors.newCachedThreadPool(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    // The cached pool makes a new thread whenever no idle one is free, so any
                    // number of requests can run at once, each at minimum priority.
                    Thread t = new Thread(r);
                    t.setPriority(Thread.MIN_PRIORITY);
                    return t;
                }
            });
        }
        return instance;
    }

    /**
     *
     * Manages the Data Request
     * Current supports automated initialization and execution of all types of DataRequests
     *
     * @param dataRequest - the DataRequest instance with all of the set parameters
     */
    public void GetData(final DataRequest dataRequest) {
        // A request with a null resource is dropped without a HUD and without any delegate
        // callback.
        if (dataRequest.resource != null) {

            //Process and display the RequestHudType
            if (dataRequest.hud == DataRequest.APSHudType.kAPSHudTypeRegular) {
                HudManager.getInstance().showHud(dataRequest.hudText);
            }else if(dataRequest.hud == DataRequest.APSHudType.kAPSHudTypeSpinner) {
                // The cast keeps only the low 32 bits of the millisecond clock. The value is the
                // notification id passed to showSpinner, and the handler passes the same id to
                // hideSpinner, so it must not change while the request is running.
                dataRequest.hudID = (int) System.currentTimeMillis();
                HudManager.getInstance().showSpinner(dataRequest.hudID, dataRequest.hudText);
            }

            //Queue the job to perform the Data Request
            queueJob(dataRequest);
        }
    }

    /**
     *
     * Processes the DataRequets and attempts to connect and retrieve the resource
     * Handles all cache management
     *
     * @param dataRequest - the DataRequest instance with the set parameters
     */
    @SuppressLint("HandlerLeak")
    private void queueJob(final DataRequest dataRequest) {
        // A Handler built without a Looper argument binds to the calling thread's Looper. Delegate
        // callbacks and HUD hiding therefore run on the thread that called GetData, and that
        // thread must have a Looper.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The worker sends a String for a cache hit and a RequestResponse for a fetch.
                // Anything else, such as a null obj or a RequestResponse whose response is null,
                // counts as a failure.
                if (msg.obj != null && msg.obj instanceof String) {
                    connectionDidFinishLoading(dataRequest, (String) msg.obj, true);
                } else if (msg.obj != null && msg.obj instanceof RequestResponse && ((RequestResponse) msg.obj).response != null) {
                    // The bytes are decoded with the platform default charset. loadFromCache is
                    // false, so the data may be written to the cache.
                    connectionDidFinishLoading(dataRequest, new String(((RequestResponse) msg.obj).response), false);
                } else {
                    //if connection fails load from cache (if the cache is enabled)
                    String xmlFile = null;
                    if (dataRequest != null && dataRequest.resource != null) {
                        // On a cache hit the method returns early, so didFailWithError never runs.
                        // The data is passed with loadFromCache true, so it is not written back to
                        // the cache.
                        xmlFile = CacheManager.getInstace().getFromCache(dataRequest.resource, dataRequest.data);
                        if (xmlFile != null) {
                            connectionDidFinishLoading(dataRequest, xmlFile, true);
                            return;
                        }
                    }
                    // error can be null here, for example when the worker sent no object; that
                    // case is logged as missing or incorrect information.
                    didFailWithError(dataRequest, (RequestResponse) msg.obj);
                }
            }

            public void connectionDidFinishLoading(DataRequest currentRequest, String xmlFile, boolean loadFromCache) {
                //Check if there is data received and process it accordingly
                DebugClass.Log("Finished loading, data received: " + xmlFile);
                // The cache is written only for data that did not come from the cache, when the
                // policy is not Skip, and when the cache database is connected. The local-file
                // branches set Skip, so their contents are never cached.
                if (!loadFromCache && currentRequest.cache != DataRequest.APSCachePolicy.kAPSCachePolicySkip && !CacheManager.getInstace().dbNotConnected()) {
                    DebugClass.Log("Added data to cache");
                    CacheManager.getInstace().updateFromCache(currentRequest.resource, currentRequest.data, xmlFile);
                }
                // The delegate is called before the HUD is hidden.
                currentRequest.delegate.dataLoaded(xmlFile);
                if (currentRequest.hud == DataRequest.APSHudType.kAPSHudTypeRegular) {
                    HudManager.getInstance().hideHud();
                } else if (currentRequest.hud == DataRequest.APSHudType.kAPSHudTypeSpinner) {
                    HudManager.getInstance().hideSpinner(currentRequest.hudID);
                }
            }

            public void didFailWithError(DataRequest currentRequest, RequestResponse error) {
                //Check if we have cached data, in this case we use the cached version of the XML for now
                String xmlFile = CacheManager.getInstace().hasCacheFor(currentRequest.resource, currentRequest.data);
                // When cached data exists, dataLoaded is called and failed is still called
                // afterwards, so a delegate can receive both callbacks for one request.
                if (currentRequest != null && currentRequest.resource != null && xmlFile != null) {
                    DebugClass.Log("Connection error. Loading from cache.");
                    currentRequest.delegate.dataLoaded(xmlFile);
                }

                if (error != null) {
                    DebugClass.Log("Connection error: " + error.errorMessage);
                } else {
                    DebugClass.Log("Connection error: missing or incorrect information sent");
                }
                currentRequest.delegate.failed(error);
                if (currentRequest.hud == DataRequest.APSHudType.kAPSHudTypeRegular) {
                    HudManager.getInstance().hideHud();
                } else if (currentRequest.hud == DataRequest.APSHudType.kAPSHudTypeSpinner) {
                    HudManager.getInstance().hideSpinner(currentRequest.hudID);
                }
            }
        };

        //Queue the job and get the task ready
        mThreadPool.submit(new Runnable() {

            @Override
            public void run() {
                // If the send location flag is on for the request then show the HUD and grab update GPS coordinates
                // SendLocation keys are lat and long
                Coordinates location = null;
                String xmlFile = null;
                // The location lookup runs on this worker thread; its HUD is shown and hidden on
                // the handler's thread.
                if (dataRequest.sendLocation) {
                    // The location HUD is used only when GetData did not already show a Regular
                    // HUD. HudManager.showHud does nothing while its counter shows a HUD as
                    // displayed.
                    final boolean locationHud = dataRequest.hud != DataRequest.APSHudType.kAPSHudTypeRegular;
                    if (locationHud) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                HudManager.getInstance().showHud(dataRequest.hudText);
                            }
                        });
                    }
                    // This call blocks the worker thread until the lookup returns.
                    location = new LocationService().getGPS(dataRequest.accuracy);
                    if (locationHud) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                HudManager.getInstance().hideHud();
                            }
                        });
                    }
                    DebugClass.Log("Location found: " + location.getLatitude() + " " + location.getLongitude());
                    // Empty coordinates become null, so no lat/long keys are added further down.
                    if (location.emptyCoordinates()) {
                        location = null;
                        DebugClass.Log("Please enable at least one of your GPS services!");
                    }
                }

                // Build the location data into the current request
                if (location != null) {
                    // The caller's map is copied into a new map instead of being changed in place.
                    // lat and long are stored as Strings so that postBuilder sends them as form
                    // fields; they overwrite any keys with the same names.
                    HashMap<String, Object> newData = new HashMap<String, Object>();
                    if (dataRequest.data != null) {
                        newData.putAll(dataRequest.data);
                    }
                    newData.put("lat", location.getLatitude() + "");
                    newData.put("long", location.getLongitude() + "");
                    dataRequest.data = newData;
                }
                // The lookup uses the data after the location merge, so the coordinates are part
                // of the cache key.
                xmlFile = CacheManager.getInstace().hasCacheFor(dataRequest.resource, dataRequest.data);
                // A cached copy is served first only in Live mode, without forceRefresh, and
                // without sendLocation. Requests that send a location always go to their source.
                if (CoreGlobalSettings.getDebug() == CoreGlobalSettings.DebugType.Live && !dataRequest.forceRefresh && !dataRequest.sendLocation && xmlFile != null) {
                    // Check Cache for file
                    DebugClass.Log("Cache hit, loading data locally for: " + dataRequest.resource);
                    Message localMessage = Message.obtain();
                    localMessage.obj = xmlFile;
                    handler.sendMessage(localMessage);
                } else if (dataRequest.resource.startsWith("http")) {
                    // if the resource starts with http request from web
                    DebugClass.Log("Full URL request, processing from web: " + dataRequest.resource);
                    // A non-null result means a multipart POST through executePost. Null means a
                    // plain FileGrab.
                    ArrayList<byte[]> bodyParts = postBuilder(dataRequest);
                    if (bodyParts != null) {
                        XMLGetter xmlget = new XMLGetter();
                        Message localMessage = Message.obtain();
                        localMessage.obj = xmlget.executePost(dataRequest, null, bodyParts);
                        xmlget.cleanup();
                        handler.sendMessage(localMessage);
                    } else {
                        XMLGetter xmlget = new XMLGetter();
                        Message localMessage = Message.obtain();
                        localMessage.obj = xmlget.FileGrab(dataRequest, null);
                        xmlget.cleanup();
                        handler.sendMessage(localMessage);
                    }
                } else if (fileExistsLocalIgnite(dataRequest.resource)) {
                    // Check if we have a local Ignite Ready XML
                    // Direct resource load with out checking Cache or appending any parameters
                    DebugClass.Log("Loading local ignite file from: " + dataRequest.resource);
                    // Setting the policy to Skip stops connectionDidFinishLoading from caching a
                    // file that is already on the device.
                    dataRequest.cache = DataRequest.APSCachePolicy.kAPSCachePolicySkip;
                    XMLGetter xmlget = new XMLGetter();
                    Message localMessage = Message.obtain();
                    // IgniteXML is the same folder name that fileExistsLocalIgnite checks.
                    localMessage.obj = xmlget.FileGrab(dataRequest, "IgniteXML");
                    xmlget.cleanup();
                    handler.sendMessage(localMessage);
                } else if (fileExistsinAssets(dataRequest.resource)) {
                    // Check if we have a local XML
                    // Direct resource load with out checking Cache or appending any parameters
                    DebugClass.Log("Loading local file from: " + dataRequest.resource);
                    dataRequest.cache = DataRequest.APSCachePolicy.kAPSCachePolicySkip;
                    XMLGetter xmlget = new XMLGetter();
                    Message localMessage = Message.obtain();
                    localMessage.obj = xmlget.FileGrab(dataRequest, null);
                    xmlget.cleanup();
                    handler.sendMessage(localMessage);
                } else {
                    // Anything else should go through dispatch
                    DebugClass.Log("Processing from web, using dispatch URL");

                    StringBuilder dispatchUrl = new StringBuilder();
                    // The dispatch URL plus the resource is used unless forced GET requests are on
                    // and either the mode is not Live or the resource contains "dyn:". Example:
                    // forced GET, Live mode, resource "dyn:a.xml" gives the xaction URL with
                    // path=a.xml and the app id.
                    if ((CoreGlobalSettings.getDebug() == CoreGlobalSettings.DebugType.Live && !dataRequest.resource.contains("dyn:")) || !CoreGlobalSettings.getForceGetRequests()) {
                        // A dispatch set on the request overrides the global dispatch URL.
                        dispatchUrl.append((dataRequest.dispatch != null ? dataRequest.dispatch : CoreGlobalSettings.getDispatchUrl()) + dataRequest.resource);
                    } else {
                        dispatchUrl.append((CoreGlobalSettings.getXUrl() + "?type=xaction&act=getfile&path=" + dataRequest.resource.replace("dyn:", "") + "&appid=" + ACoreServices.getAppID()));
                    }

                    ArrayList<byte[]> bodyParts = postBuilder(dataRequest);
                    DebugClass.Log("Dispatch URL: " + dispatchUrl.toString());
                    if (bodyParts != null) {
                        XMLGetter xmlget = new XMLGetter();
                        Message localMessage = Message.obtain();
                        localMessage.obj = xmlget.executePost(dataRequest, dispatchUrl.toString(), bodyParts);
                        xmlget.cleanup();
                        handler.sendMessage(localMessage);
                    } else {
                        XMLGetter xmlget = new XMLGetter();
                        Message localMessage = Message.obtain();
                        localMessage.obj = xmlget.FileGrab(dataRequest, dispatchUrl.toString());
                        xmlget.cleanup();
                        handler.sendMessage(localMessage);
                    }
                }
            }

            // Returns null, meaning a GET, when data is null and forced GET requests are on, or
            // when any step throws. Otherwise index 0 holds the API token bytes (or an empty
            // array) and the remaining entries are the multipart body. The method changes
            // currentRequest.data in place, so later cache reads and writes in the handler use the
            // enlarged map.
            public ArrayList<byte[]> postBuilder(DataRequest currentRequest) {
                ArrayList<byte[]> bodyParts = new ArrayList<byte[]>();
                String token = null;
                if (currentRequest.data != null || !CoreGlobalSettings.getForceGetRequests()) {
                    try {
                        if (currentRequest.data == null) {
                            currentRequest.data = new HashMap<String, Object>();
                        }
                        if (CoreGlobalSettings.getTimestamp()) {
                            currentRequest.data.put("timezone", ACoreServices.getTimezone());
                            if (!currentRequest.data.containsKey("timestamp")) {
                                // The timestamp is in whole seconds and is kept if the caller
                                // supplied one. The timezone is always overwritten.
                                currentRequest.data.put("timestamp", (System.currentTimeMillis() / 1000) + "");
                            }
                        }

                        //Add the COnfig file information automatically from the CoreGlobalSettings object
                        if (CoreGlobalSettings.getConfigs() != null) {
                            // Config entries are added after the request's own keys, so a config
                            // key replaces a request key with the same name.
                            currentRequest.data.putAll(CoreGlobalSettings.getConfigs());
                        }

                        //Add APIToken data if any
                        if (currentRequest.data.containsKey("APIToken")) {
                            // The token is removed so it is not sent as a form field; it is placed
                            // at index 0 further down.
                            token = (String) currentRequest.data.remove("APIToken");
                        }

                        bodyParts.add(("--" + CoreGlobalSettings.getBoundary() + "\r\n").getBytes("UTF-8"));
                        // Each field adds a header, its value, and a "\r\n--boundary\r\n"
                        // separator. Values that are neither String nor byte[] are skipped.
                        for (String key : currentRequest.data.keySet()) {
                            if (currentRequest.data.get(key) instanceof String) {
                                String value = (String) currentRequest.data.get(key);
                                bodyParts.add(("Content-Disposition: form-data; name=\"" + key + "\"\r\n\r\n").getBytes("UTF-8"));
                                bodyParts.add(value.getBytes("UTF-8"));
                                bodyParts.add(("\r\n--" + CoreGlobalSettings.getBoundary() + "\r\n").getBytes("UTF-8"));
                                DebugClass.Log("Appended POST data: key = " + key + " |  value = " + value);
                            } else if (currentRequest.data.get(key) instanceof byte[]) {
                                // Every byte[] value is sent as a file part whose file name is the
                                // key plus ".jpg".
                                bodyParts.add(("Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + key + ".jpg" + "\"\r\n").getBytes("UTF-8"));
                                bodyParts.add(("Content-Transfer-Encoding: image/png\r\n\r\n").getBytes("UTF-8"));
                                bodyParts.add((byte[]) currentRequest.data.get(key));
                                bodyParts.add(("\r\n--" + CoreGlobalSettings.getBoundary() + "\r\n").getBytes("UTF-8"));
                                DebugClass.Log("Appended POST image: key = " + key + ".jpg" + " of size " + ((byte[]) currentRequest.data.get(key)).length);
                            }
                        }
                        // Removing the last separator and adding the closing boundary ends the
                        // body correctly. Example: one field a=1 gives "--B\r\n", header, "1",
                        // "\r\n--B--\r\n". With an empty map the opening boundary itself is
                        // removed, leaving only the closing part, so the request still goes out as
                        // a POST.
                        bodyParts.remove(bodyParts.size() - 1);
                        bodyParts.add(("\r\n--" + CoreGlobalSettings.getBoundary() + "--\r\n").getBytes("UTF-8"));
                    } catch (Exception e) {
                        return null;
                    }
                }
                // The list can be empty only when the try block was skipped entirely.
                if (bodyParts.size() == 0) {
                    bodyParts = null;
                } else if (token != null) {
                    // The token is encoded with the platform default charset.
                    bodyParts.add(0, token.getBytes());
                } else {
                    bodyParts.add(0, "".getBytes());
                }
                return bodyParts;
            }
        });
    }

    /**
     * Checks for local Ignite files
     *
     * @param key - the resource to find the file
     * @return true if the file exists
     */
    public static boolean fileExistsLocalIgnite(String key) {
        // The path is joined directly, with no separator added after the value from
        // getIntFilesDir.
        File f = new File(CoreGlobalSettings.getIntFilesDir() + "IgniteXML/" + key);
        return f.exists();
    }

    /**
     * Checks for local asset files
     *
     * @param key - the resource to find the file
     * @return true if the asset file exists
     */
    public static boolean fileExistsinAssets(String key) {
        boolean bool = false;
        try {
            // An asset counts as present only if it opens; any IOException counts as absent. The
            // stream is closed at once because only existence matters.
            InputStream ims = ACoreServices.getContext().getAssets().open(CoreGlobalSettings.getLocalFileBasePath() + key);
            ims.close();
            bool = true;
        } catch (IOException e) {
            bool = false;
        }
        return bool;
    }
}
