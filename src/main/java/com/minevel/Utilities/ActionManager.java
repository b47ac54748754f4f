/*
 * Runs actions described by Action objects against view controllers by reflection. Actions are
 * built from a key/value map, where a key prefix selects nested fallback actions. They are then
 * scheduled through the two-argument performAction, which waits the action's delay on a Timer and
 * re-enters the one-argument performAction on the UI thread. That method checks the gates in order
 * (connection, confirmation, login, then stored key or product). When the gates pass, it looks for
 * an object with a public method named after the action that takes one ArrayList, and calls it
 * with the split parameters.
 */
package com.minevel.Utilities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.DebugClass;
import com.minevel.CoreServices.SecuredStorage;
import com.minevel.DataManagement.DataRequest;
import com.minevel.DataManagement.HudManager;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.Main.GlobalSettings;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ActionManager {
    private static ActionManager instance = null;

    public static ActionManager getInstance()
    {
      if(instance == null)
         {
         // Created on the first getInstance call and reused afterwards.
         instance = new ActionManager();
         }
      return instance;
    }

    /**
     * The avi of the view controller that requested the action being invoked, or null when the
     * requester is not a GenericViewController; it is overwritten just before each reflective
     * call.
     */
    public static String lastActionRequester=null;


    /**
     * Each action is scheduled on its own Timer with its own delay, so an action with a shorter
     * delay can run before one listed earlier.
     */
    public void performActions(final ArrayList<Action> actions, final Object target)
    {
        for(int i=0;i<actions.size();i++)
        {
            performAction(actions.get(i), target);
        }
    }

    /**
     * Runs an action at once on the calling thread; it is normally reached from the timer task of
     * the two-argument overload, which has already set pAction.target. The confirmation path
     * re-enters this method after clearing confirm, so every gate is checked again on that second
     * pass.
     */
    public void performAction(final Action pAction)
    {
        if (pAction == null) {
            DebugClass.Log("Request to perform null action. Ending requested execution.");
            return;
        }

        DebugClass.Log("Request to perform action: " + pAction.action + " with parameters: " + pAction.params+ " on targetAvi: " + pAction.targetAvi);

        boolean execute = true;
        // A connection-only action while offline schedules its fallback, if any, with this
        // action's target, and this action is dropped.
        if (pAction.executeOnlyWithInternetConnection) {
           if(!UtilitiesClass.internetConnected())
           {
               if (pAction.auxiliaryOfflineAction != null) {
                   performAction(pAction.auxiliaryOfflineAction, pAction.target);
               }

               return;
           }
        }

        // The gates form an else-if chain, so each pass examines only one of confirmation, login,
        // stored key and product; an action with storeKey set never reaches the product check.
        if (pAction.confirm != null)
        {
            // The dialog needs an activity; without a current view the confirmation is skipped and
            // the action is re-run at once.
            if (GlobalSettings.currentView != null) {
                AlertDialog alertDialog = UtilitiesClass.generateAlertDialog(GlobalSettings.currentView.parentActivity);
                alertDialog.setMessage(GenericViewController.localizedString(pAction.confirm));

                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, GenericViewController.localizedString("Ok"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Clearing confirm before re-running keeps the dialog from showing again;
                        // Cancel leaves confirm set, so a later run of the same object asks again.
                        pAction.confirm = null;
                        performAction(pAction);

                    }
                });
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, GenericViewController.localizedString("Cancel"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                alertDialog.show();
                ((TextView) alertDialog.findViewById(android.R.id.message)).setTypeface(ACoreServices.fontNamed("default"));
                ((TextView) alertDialog.findViewById(android.R.id.button1)).setTypeface(ACoreServices.fontNamed("default"));
                ((TextView) alertDialog.findViewById(android.R.id.button2)).setTypeface(ACoreServices.fontNamed("default"));
            }
            else
            {
                pAction.confirm = null;
                performAction(pAction);

            }
            return;
        }
        else
            if (pAction.login != null && pAction.login.equals("yes") && !GlobalSettings.userManager.isLogged()) {
        // Only the exact value "yes" demands login; the action is handed to userManager and this
        // call ends, so whether it runs later depends on that manager.
        DebugClass.Log("Attempting to log user in to continue action...");
        GlobalSettings.userManager.loginAndExecuteAction(pAction);
        return;
        }
            else
                if (pAction.storeKey != null) {

                    // The "datastore" bundle must hold storeKey. With storeValue null, any stored
                    // value passes; otherwise its toString must equal storeValue exactly, e.g. a
                    // stored 3 matches "3" but not "03".
                    HashMap<String, Object> storage = SecuredStorage.getSecuredBundle("datastore");
                    if (storage != null && storage.get(pAction.storeKey) != null) {
                        if (pAction.storeValue != null) {
                            execute = storage.get(pAction.storeKey).toString().equals(pAction.storeValue);
                        }
                    } else {
                        execute = false;
                    }
                    // On failure the fallback store action is scheduled, and execute stays false,
                    // so this action's own method is not called.
                    if (!execute) {
                        DebugClass.Log("Key " + pAction.storeKey + " is required, performing auxiliary action");
                        if (pAction.auxiliaryStoreAction != null) {
                            performAction(pAction.auxiliaryStoreAction, pAction.target);
                        }
                    }
                } else {


                    // Product gating: the bundle named by product must exist, have uses above zero
                    // or equal to -1 (no limit), and have an "until" date later than today.
                    if (pAction.product != null && pAction.product.length() > 0) {

                        HashMap<String, Object> product = SecuredStorage.getSecuredBundle(pAction.product);

                        if (product != null) {
                            int uses = GenericViewController.getInteger(product, "uses");
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

                            Date today;
                            try {
                                // Formatting then parsing drops the time of day, so today is
                                // midnight. Because the test is strictly less than, the action is
                                // allowed up to the day before until and refused on that day
                                // itself.
                                today = simpleDateFormat.parse(simpleDateFormat.format(new Date()));
                                Date until = simpleDateFormat.parse(GenericViewController.getString(product, "until"));
                                if ((uses > 0 || uses == -1) && today.getTime() < until.getTime()) {
                                    // A counted use is spent and written back as a string before
                                    // the action runs, e.g. uses 3 stores "2"; -1 is never
                                    // decremented.
                                    if (uses > 0) {
                                        uses--;
                                        SecuredStorage.putSecuredBundle(pAction.product, "uses", uses + "");
                                    }
                                } else {
                                    execute = false;
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                        } else {
                            execute = false;
                        }

                        // A refused product schedules the fallback product action, records
                        // directBuy and this action in GlobalSettings, and posts a getproduct
                        // request for the product through xActionManager with the current view.
                        if (!execute) {
                            if (pAction.auxiliaryProductAction != null)
                                performAction(pAction.auxiliaryProductAction, pAction.target);

                            if(pAction.directBuy)
                                GlobalSettings.directBuy = true;
                            else
                                GlobalSettings.directBuy = false;

                            GlobalSettings.storeAction = pAction;

                            HashMap<String, Object> pars = new HashMap<>();
                            pars.put("act", "getproduct");
                            pars.put("product", pAction.product);
                            xActionManager.getInstance().postXActionWithData(pars, GlobalSettings.currentView, DataRequest.APSHudType.kAPSHudTypeRegular);
                        }
                    }
                }

        if (execute)
        {
            // Find a view implementing the action method: the requested avi, the requester,
            // its parent, any active view (or its widget parent), and finally the main view.
            Object targetView = null;
            // The requester's parent, tried later as the third candidate when the requester itself
            // lacks the method.
            Object firstVisibleView = null;
            if ((pAction.target instanceof GenericViewController) && ((GenericViewController) pAction.target).grabParent()!=null)
            {
                firstVisibleView = ((GenericViewController) pAction.target).grabParent();
            }

            // A named target is looked up by its key in activeViews first, then by navz among
            // active views that have the method. A key match is kept whether or not it has the
            // method, since the check below only logs.
            if (pAction.targetAvi != null)
            {
                DebugClass.Log("Target view requested: " + pAction.targetAvi);
                targetView = GlobalSettings.activeViews.get(pAction.targetAvi);
                if (targetView == null)
                {
                    targetView = null;
                    for(GenericViewController g:GlobalSettings.activeViews.values())
                    {
                        if (g.navz.equals(pAction.targetAvi) && g.activeView)

                        {
                            try {
                                // getMethod throws NoSuchMethodException rather than returning
                                // null, so a view without the method is skipped by the catch.
                                Method mm = g.getClass().getMethod(pAction.action, ArrayList.class);
                                if (mm!=null)
                                {
                                    targetView = g;
                                    DebugClass.Log("Found requested target view, executing (navz): " + pAction.action);
                                    break;
                                }
                            }

                            catch (Exception ee)
                            {
                                continue;
                            }
                        }
                    }
                }
                else
                {
                    try {
                        Method mm = targetView.getClass().getMethod(pAction.action, ArrayList.class);
                        if (mm!=null)
                            DebugClass.Log("Found requested target view, executing");
                    }
                    catch (Exception e)
                    {

                    }
                }
                if (targetView == null)
                {
                    DebugClass.Log("No target view found or target view does not implement action: " + pAction.action);
                    // With no view found, the action is appended to the list queued under
                    // targetAvi, creating the list on first use, and this call ends without trying
                    // the fallback candidates.
                    if (GlobalSettings.queuedActions.get(pAction.targetAvi) == null)
                    {
                        GlobalSettings.queuedActions.put(pAction.targetAvi, new ArrayList<Action>(Arrays.asList(pAction)));
                    }
                    else
                    {
                        ArrayList<Action> tempLocalArray = GlobalSettings.queuedActions.remove(pAction.targetAvi);
                        tempLocalArray.add(pAction);
                        GlobalSettings.queuedActions.put(pAction.targetAvi, tempLocalArray);
                    }
                    return;

                }

            }

            try {
                // Without a named target, candidates are tried in order: the requesting target,
                // its parent, each active view and then its widgetParent, and finally mainStart. A
                // null target makes getClass throw, which the catch turns into a miss.
                if (targetView == null)
                {
                    Method mm = pAction.target.getClass().getMethod(pAction.action, ArrayList.class);
                    if (mm!=null) {
                        targetView = pAction.target;
                        DebugClass.Log("Executing on current view action: " + pAction.action);
                    }
                }
            }
            catch (Exception e)
            {

            }

            if (targetView == null && firstVisibleView!=null)
            {
                try {
                    Method mm = firstVisibleView.getClass().getMethod(pAction.action, ArrayList.class);
                    if (mm!=null) {
                        targetView = firstVisibleView;
                        DebugClass.Log("Executing on current view's parent action: " + pAction.action);
                    }
                }
                catch (Exception e)
                {

                }
            }

            if (targetView == null)
            {
                try {
                    // The first active view in activeViews' iteration order that has the method
                    // wins, and each view is checked before its widgetParent; the outer catch ends
                    // the search on any error from the iteration.
                    for (GenericViewController gg : GlobalSettings.activeViews.values()) {
                        if (gg.activeView) {
                            try {
                                Method mm = gg.getClass().getMethod(pAction.action, ArrayList.class);
                                if (mm != null) {
                                    targetView = gg;
                                    DebugClass.Log("Found requested target view, executing (firstVisibleView) action: " + pAction.action);
                                    break;
                                }

                            } catch (Exception ee) {

                            }
                            try {
                                if (gg.widgetParent!=null) {
                                    Method mm = gg.widgetParent.getClass().getMethod(pAction.action, ArrayList.class);
                                    if (mm != null) {
                                        targetView = gg.widgetParent;
                                        DebugClass.Log("Found requested target view, executing (firstVisibleView widgetParent) action: " + pAction.action);
                                        break;
                                    }
                                }

                            } catch (Exception ee) {

                            }


                        }
                    }
                }
                catch (Exception e)
                {

                }
            }

            try {
                if (targetView == null && GlobalSettings.mainStart!=null)
                {
                    Method mm = GlobalSettings.mainStart.getClass().getMethod(pAction.action, ArrayList.class);
                    if (mm!=null) {
                        targetView = GlobalSettings.mainStart;
                        DebugClass.Log("Executing on main view");
                    }
                }
            }
            catch (Exception e)
            {

            }


            try {

                if (targetView != null) {
                    // Parameters are split on "::" keeping empty pieces, which become null:
                    // "a::::b" gives [a, null, b], "" gives [null], and null params give an empty
                    // list.
                    ArrayList<String> sparams = new ArrayList<>();
                    if (pAction.params != null) {
                        String[] temp = pAction.params.split("::",-1);
                        for (int i = 0; i < temp.length; i++) {
                            if (temp[i].length() > 0) {
                                sparams.add(temp[i]);
                            } else sparams.add(null);
                        }
                    }

                    // Set just before the call, so it names the requesting view while the action
                    // method runs.
                    if (pAction.target instanceof GenericViewController)
                        {
                        lastActionRequester = ((GenericViewController) pAction.target).avi;
                        }
                    else lastActionRequester = null;

                     // The method is looked up again because a key-matched targetView was kept
                     // without the check. Any failure here, including an exception thrown by the
                     // action itself, is caught and logged, and the HUD is hidden.
                     Method mm = targetView.getClass().getMethod(pAction.action, ArrayList.class);
                    mm.invoke(targetView, sparams);
                } else {
                    DebugClass.Log("Unimplemented action or no view to execute on, quitting 1");
                    HudManager.getInstance().hideHud();
                }
            } catch (Exception e) {
                e.printStackTrace();
                DebugClass.Log("Unimplemented action or no view to execute on, quitting 2");
                HudManager.getInstance().hideHud();
            }
        }
    }

    /**
     * Reads an action from unprefixed keys such as "a" and "pr".
     */
    static public Action actionFromDictionary(HashMap<String,Object> hashMap)
    {
       return alternativeActionFromDictionaryWithPrefix(hashMap, "");
    }

    /**
     * Returns null when the map is null or lacks prefix+"a"; that missing key also ends the
     * recursion for nested fallbacks. Fallbacks reuse the prefix as a stem: with prefix "", the
     * product fallback reads "proda" and "prodpr", the store fallback "rsa" and "rspr", and the
     * offline fallback "ica" and "icpr". Each of these may nest again, e.g. "prodproda".
     */
    static public Action alternativeActionFromDictionaryWithPrefix(HashMap<String,Object> hashMap, String pPrefix)
    {
        if (hashMap == null)
            return null;

        if (hashMap.get(pPrefix + "a")!=null)
        {
            Action pAction = new Action();
            // Colons in the action name become underscores, e.g. "open:page" becomes the method
            // name "open_page".
            pAction.action = hashMap.get(pPrefix + "a").toString().replace(":","_");

            if ((pPrefix+"a").equals("rsa"))
                pAction.action = pAction.action.replace(":","_");

            pAction.params = GenericViewController.getVarValueString(hashMap, hashMap, pPrefix + "pr", "");
            pAction.login=GenericViewController.getVarValueString(hashMap, hashMap, pPrefix + "l", null);
            pAction.loginProvider = GenericViewController.getVarValueString(hashMap, hashMap, pPrefix + "lp", null);
            pAction.product=GenericViewController.getVarValueString(hashMap, hashMap, pPrefix + "aprod", null);
            pAction.auxiliaryProductAction = alternativeActionFromDictionaryWithPrefix(hashMap, pPrefix + "prod");

            {
                pAction.storeKey=GenericViewController.getVarValueString(hashMap, hashMap, pPrefix + "rsk", null);
                pAction.storeValue=GenericViewController.getVarValueString(hashMap, hashMap, pPrefix + "rsv", null);
                pAction.auxiliaryStoreAction = alternativeActionFromDictionaryWithPrefix(hashMap, pPrefix + "rs");

                // auxParams reads the same "rspr" key that the nested store action uses for its
                // params.
                pAction.auxParams=GenericViewController.getVarValueString(hashMap, hashMap, pPrefix + "rspr", null);
            }

            pAction.targetAvi=GenericViewController.getVarValueString(hashMap, hashMap, pPrefix + "tavi", null);
            pAction.delay=GenericViewController.getVarValueString(hashMap, hashMap, pPrefix + "del", "0");
            pAction.confirm=GenericViewController.getVarValueString(hashMap, hashMap, pPrefix + "conf", null);
            // These flags are true only for the exact string "yes"; any other value, or the "no"
            // default, leaves them false.
            pAction.directBuy=GenericViewController.getVarValueString(hashMap, hashMap, pPrefix + "dprod", "no").equals("yes");
            pAction.executeOnlyWithInternetConnection = GenericViewController.getVarValueString(hashMap, hashMap, pPrefix + "ic", "no").equals("yes");
            pAction.auxiliaryOfflineAction = alternativeActionFromDictionaryWithPrefix(hashMap, pPrefix + "ic");

            return pAction;
        }
        return null;
    }

    /**
     * Does nothing unless both the action and the target are non-null. Binds the target to the
     * action, then waits the delay on a fresh Timer.
     */
    public void performAction(final Action pAction, final Object target)
    {
        if (pAction != null && target != null)
        {
            pAction.target = target;
            final Timer mTimer = new Timer();
            TimerTask ttask = new TimerTask() {
                public void run() {
                    // Cancelling from within the task is allowed and stops the timer thread after
                    // this one run.
                    mTimer.cancel();
                    // Once the delay has passed, run the action on the UI thread.
                    if (GlobalSettings.mainStart != null)
                    {
                        // mainStart is preferred; otherwise the target's own activity is used, and
                        // with neither one the action is not run.
                        GlobalSettings.mainStart.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                performAction(pAction);
                            }
                        });
                    }
                    else if (target!=null && target instanceof GenericViewController && ((GenericViewController)target).parentActivity!=null)
                    {
                        ((GenericViewController)target).parentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                performAction(pAction);
                            }
                        });
                    }

                }
            };
            long delay = 0;
            // delay holds seconds, possibly fractional: "1.5" gives 1500 ms, while "0" or a blank
            // string gives 0, and the task runs as soon as the timer thread starts.
            if (pAction.delay.trim().length()>0 && !pAction.delay.equals("0"))
            {
                delay = (long)(Float.parseFloat(pAction.delay)*1000);
            }
            mTimer.schedule(ttask,delay);
            mTimer.purge();
        }
    }

    /**
     * Schedules pAction, or pDefaultAction when pAction is null; either way the target must be
     * non-null.
     */
    public void performAction(Action pAction, Object target, Action pDefaultAction)
    {
        if (pAction!=null)
            performAction(pAction,target);
        else
            if (pDefaultAction!=null)
                performAction(pDefaultAction,target);
    }
}
