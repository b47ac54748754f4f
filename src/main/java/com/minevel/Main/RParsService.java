package com.minevel.Main;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.DebugClass;
import com.minevel.DataManagement.DataRequest;
import com.minevel.DataManagement.DataSource;
import com.minevel.DataManagement.DataSourceDelegate;
import com.minevel.DataManagement.RequestResponse;
import com.minevel.DataManagement.XMLGetter;
import com.minevel.Utilities.UtilitiesClass;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Refreshes the remote parameters in the background. Main starts it at launch with the extra
 * "rpars" (main.xml cfg "rpars": the URL or resource of the remote pars file) whenever the device
 * is online. The file is fetched through DataSource, bypassing fresh cached copies, its first
 * "cfg" record is parsed as Main.dataLoaded parses pars.xml, and it replaces
 * GlobalSettings.shareParams and the stored preference "appc_params" that the next launch starts
 * from. Failures leave both as they were.
 */
public class RParsService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        String rpars = intent != null ? intent.getStringExtra("rpars") : null;
        if (rpars == null || rpars.trim().length() == 0) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        if (!isOnline()) {
            DebugClass.Log("RParsService: offline, remote parameters not refreshed");
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        // DataSource answers on this (main) thread, through the delegate of this start.
        DataRequest request = new DataRequest(rpars.trim(), new DataSourceDelegate() {
            @Override
            public void dataLoaded(String xml) {
                storeParameters(xml);
                stopSelf(startId);
            }

            @Override
            public void failed(RequestResponse errorMessage) {
                DebugClass.Log("RParsService: remote parameters not loaded" + (errorMessage != null ? ": " + errorMessage.errorMessage : ""));
                stopSelf(startId);
            }
        }, null);
        request.hud = DataRequest.APSHudType.kAPSHudTypeNone;
        request.forceRefresh = true;
        DataSource.getInstance().GetData(request);
        return START_NOT_STICKY;
    }

    /**
     * Parses the first cfg record of the file and keeps it as the app's parameters.
     */
    @SuppressWarnings("unchecked")
    private void storeParameters(String xml) {
        XMLGetter xmlGetter = new XMLGetter();
        HashMap<String, Object> parsed = xmlGetter.XMLParser("rpars", xml, new ArrayList<>(Arrays.asList(new String[]{"cfg"}))).responseHashMap;
        xmlGetter.cleanup();
        HashMap<String, Object> parameters;
        try {
            parameters = UtilitiesClass.getWrapper(parsed, "cfg").get(0);
        } catch (Exception e) {
            DebugClass.Log("RParsService: no cfg in the remote parameters");
            return;
        }
        if (parameters == null) {
            return;
        }
        GlobalSettings.shareParams = parameters;
        ACoreServices.addToSharedPreferences("appc_params", parameters);
        DebugClass.Log("RParsService: remote parameters refreshed");
    }

    private boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
