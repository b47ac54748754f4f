/*
 * Sends xaction requests one at a time to the URL from CoreGlobalSettings and runs the actions
 * each response returns. postXActionWithData hands a request to DataSource, with this object as
 * its delegate, when none is in flight; otherwise it puts the request in pendingRequests. On a
 * response or a failure, dataLoaded or failed closes the request's HUD and calls processPending.
 * processPending clears the in-flight state and posts the most recently queued request.
 * connectionStarted, currentRequest and currentDelegate together describe the single request in
 * flight and are reset together in processPending.
 */
package com.minevel.Utilities;

import com.minevel.CoreServices.CoreGlobalSettings;
import com.minevel.DataManagement.DataRequest;
import com.minevel.DataManagement.DataSource;
import com.minevel.DataManagement.DataSourceDelegate;
import com.minevel.DataManagement.HudManager;
import com.minevel.DataManagement.RequestResponse;
import com.minevel.DataManagement.XMLGetter;
import com.minevel.GenericViews.GenericViewController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

//Singleton which takes care of making sure we only perform one data request for xAction's at any given time
public class xActionManager implements DataSourceDelegate
{
    /**
     * Static list that only getInstance creates, so queueing depends on the instance having been
     * obtained there. It works as a stack, with the newest request at the end.
     */
    private static ArrayList<DataRequest> pendingRequests = null;
    /**
     * True from the moment a request goes to DataSource until processPending runs after its
     * response or failure.
     */
    private boolean connectionStarted = false;
    private DataRequest currentRequest;
    /**
     * Caller's delegate for the request in flight. Actions from the response are performed against
     * it, and while it is null they are skipped.
     */
    private DataSourceDelegate currentDelegate = null;

    private static xActionManager instance = null;

    //getter
    public static xActionManager getInstance()
    {
        if(instance == null)
        {
            instance = new xActionManager();
            pendingRequests = new ArrayList<DataRequest>();
        }

        return instance;
    }

    public void postXActionWithData(HashMap<String,Object> data,DataSourceDelegate dataDelegate)
    {
        // Defaults to the regular HUD, which dataLoaded and failed close with hideHud.
        postXActionWithData(data, dataDelegate, DataRequest.APSHudType.kAPSHudTypeRegular);
    }

    public void postXActionWithData(HashMap<String,Object> data,DataSourceDelegate dataDelegate, DataRequest.APSHudType hudType)
    {
        DataRequest dataRequest = new DataRequest(CoreGlobalSettings.getXUrl(), this, GenericViewController.localizedString("Loading"));

        // Writes into the caller's map, so the map passed in carries the type entry afterwards.
        data.put("type", "xaction");

        dataRequest.data = data;
        dataRequest.forceRefresh = true;
        dataRequest.hud = hudType;

        // With two posts before any response, the second is queued, and its delegate waits inside
        // the request until the first one finishes.
        if (connectionStarted == true)
        {
            // The queued request keeps the caller's delegate, which processPending hands back.
            dataRequest.delegate = dataDelegate;
            requestMustBeQueued(dataRequest);
        }
        else
        {
            connectionStarted = true;
            currentDelegate = dataDelegate;
            currentRequest = dataRequest;
            DataSource.getInstance().GetData(dataRequest);
        }
    }

    public void processPending()
    {
        connectionStarted = false;
        currentDelegate = null;
        currentRequest = null;
        if (pendingRequests.size() > 0)
        {
            // Takes the last element, so with the queue [A, B], B is posted before A.
            DataRequest newRequest = pendingRequests.get(pendingRequests.size() - 1);
            pendingRequests.remove(newRequest);
            currentDelegate = newRequest.delegate;
            // connectionStarted was cleared above, so this call starts the request at once instead
            // of queuing it again.
            postXActionWithData(newRequest.data, newRequest.delegate, newRequest.hud);
        }
    }

    public void requestMustBeQueued(DataRequest request)
    {
        pendingRequests.add(request);
    }

    @Override
    public void dataLoaded(String content)
    {
        // Only the regular and spinner HUD types are closed; for any other type nothing is hidden
        // here.
        if (currentRequest.hud == DataRequest.APSHudType.kAPSHudTypeRegular)
        {
            HudManager.getInstance().hideHud();
        }
        else if (currentRequest.hud == DataRequest.APSHudType.kAPSHudTypeSpinner)
        {
            HudManager.getInstance().hideSpinner(currentRequest.hudID);
        }

        if (content != null && content.length() != 0)
        {
            XMLGetter getter = new XMLGetter();
            ArrayList<String> pool = new ArrayList<String>(Arrays.asList("as"));
            // Parses the response with "as" passed as the pool list. getWrapper then reads the
            // "as" entry as a list of action maps.
            HashMap<String, Object> tempContent = getter.XMLParser("xAction", content,pool).responseHashMap;

            if (tempContent != null)
            {
                ArrayList<HashMap<String, Object>> actionDictionaries = UtilitiesClass.getWrapper(tempContent, "as");

                if (actionDictionaries != null)
                {
                    for (int i = 0; i < actionDictionaries.size(); i++)
                    {
                        HashMap<String, Object> tempAction = actionDictionaries.get(i);

                        if(currentDelegate !=null){
                            // Actions run in response order, each built from its map by
                            // ActionManager.actionFromDictionary.
                            ActionManager.getInstance().performAction(ActionManager.actionFromDictionary(tempAction), currentDelegate);
                        }
                    }
                }
            }
        }

        // Also runs for empty or unparsable content, so the next queued request still gets its
        // turn.
        processPending();
    }

    @Override
    public void failed(RequestResponse responseHash)
    {
        if(currentRequest!=null)
        {
            if (currentRequest.hud == DataRequest.APSHudType.kAPSHudTypeRegular)
            {
                HudManager.getInstance().hideHud();
            }
            else if (currentRequest.hud == DataRequest.APSHudType.kAPSHudTypeSpinner)
            {
                HudManager.getInstance().hideSpinner(currentRequest.hudID);
            }
        }
        // Runs even when currentRequest is null, so a failure still frees the slot for the next
        // queued request.
        processPending();
    }
}
