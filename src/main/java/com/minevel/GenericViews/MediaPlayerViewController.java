/*
 * Embeds the shared APSMediaPlayer singleton in the generic view framework and connects it to
 * configured actions. initializeChild prepares the player, registers receivers for player
 * notifications and the overlay and extension classes, and returns the player's view.
 * finalizeChildConfiguration then loads media units from a configured "url". Command methods
 * forward to the singleton or broadcast control show and hide requests. Player notifications and
 * "minevel-act" URLs are turned into actions run against this controller, and onStop finishes the
 * player and unregisters the receivers.
 */
package com.minevel.GenericViews;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.minevel.CoreServices.DebugClass;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.MediaPlayerExtensions.APSIgniteExtension;
import com.minevel.MediaPlayerExtensions.APSMediaPlayerIgniteOverlayViewController;
import com.minevel.Utilities.Action;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.media.APSMediaBuilder;
import com.minevel.media.APSMediaPlayer;
import com.minevel.utilities.APSMediaPlayerActionDelegate;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class MediaPlayerViewController extends GenericViewController implements APSMediaPlayerActionDelegate
{
    /**
     * Created in initializeChild and read by conf_, so calling conf_ before initializeChild fails
     * with a NullPointerException here.
     */
    private APSMediaBuilder builder;

    public MediaPlayerViewController(Context context)
    {
        super(context);
    }

    public MediaPlayerViewController(MainActivity parentActivity, Intent activityIntent)
    {
        super(parentActivity, activityIntent);
    }

    @Override
    public View initializeChild()
    {

        // Every later call goes to this same singleton, so it is initialised before receivers,
        // classes and the delegate are attached to it.
        APSMediaPlayer.getInstance().init(this.parentActivity, GlobalSettings.statusBar);

        builder = new APSMediaBuilder();
        // Each registration has its own try, so one failure does not stop the others; exceptions
        // are dropped without logging.
        try { LocalBroadcastManager.getInstance(this.parentActivity).registerReceiver(controlsDisplayed, new IntentFilter("com.minevel.mp.notifications.controlsdisplayed")); } catch (Exception e) {}
        try { LocalBroadcastManager.getInstance(this.parentActivity).registerReceiver(controlsHidden, new IntentFilter("com.minevel.mp.notifications.controlshidden")); } catch (Exception e) {}
        try {  LocalBroadcastManager.getInstance(this.parentActivity).registerReceiver(tapped, new IntentFilter("com.minevel.mp.notifications.playertapped")); } catch (Exception e) {}
        try {  LocalBroadcastManager.getInstance(this.parentActivity).registerReceiver(error, new IntentFilter("com.minevel.mp.notifications.error")); } catch (Exception e) {}
        try {  LocalBroadcastManager.getInstance(this.parentActivity).registerReceiver(finished, new IntentFilter("com.minevel.mp.notifications.finished")); } catch (Exception e) {}

        // Registers the overlay controller and the extension class with the player, each under a
        // group string and an identifier string.
        APSMediaPlayer.getInstance().registerClassInGroup(APSMediaPlayerIgniteOverlayViewController.class, "com.minevel.mp.controllers.overlay", "com.minevel.mp.overlays.ignite");
        APSMediaPlayer.getInstance().registerClassInGroup(APSIgniteExtension.class, "com.minevel.mp.frameworkextensions", "com.minevel.mp.extensions.IGNITE");

        // Lets the player hand URLs back through canRespondTo and respondTo below.
        APSMediaPlayer.getInstance().actionDelegate = this;
        return APSMediaPlayer.getInstance().viewController();
    }

    /**
     * Reads only args.get(0): an empty list throws IndexOutOfBoundsException, and an empty string
     * does nothing. A malformed URL is only logged, leaving the builder and player unchanged.
     */
    public void conf_(ArrayList<String> args)
    {
         if (! ( args.get(0).equals("") ) )
        {
            try
            {
                URL configurationURL = new URL(args.get(0));

                // Layout params can hold negative size constants such as MATCH_PARENT (-1), which
                // are copied into the builder unchanged.
                builder.bannerMaxSizeHeight = this.getLayoutParams().height;
                builder.bannerMaxSizeWidth = this.getLayoutParams().width;

                // The banner limits are set first so they are in place when configureFromURL runs;
                // the resulting units then replace the player's list and next() moves into them.
                builder.configureFromURL(configurationURL);

                APSMediaPlayer.getInstance().setMediaUnits(builder.mediaUnits());
                APSMediaPlayer.getInstance().next();


            } catch (MalformedURLException e)
            {
                DebugClass.Log("Invalid configuration URL");
            }
        }

    }

    @Override
    public void finalizeChildConfiguration()
    {

        // Yields null when no "url" key is configured, in which case nothing is loaded; otherwise
        // the value is wrapped as the single argument conf_ expects.
        String url = getVarValueString(configs, configs, "url", null);
        if (url != null)
        {
            conf_(new ArrayList<String>(Arrays.asList(url)));
        }
    }

    @Override
    public void configureChild()
    {
        this.setBackgroundColor(Color.BLACK);

        // The configured width and height are converted with the scale flags before being given to
        // the player.
        APSMediaPlayer.getInstance().setSize(UtilitiesClass.iPhoneXToAndroid(this.width, this.scaleHorizontally), UtilitiesClass.iPhoneYToAndroid(this.height, this.scaleVertically));
    }

    @Override
    public void play(ArrayList<String> args)
    {
        APSMediaPlayer.getInstance().play();
    }


    public void pause(ArrayList<String> args)
    {
        APSMediaPlayer.getInstance().pause();
    }

    @Override
    public void next(ArrayList<String> args)
    {
        APSMediaPlayer.getInstance().next();
    }


    public void skip(ArrayList<String> args)
    {
        APSMediaPlayer.getInstance().skip();
    }

    // Toggles fullscreen
    public void tf(ArrayList<String> args)
    {
        APSMediaPlayer.getInstance().toggleFullscreen();
    }

    public void stop(ArrayList<String> args)
    {
        APSMediaPlayer.getInstance().stop();
    }


    public void hideControls(ArrayList<String> args)
    {
        LocalBroadcastManager.getInstance(this.parentActivity).sendBroadcast(new Intent("com.minevel.mp.notifications.controls.hide"));
    }

    public void showControls(ArrayList<String> args)
    {
        LocalBroadcastManager.getInstance(this.parentActivity).sendBroadcast(new Intent("com.minevel.mp.notifications.controls.show"));
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Resuming pauses rather than plays, so playback restarts only through play or an action.
        APSMediaPlayer.getInstance().pause();
    }

    @Override
    public void onPause(boolean modal)
    {
        // The modal flag is ignored and false is always passed up.
        super.onPause(false);
        APSMediaPlayer.getInstance().pause();
    }


    @Override
    public void onStop()
    {
        super.onStop();
        // The player is finished before the receivers are removed; unregister failures are
        // swallowed just as registration failures are.
        APSMediaPlayer.getInstance().finish();
        try { LocalBroadcastManager.getInstance(this.parentActivity).unregisterReceiver(controlsDisplayed); } catch (Exception e) {}
        try { LocalBroadcastManager.getInstance(this.parentActivity).unregisterReceiver(controlsHidden); } catch (Exception e) {}
        try {  LocalBroadcastManager.getInstance(this.parentActivity).unregisterReceiver(tapped); } catch (Exception e) {}
        try {  LocalBroadcastManager.getInstance(this.parentActivity).unregisterReceiver(error); } catch (Exception e) {}
        try {  LocalBroadcastManager.getInstance(this.parentActivity).unregisterReceiver(finished); } catch (Exception e) {}

    }

    @Override
    public void onConfigurationChanged(Configuration configuration)
    {
        super.onConfigurationChanged(configuration);
        // The surface size is recomputed before the player is told the orientation is changing.
        APSMediaPlayer.getInstance().computeSurfaceSize();
        APSMediaPlayer.getInstance().orientationWillChange();
    }

    // Player notification receivers
    private BroadcastReceiver controlsDisplayed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Looks up the alternative action configured under prefix "cd"; when none is
            // configured the notification is ignored. The other receivers do the same with "ch",
            // "t", "e" and "f".
            Action action = ActionManager.alternativeActionFromDictionaryWithPrefix(configs, "cd");
            if (action != null)
            {
                ActionManager.getInstance().performAction(action, MediaPlayerViewController.this);
            }
        }
    };

    private BroadcastReceiver controlsHidden = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Action action = ActionManager.alternativeActionFromDictionaryWithPrefix(configs, "ch");
            if (action != null)
            {
                ActionManager.getInstance().performAction(action, MediaPlayerViewController.this);
            }
        }
    };

    private BroadcastReceiver tapped = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Action action = ActionManager.alternativeActionFromDictionaryWithPrefix(configs, "t");
            if (action != null)
            {
                ActionManager.getInstance().performAction(action, MediaPlayerViewController.this);
            }
        }
    };

    private BroadcastReceiver error = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent's extras are not read, so the configured action gets no detail about the
            // error.
            Action action = ActionManager.alternativeActionFromDictionaryWithPrefix(configs, "e");
            if (action != null)
            {
                ActionManager.getInstance().performAction(action, MediaPlayerViewController.this);
            }
        }
    };

    private BroadcastReceiver finished = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Action action = ActionManager.alternativeActionFromDictionaryWithPrefix(configs, "f");
            if (action != null)
            {
                ActionManager.getInstance().performAction(action, MediaPlayerViewController.this);
            }
        }
    };



    @Override
    public boolean canRespondTo(String url) {
        // A plain prefix test on the raw string, so any URL starting with "minevel-act" matches; a
        // null url throws a NullPointerException.
        if (url.startsWith("minevel-act"))
            return true;
        return false;
    }

    @Override
    public void respondTo(String url) {
        HashMap<String, Object> query = new HashMap<String, Object>();

        Uri myUri = Uri.parse(url);

        if (myUri.getHost()!=null)
        {
            // Dots in the host become underscores, so "go.to" becomes "go_to".
            query.put("a", myUri.getHost().replace(".", "_"));
        }

        if (myUri.getQuery() != null)
        {
            String action = getVarValueString(query, query, "a", null);
            if (action != null)
            {
                if (!action.endsWith("_"))
                    action += "_";
                query.put("a", action);
            }

            // The encoded query is decoded here as UTF-8, so percent-escapes arrive decoded in the
            // values.
            List<NameValuePair> paramsList = URLEncodedUtils.parse(myUri.getEncodedQuery(), Charset.forName("UTF-8"));

            // A lone bare parameter, as in "?foo", has a null value and is stored as pr="foo"
            // instead of as a key.
            if (paramsList.size() == 1 && paramsList.get(0).getValue()==null)
                query.put("pr", paramsList.get(0).getName());

            else

                for (int i=0; i<paramsList.size(); i++)
                {
                    NameValuePair param = paramsList.get(i);
                    // Parameters are added after "a", so a query parameter named "a" overwrites
                    // the action built from the host.
                    query.put(param.getName(), param.getValue());
                }
        }



        Action act = ActionManager.actionFromDictionary(query);
        // The target is set on the action here, which is why performAction is called without the
        // extra controller argument the receivers pass.
        act.target = this;
        // A URL fragment, if present, becomes targetAvi; otherwise targetAvi keeps whatever
        // actionFromDictionary gave it.
        if (myUri.getFragment() != null)
            act.targetAvi = myUri.getFragment();


        ActionManager.getInstance().performAction(act);
    }

}
