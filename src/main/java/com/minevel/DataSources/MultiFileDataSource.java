/*
 * Downloads a queue of file requests one at a time, each to a path under the internal files
 * directory, then calls the delegate back once the queue is empty. downloadResources seeds the
 * queue and one shared DataRequest, and getNextResource takes an entry and starts a background
 * task. When the task finishes it calls dataLoaded or failed, and both lead back to
 * getNextResource. An entry with a thumb gets a second download before the queue moves on, and
 * progress is reported through the shared hud.
 */
package com.minevel.DataSources;

import android.os.AsyncTask;

import com.minevel.CoreServices.CoreGlobalSettings;
import com.minevel.CoreServices.DebugClass;
import com.minevel.DataManagement.HudManager;
import com.minevel.DataManagement.XMLGetter;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.GenericViews.NavigatorController;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;

import java.util.ArrayList;

/**
 * Multiple File Data Source class, used to retrieve resources caching them on local disc even if they are urls.
 * This is a convenience class to automate download of needed resources from the web
 */
public class MultiFileDataSource {

    /**
     * Picks which delegate method runs when the queue is done; only "resourcesDownloaded" and
     * "presentDocumentPreviewWithUrl" trigger one.
     */
    private String selector;
    private GenericViewController delegate;
    private ArrayList<FileRequest> resourcesQueue;
    /**
     * One DataRequest is reused for every download, with its fields overwritten per file, so at
     * the end it holds the last stored path.
     */
    private DataRequest currentDataRequest;
    private FileRequest currentRequest;
    /**
     * Queue size at the start, used as the progress denominator.
     */
    private int totalResourceCount;

    /**
     * Initializer
     *
     */
    public MultiFileDataSource() {
        // The delegate stays null here, so no hud is shown at the start and no callback runs at
        // the end.
        selector="";
    }

    /**
     * Initializer
     *
     */
    public MultiFileDataSource(GenericViewController delegate,String selector) {
        this.delegate= delegate;
        this.selector = selector;
    }

    /**
     * Start the download process passing a list of resource to be downloaded. Will show progress hud
     *
     * @param res array list of resources
     */
    public void downloadResources(ArrayList<FileRequest> res){
        resourcesQueue  = res;
        // An empty list logs and returns before any hud is shown, so no callback fires.
        if(resourcesQueue.size() == 0){
            resourcesQueue = null;
            DebugClass.Log("Empty resource list! Specify at least one resource URL to download");
            return;
        }
        totalResourceCount = resourcesQueue.size();

        if(delegate!=null) {
            HudManager.getInstance().showProgressHud(delegate.parentActivity);
        }
        currentDataRequest = new DataRequest();
        getNextResource();
    }

    public void getNextResource(){
        // Progress is the share already taken: with 4 queued and 1 left, (1 - 1/4) * 100 = 75;
        // once the queue is empty it reaches 100.
        HudManager.getInstance().updateProgress((int)(((1-((float)resourcesQueue.size()/(float)totalResourceCount))*100)));

        if(resourcesQueue.size() == 0){
            HudManager.getInstance().hideHud();
            if(delegate!=null) {
                if(selector.equals("resourcesDownloaded")) {
                    delegate.resourcesDownloaded();
                }else if(selector.equals("presentDocumentPreviewWithUrl")) {
                    // This is the last path written, which ends in "_THUMB" if the last entry had
                    // a thumb.
                    delegate.presentDocumentPreviewWithUrl( currentDataRequest.storeLocation);
                }
            }

            // Clearing the state ends the cycle, and a later downloadResources builds a fresh
            // DataRequest.
            resourcesQueue = null;
            currentDataRequest=null;
            currentRequest=null;
            return;
        }

        if(currentRequest!= null){
            currentRequest = null;
        }

        // Entries are taken from the end, so they download in reverse list order.
        currentRequest = resourcesQueue.remove(resourcesQueue.size()-1);
        currentDataRequest.urlLocation= currentRequest.url;
        // For example, folder "/docs" and title "a.pdf" store to the files dir followed by
        // "/docs/a.pdf".
        currentDataRequest.storeLocation= CoreGlobalSettings.getIntFilesDir()+ currentRequest.folder + "/"+ currentRequest.title;
        // download the resource in background
        new FileDownloadTask().execute(currentDataRequest);
    }

    public void dataLoaded() {
        // all is cool write in file
        DebugClass.Log("Writing file in: "+ currentDataRequest.storeLocation);
        // A null thumb means this entry is finished, so the queue advances.
        if(currentRequest.thumb==null) {
            getNextResource();
        }else{
            currentDataRequest.urlLocation= currentRequest.thumb;
            currentDataRequest.storeLocation= currentDataRequest.storeLocation +"_THUMB";

            new FileDownloadTask().execute(currentDataRequest);
            // Clearing thumb makes the next dataLoaded for this entry advance the queue instead of
            // fetching the thumb again.
            currentRequest.thumb= null;
        }
    }

    /**
     * A failed download is logged and skipped, and the queue carries on.
     */
    public void failed(){
        DebugClass.Log("Failed to get MultiFileDataSource");

        getNextResource();
    }


    /**
     * Threaded low level getter, Local or Web, to store resource in a temp file on disk
     *
     */
    private class FileDownloadTask extends AsyncTask<DataRequest,Void,Boolean>
    {
        @java.lang.Override
        protected Boolean doInBackground(DataRequest... requests) {
            GenericViewController parent = (GenericViewController) GlobalSettings.currentView;
            if(parent instanceof GenericViewController){
                parent = (GenericViewController)parent.grabParent();
            }
            if((Object) parent instanceof NavigatorController){
                NavigatorController parentNav = (NavigatorController)(Object)parent;
                MainActivity parentActivity = parentNav.parentActivity;
            }

            // The returned flag picks dataLoaded or failed in onPostExecute, which runs on the
            // main thread.
            return new XMLGetter().FileGrabTempFile(requests[0].urlLocation, requests[0].storeLocation);
        }

        @java.lang.Override
        protected void onPostExecute(Boolean result){
            if(result) {
                dataLoaded();
            }else{
                failed();
            }

        }

    }


    /**
     * Holder class for File Requests
     *
     */
    public static class FileRequest{
        public String url;
        public String folder;
        public String title;
        /**
         * Optional second URL, stored beside the main file with "_THUMB" appended to its path.
         */
        public String thumb;
    }

    /**
     * Holder class for data requests
     *
     */
    public static class DataRequest{
        public String urlLocation;
        public String storeLocation;
    }
}
