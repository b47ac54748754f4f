/*
 * Tracks one app session's start time and the names of the pages shown. On exit it sends them,
 * with the end time and app id, to AnalyticsService through an Intent. doOnResume resets both
 * before a new session, and doxActionOnExit does nothing when no xurl is configured.
 */
package com.minevel.Utilities;

import android.content.Intent;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.CoreGlobalSettings;
import com.minevel.Main.AnalyticsService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;

public class MinevelSession {

    /**
     * Set on creation and reset by doOnResume; it is formatted only when read.
     */
    private Date sessionStart = new Date();

   private ArrayList<String> pages = new ArrayList<>();

    public String getSessionStart() {

        // Day-first, 24-hour format in a fixed locale, the same as getSessionEnd, so both values
        // line up.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
        String date = sdf.format(sessionStart);

        return date;
    }

    /**
     * The end is the time of this call, not a stored value.
     */
    public String getSessionEnd() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
        String endDate = sdf.format(new Date());

        return endDate;
    }

    public String getJSONPages() {

        // Serialised in visit order, e.g. ["home","shop"].
        JSONArray mJSONArray = new JSONArray(pages);

        return mJSONArray.toString();

    }

    /**
     * Repeats are kept, so visiting "home" twice counts as two pages in getNumberPages.
     */
    public void addPages (String pPageName){

        pages.add(pPageName);

    }

    public String getNumberPages(){

        return String.valueOf(pages.size());

    }

    // Starts a new session: resets the start time and the visited pages.
    public void doOnResume (){

        sessionStart = null;
        sessionStart = new Date();
        pages.clear();

    }

    // Hands the session data to AnalyticsService.
    public void doxActionOnExit (){
        if (CoreGlobalSettings.getXUrl() == null) {
            return; // no xAction server (main.xml xurl) to send the session to
        }

        Intent analyticsService = new Intent(ACoreServices.getContext(), AnalyticsService.class);
        analyticsService.putExtra("appId", ACoreServices.getAppID());
        analyticsService.putExtra("pages", getJSONPages());
        analyticsService.putExtra("page_count", getNumberPages());
        analyticsService.putExtra("session_start", getSessionStart());
        analyticsService.putExtra("session_end", getSessionEnd());
        analyticsService.putExtra("xurl", CoreGlobalSettings.getXUrl());

        ACoreServices.getContext().startService(analyticsService);
    }
}
