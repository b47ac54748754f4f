/*
 * Base for provider adapters: each subclass supplies labels, its uid key and the login, share and
 * logout steps, and reports outcomes through the three finishing methods here. Those methods keep
 * the logged flag and the uid in step with the user manager, and broadcast "userLogged" locally on
 * both login and logout.
 */
package com.minevel.UserManager;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.Main.GlobalSettings;

import java.util.HashMap;

public abstract class UserManagerAdapter {

    //Class attributes
    public boolean isLogged = false;
    /**
     * Package-visible so subclasses can fill it with profile fields before loginFinished hands it
     * to the user manager.
     */
    HashMap<String, Object> userData;
    /**
     * An empty string means no uid; the user manager then leaves this provider's uid out of its
     * data.
     */
    private String uid;

    public UserManagerAdapter() {
        uid = "";
        userData = new HashMap<String,Object>();
    }

    public abstract String loginText();
    public abstract String logoutText();
    public abstract String userProfileText();
    public abstract String shareText();
    public abstract String descriptiveImage();
    public abstract String uidName();
    public abstract void login();
    public abstract void share(HashMap<String,Object> params);
    public abstract void logout();
    public abstract boolean checkPermission();
    public abstract void extend(HashMap<String,Object> params);

    public void setUid(String dat) {
        uid = dat;
    }

    public String getUid() {
        return uid;
    }

    public void loginFinished() {
        // Set before notifying the manager, so its isLogged() already reports true while a stored
        // action or share replays.
        isLogged = true;
        GlobalSettings.userManager.loginDoneWithUserData(userData);
        try {
            LocalBroadcastManager.getInstance(ACoreServices.getContext()).sendBroadcast(new Intent("userLogged"));
        } catch (Exception e) {
        }
    }

    public void loginFailedWithError() {
        isLogged = false;
        // Failure and logout clear the uid to "", so the next login skips saving it unless the
        // uid is set again.
        uid = "";
        GlobalSettings.userManager.loginFailedWithError();
    }

    public void logoutFinished() {
        isLogged = false;
        uid = "";
        try {
            // Logout sends the same action as login, so receivers can tell the two apart only by
            // reading adapter state.
            LocalBroadcastManager.getInstance(ACoreServices.getContext()).sendBroadcast(new Intent("userLogged"));
        } catch (Exception e) {
        }
    }
}
