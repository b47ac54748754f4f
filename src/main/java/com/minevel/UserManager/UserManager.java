/*
 * Tracks the signed-in user across provider adapters and runs actions or shares that need a login.
 * The userData map is loaded from and saved to shared preferences under "lastUserData", and each
 * change is also published as JSON under the "udata" config. A request that arrives while logged
 * out is stored with a flag, and a provider login or a chooser dialog is started. Adapters report
 * back through loginDoneWithUserData, which merges their data, posts a "userlogged" action and
 * replays the stored request. Actions pick their adapter by uidName, shares by shareText.
 */
package com.minevel.UserManager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.CoreGlobalSettings;
import com.minevel.CoreServices.DebugClass;
import com.minevel.DataManagement.DataRequest;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.Action;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Utilities.xActionManager;
import com.twitter.android.Twitter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class UserManager {

    /**
     * Holds "logged" as "yes" or "no" together with merged provider fields and uids; every write
     * path in this class persists it.
     */
    public HashMap<String, Object> userData;
    /**
     * These flags mark that a stored action or share should run on the next successful login;
     * loginDoneWithUserData resets both at its end.
     */
    private boolean actionRequested = false;
    private boolean shareRequested = false;
    private HashMap<String,Object> requestedShare;

    private Action requestedAction;
    public Twitter twitter;
    /**
     * Filled by registerUserAdapter. List order sets the order of the share dialog buttons and of
     * the loops below.
     */
    public ArrayList<UserManagerAdapter> adapters;

    public UserManager() {
        adapters = new ArrayList<UserManagerAdapter>();
        userData = (HashMap<String,Object>)ACoreServices.getFromSharedPreferences("lastUserData", new HashMap<String,Object>());
        // An empty saved map means nothing was stored, so the user starts as not logged.
        if (userData.size() == 0) {
            userData.put("logged","no");
        }
        ACoreServices.updateConfigs("udata", getUserData());
        DebugClass.Log("Init with user data: " + userData.entrySet());
        requestedAction = null;
    }

    public void loginAndExecuteAction(Action params) {
        if (params != null) {
            if (params.loginProvider != null) {
                // An action naming a provider goes only to the adapter whose uidName equals it,
                // e.g. "tid" for Twitter. An empty action string does nothing in either branch.
                for (int i=0; i < adapters.size(); i++) {
                    UserManagerAdapter adapter = adapters.get(i);
                    if(params.loginProvider.equals(adapter.uidName())) {
                        if (adapter.isLogged && params.action.length() > 0) {
                            ActionManager am = new ActionManager();
                            am.performAction(params);
                        } else if (params.action.length() > 0){
                            actionRequested = true;
                            if (requestedAction != null) {
                                requestedAction = null;
                            }
                            // Only the latest request is kept; an earlier pending one is replaced.
                            requestedAction = params;
                            adapter.login();
                        }
                        break;
                    }
                }
            } else {
                // Without a provider, any logged-in adapter counts. Otherwise the login chooser
                // dialog is shown and the action waits for loginDoneWithUserData.
                if (this.isLogged() && params.action.length() > 0) {
                    ActionManager am = new ActionManager();
                    am.performAction(params);
                } else if (params.action.length() > 0){
                    actionRequested = true;
                    if (requestedAction != null) {
                        requestedAction = null;
                    }
                    requestedAction = params;
                    try {
                        SocialLoginDialog dialog = SocialLoginDialog.getInstance();
                        dialog.show(CoreGlobalSettings.getFragmentManager(),"sociallogindialog");
                    } catch (Exception ex) {

                    }
                }
            }
        }
    }

    public void loginAndExecuteShare(HashMap<String,Object> params) {
        String prov = GenericViewController.getVarValueString(params,params,"provider",null);
        if (params != null) {
            if (prov != null) {
                for (int i = 0; i < adapters.size(); i++) {
                    UserManagerAdapter adapter = adapters.get(i);
                    // Shares match on shareText, e.g. "Twitter", which is also the label the share
                    // dialog writes into "provider".
                    if (adapter.shareText().equals(prov)) {
                        if (adapter.isLogged && params.size() > 0) {
                            // A "ga" entry makes the share depend on checkPermission, falling back
                            // to extend when that returns false.
                            if (params.get("ga") != null) {
                                //check permissions for extend mode
                                if (adapter.checkPermission()) {
                                    adapter.share(params);
                                } else {
                                    adapter.extend(params);
                                }
                            } else {
                                adapter.share(params);
                            }
                        } else if (params.size() > 0) {
                            shareRequested = true;
                            if (requestedShare != null) {
                                requestedShare = null;
                            }
                            requestedShare = params;
                            // While logged out, the share is stored first and extend is called to
                            // start the provider's login. The share then runs from
                            // loginDoneWithUserData.
                            adapter.extend(params);
                        }
                        break;
                    }
                }
            } else {
                if (params.size() > 0) {
                    shareRequested = true;
                    if (requestedShare != null) {
                        requestedShare = null;
                    }
                    requestedShare = params;
                    try {
                        // Without a provider, the share dialog lets the user pick one; its buttons
                        // call back into this method with "provider" set.
                        SocialShareDialog dialog = SocialShareDialog.getInstance(params);
                        dialog.show(CoreGlobalSettings.getFragmentManager(), "socialsharedialog");
                    } catch (Exception ex) {

                    }
                }
            }
        }
    }

    public void login() {
        try {
            SocialLoginDialog dialog = SocialLoginDialog.getInstance();
            dialog.show(CoreGlobalSettings.getFragmentManager(),"sociallogindialog");
        } catch (Exception ex) {

        }
    }

    public void logout() {
        for (int i=0; i < adapters.size(); i++) {
            UserManagerAdapter adp = adapters.get(i);
            if (adp.isLogged) {
                adp.logout();
            }
        }
    }

    /**
     * Adapters are chosen by their class name given as a string.
     */
    public UserManagerAdapter registerUserAdapter(String uadapter) {
        UserManagerAdapter adp = null;
        if (uadapter.equals("FacebookUserManagerAdapter")) {
            adp = new FacebookUserManagerAdapter();
        } else if (uadapter.equals("TwitterUserManagerAdapter")) {
            adp = new TwitterUserManagerAdapter();
        }
        //@todo: add here other adapters that are implemented
        adapters.add(adp);
        return adp;
    }

    public void loginDoneWithUserData(HashMap<String,Object> uData) {
        userData.put("logged","yes");
        // Entries from the adapter overwrite keys of the same name already in userData.
        Set keys = uData.keySet();
        Iterator iter = keys.iterator();
        while (iter.hasNext()){
            String key = (String)iter.next();
            userData.put(key,uData.get(key));
        }
        //save user ids from all services
        for (int i=0; i < adapters.size(); i++) {
            UserManagerAdapter adp = adapters.get(i);
            if (!adp.getUid().equals("")) {
                userData.put(adp.uidName(),adp.getUid());
            }
        }

        DebugClass.Log("Login done, saving user data: " + userData.toString());
        ACoreServices.addToSharedPreferences("lastUserData",userData);
        ACoreServices.updateConfigs("udata", getUserData());

        HashMap<String,Object> data = new HashMap<String,Object>();
        data.put("act","userlogged");
        xActionManager.getInstance().postXActionWithData(data,GlobalSettings.currentView, DataRequest.APSHudType.kAPSHudTypeNone);

        if (actionRequested) {
            ActionManager am = new ActionManager();
            am.performAction(requestedAction);
        }

        if (shareRequested) {
            // The stored share is routed by its "provider" value. A share without one matches no
            // adapter, and the flag is still cleared below.
            Object provObj = requestedShare.get("provider");
            String prov = provObj != null ? provObj.toString() : null;
            for (int i = 0; i < adapters.size(); i++) {
                UserManagerAdapter adapter = adapters.get(i);
                if (adapter.shareText().equals(prov)) {
                    adapter.share(requestedShare);
                    break;
                }
            }
        }

        // Flags are cleared after any replay so a later login does not run the same request again.
        // The stored objects themselves stay until replaced.
        shareRequested = false;
        actionRequested = false;
    }

    public void loginFailedWithError() {
        // Only the pending-action flag is reset on failure.
        actionRequested = false;
        AlertDialog alertDialog = UtilitiesClass.generateAlertDialog(GlobalSettings.currentView.parentActivity);
        alertDialog.setMessage(GenericViewController.localizedString("Login failed"));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, GenericViewController.localizedString("Ok"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alertDialog.show();

        // The message and button views exist only once the dialog is shown, so the fonts are set
        // after show().
        TextView messageText = (TextView)alertDialog.findViewById(android.R.id.message);
        TextView buttonText1 = (TextView)alertDialog.findViewById(android.R.id.button1);
        messageText.setTypeface(ACoreServices.fontNamed("default"));
        buttonText1.setTypeface(ACoreServices.fontNamed("default"));
    }

    /**
     * Takes the value first and the key second; each change is saved and republished right away.
     */
    public void setUserInfo(String s, String k) {
        userData.put(k,s);
        ACoreServices.addToSharedPreferences("lastUserData",userData);
        ACoreServices.updateConfigs("udata", getUserData());
        DebugClass.Log("Set user data: " + s + " for key " + k);
    }

    public String getUserInfo(String k) {
        return (String)userData.get(k);
    }

    public void removeUserInfoKey(String k) {
        userData.remove(k);
        ACoreServices.addToSharedPreferences("lastUserData",userData);
        ACoreServices.updateConfigs("udata", getUserData());
        DebugClass.Log("Removed key " + k + " from user data");
    }

    /**
     * Returns true as soon as any adapter reports a login, independent of the "logged" entry in
     * userData.
     */
    public boolean isLogged() {
        boolean result = false;
        for (int i=0; i < adapters.size(); i++) {
            UserManagerAdapter adp = adapters.get(i);
            if (adp.isLogged) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Build a user data string in JSON format
     * @return a user data string in JSON format or null
     */
    public String getUserData() {

        // Every value goes into the JSON object unchanged. The result is null when userData is
        // null or when JSONObject rejects a value.
        String udata = null;
        if (userData != null) {
            try {
                JSONObject objUserData = new JSONObject();
                for (Map.Entry<String,Object> param : userData.entrySet()) {
                    objUserData.put(param.getKey(),param.getValue());
                }
                udata = objUserData.toString();
            } catch (JSONException ex) {
            }

        }

        return udata;
    }
}
