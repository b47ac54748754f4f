package com.minevel.DataManagement;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.TextView;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.CoreGlobalSettings;
import com.minevel.CoreServices.R;

/**
 *
 * HUD Manager Class
 * Used to manage and handler HUD displays and interactions
 *
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class HudManager {
    private static HudManager instance = null;
    /**
     * Used as a 0/1 flag, not a count. Overlapping requests share one HUD, and the first hideHud
     * dismisses it for all of them.
     */
    private int cont = 0;
    private ProgressDialog progress;

    /**
     *
     * HudManger Singleton Method
     *
     * @return The current HudManger Instance
     */
    public static HudManager getInstance() {
        if (instance == null) {
            instance = new HudManager();
        }
        return instance;
    }

    /**
     *
     * Lets the calling classes / methods know if a HUD element is diaplyed
     *
     * @return true if a HUD is currently displayed
     */
    public boolean isDisplayed() {
        return cont > 0;
    }

    /**
     *
     * Shows the HUD elemet only if no other HudElement is already displayed.
     * Uses "Loading" as the default text
     */
    public void showHud() {
        showHud("Loading");
    }

    /**
     *
     * Shows the HUD elemet only if no other HudElement is already displayed
     *
     * @param text - Text to display in Hud element
     */
    public void showHud(String text) {
        // While a HUD is up, later calls, and their text, are ignored until it is hidden.
        if (cont == 0) {
            cont = 1;
            try {
                LoadingHud.getInstance(text).show(CoreGlobalSettings.getFragmentManager(), "hud");
            } catch (Exception e) {
                cont = 0;
            }
        }
    }

    /**
     *
     * Shows a progress HUD with the default "Loading" text
     *
     * @param currentView - Activity the progress dialog is shown in
     */
    public void showProgressHud(Activity currentView) {
        showProgressHud(currentView, "Loading");
    }

    /**
     *
     * Hides any displayed HUD and shows a horizontal progress HUD
     *
     * @param currentView - Activity the progress dialog is shown in
     * @param hudText - Text to display in Hud element
     */
    public void showProgressHud(final Activity currentView, final String hudText) {
        // Any loading HUD is dismissed first, so only the progress dialog stays on screen.
        hideHud();
        cont = 1;
        // The catch covers only posting the runnable. Exceptions inside run() are thrown on the UI
        // thread, not here.
        try {
            currentView.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The Holo dark theme constant exists only from API 11.
                    if(android.os.Build.VERSION.SDK_INT < 11) {
                        progress = new ProgressDialog(currentView);
                   } else {
                        progress = new ProgressDialog(currentView,ProgressDialog.THEME_HOLO_DARK);
                    }

                    progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progress.setMessage(hudText);
                    progress.setIndeterminate(false);
                    progress.setCancelable(false);
                    progress.setMax(100);
                    // The message view exists only after show(), which is why the font is set
                    // afterwards.
                    progress.show();
                   ((TextView)progress.findViewById(android.R.id.message)).setTypeface(ACoreServices.fontNamed("default"));
                }
            });
        } catch (Exception e) {
            progress = null;
            cont = 0;
        }
    }

    /**
     *
     * Updates the HUD progress indicator
     *
     * @param position - number beteen 0 and 100
     */
    public void updateProgress(int position){
        // progress stays null until the showProgressHud runnable has run on the UI thread.
        // Positions map onto the max of 100.
        progress.setProgress(position);
    }

    /**
     *
     * Hides / cancels the currently dispalyed progress/loading elements
     *
     */
    public void hideHud() {
        if (LoadingHud.getInstance() != null) {
            try {
                // Allowing state loss lets dismissal succeed after the activity has saved its
                // state. cont is reset only when this succeeds.
                LoadingHud.getInstance().dismissAllowingStateLoss();
                cont = 0;
            } catch (Exception e) {
            }
        }
        if (progress != null) {
            // The dialog is cancelled but the reference is kept, so updateProgress still reaches
            // it.
            progress.cancel();
        }
    }

    /**
     *
     * Shows a "Spinner" element at the top status bar of Android.
     * Used for background actions, doesn't block the current UI.
     *
     * @param loaderId - notification id of the spinner
     * @param text - ticker text of the spinner
     */
    public void showSpinner(int loaderId, String text) {
        try {
            PackageManager packageManager = ACoreServices.getContext().getPackageManager();
            ApplicationInfo applicationInformation = packageManager.getApplicationInfo(ACoreServices.getContext().getPackageName(), 0);

            NotificationManager notificationManager = (NotificationManager) ACoreServices.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
                    ACoreServices.getContext()).
                    setVibrate(new long[]{0}).
                    setAutoCancel(true).
                    setWhen(System.currentTimeMillis()).
                    setSmallIcon(R.drawable.loading).
                    setLargeIcon(BitmapFactory.decodeResource(ACoreServices.getContext().getResources(), R.drawable.icon)).
                    setTicker(text).
                    setContentTitle(applicationInformation.loadLabel(packageManager).toString()).
                    setContentText("Checking for new data").
                    setContentIntent(PendingIntent.getActivity(ACoreServices.getContext(), 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT)).setProgress(0, 0, true);
            // loaderId is the notification id, and hideSpinner must pass the same value to remove
            // it. If the package lookup fails, no spinner is shown.
            notificationManager.notify(loaderId, notificationBuilder.build());
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    /**
     *
     * Hides the spinner
     *
     * @param loaderId - notification id of the spinner
     */
    public void hideSpinner(int loaderId) {
        NotificationManager notificationManager = (NotificationManager) ACoreServices.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(loaderId);
    }
}
