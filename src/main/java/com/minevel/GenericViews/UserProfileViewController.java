/*
 * A list view controller that reloads itself whenever a local "userLogged" broadcast arrives, by
 * calling qrefresh(null). The receiver is registered only by the constructor taking an activity
 * and intent. onStop unregisters it and drops the reference.
 */
package com.minevel.GenericViews;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.minevel.Main.MainActivity;

public class UserProfileViewController extends ListViewController
{
    private BroadcastReceiver userLogged = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            qrefresh(null);
        }
    };

    public UserProfileViewController(Activity context)
    {
        super(context);
    }

    public UserProfileViewController(Context context)
    {
        super(context);
    }

    public UserProfileViewController(MainActivity activity, Intent intent)
    {
        super(activity,intent);

        LocalBroadcastManager.getInstance(parentActivity).registerReceiver(userLogged,new IntentFilter("userLogged"));
    }

    @Override
    public void onStop()
    {
        super.onStop();

        LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(userLogged);

        // Dropped after unregistering, so this instance no longer holds a receiver to register
        // again.
        userLogged = null;
    }
}
