/*
 * Connects the user manager to Twitter through the shared client held by the global user manager.
 * On login it authorizes the account and stores the access and secret tokens in shared
 * preferences, then fills userData and the uid from the profile and reports through loginFinished.
 * Sharing builds a status from the share map and posts it off the UI thread, adding a resolved
 * link and an image link and trimming the text to 140 characters. It then reports the shared item
 * from the UI thread. Logout drops the stored tokens and clears the client's token.
 */
package com.minevel.UserManager;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.DebugClass;
import com.minevel.DataManagement.DataRequest;
import com.minevel.DataManagement.XMLGetter;
import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.xActionManager;
import com.twitter.android.Twitter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;

import twitter4j.TwitterException;
import twitter4j.User;
import twitter4j.media.ImageUpload;
import twitter4j.media.ImageUploadFactory;
import twitter4j.media.MediaProvider;

public class TwitterUserManagerAdapter extends UserManagerAdapter {

    @Override
    public String loginText() { return "Login with Twitter"; }

    @Override
    public String logoutText() { return "Logout of Twitter"; }

    @Override
    public String userProfileText() { return "User Twitter profile"; }

    @Override
    public String descriptiveImage() { return "twitter.png"; }

    @Override
    public String shareText() {
        // The user manager matches a share's "provider" value against this string, and the share
        // dialog uses it as the button label.
        return "Twitter";
    }

    @Override
    public String uidName() {
        // This key names the uid when the user manager merges it into its user data;
        // loginAndExecuteAction also compares an action's loginProvider against it.
        return "tid";
    }

    @Override
    public void login() {
        //first try to get token and secret
        //first login
        if (!GlobalSettings.userManager.twitter.hasAccessToken()) {
            Activity a = GlobalSettings.currentView.parentActivity;
            GlobalSettings.userManager.twitter.authorize(a, new Twitter.TwDialogListener() {

                @Override
                public void onError(String e) {
                    DebugClass.Log("ERROR: AUTH ERROR. MSG: " + e);
                }

                @Override
                public void onComplete(Bundle values) {
                    //save token and secret
                    ACoreServices.addToSharedPreferences("TWAccessTokenKey", values.getString("access_token"));
                    ACoreServices.addToSharedPreferences("TWSecretTokenKey", values.getString("secret_token"));
                    // The profile fetch runs only after the tokens are saved.
                    getUserData();
                }
            });
        } else {
            loginFinished();
        }
    }

    public void getUserData() {
        //get user data from twitter
        User user = GlobalSettings.userManager.twitter.getInfo();
        if (user != null) {
            userData.put("name", user.getName());
            userData.put("pic", user.getProfileImageURL());
            userData.put("turl", "http://twitter.com/" + user.getScreenName());
            // The numeric id is stored as decimal text, e.g. 12345 becomes "12345".
            setUid(""+(long) user.getId());
        }

        // loginFinished runs even when no user comes back, so login still completes without a
        // name, picture or uid.
        loginFinished();
    }

    @Override
    public void share(HashMap<String, Object> shareItem) {
        String shareText;
        // A non-empty title is HTML-escaped and preferred; otherwise "text" is used unchanged.
        if (shareItem.get("title") != null && !"".equals(shareItem.get("title"))) {
            shareText = TextUtils.htmlEncode(shareItem.get("title").toString());
        } else {
            shareText = shareItem.get("text").toString();
        }

        // The task reads these arguments by index, so their order is fixed: text, url, image, item
        // id.
        new shareTask().execute(shareText, shareItem.get("url"), shareItem.get("itemimage"), shareItem.get("itemid"));
    }

    private class shareTask extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... params) {

            String twitterPost = null;
            try {
                twitterPost = (String)params[0];
                String appLinkAndImage = "";
                if ((String)params[1] != null) {
                    // The url itself is not posted; the text GetData returns for it is appended
                    // after a space.
                    appLinkAndImage += " " + new XMLGetter().GetData((String)params[1]);
                }
                //if there is image to share
                if ((String)params[2] != null) {
                    //is it server or mobile
                    if (((String)params[2]).startsWith("http://") || ((String)params[2]).startsWith("https://")) {
                        appLinkAndImage += " " + new XMLGetter().GetData((String)params[2]);
                    } else {
                        // A name without an http or https prefix is opened as an asset file and
                        // uploaded through the img.ly provider using the client's configuration.
                        // The upload result becomes the image link.
                        ImageUpload upload = new ImageUploadFactory(GlobalSettings.userManager.twitter.getConfiguration()).getInstance(MediaProvider.IMG_LY);
                        InputStream assetStream = null;
                        try {
                            assetStream = GlobalSettings.currentView.parentActivity.getAssets().open((String)params[2]);
                            appLinkAndImage += " " + upload.upload((String)params[2],assetStream);
                        } catch (TwitterException e) {
                            DebugClass.Log("TwitterImgShare EX: " + e.toString());
                        } catch (IOException e) {
                            DebugClass.Log("TwitterImgShare IOException EX: " + e.toString());
                        } finally {
                            if (assetStream != null) {
                                try {
                                    assetStream.close();
                                } catch (IOException e) {
                                    DebugClass.Log("TwitterImgShare IOException EX: " + e.toString());
                                }
                            }
                        }
                    }
                }

                //make post smaller if needed
                if (twitterPost.length() + appLinkAndImage.length() > 140 ) {
                    // The text is cut so the whole status fits in 140 characters. For example, a
                    // 130-character text with a 30-character suffix totals 160, so the text keeps
                    // 110 characters. If the suffix alone is longer than 140, the end index goes
                    // negative, substring throws, and the outer catch logs it without posting.
                    twitterPost = twitterPost.substring(0,(140 - appLinkAndImage.length()));
                }
                //add media for sharing
                twitterPost += appLinkAndImage;

                GlobalSettings.userManager.twitter.updateStatus(twitterPost);
                final HashMap<String,Object> data = new HashMap<String,Object>();
                // The shared item is reported under this action name only after updateStatus
                // returns without throwing.
                data.put("act", "shareditem");
                data.put("itemId",params[3]);

                GlobalSettings.currentView.parentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Posted from the UI thread: DataSource.GetData needs a Looper thread.
                        xActionManager.getInstance().postXActionWithData(data,GlobalSettings.currentView, DataRequest.APSHudType.kAPSHudTypeNone);
                        Toast.makeText(GlobalSettings.currentView.parentActivity, "Shared on Twitter", Toast.LENGTH_SHORT).show();
                    }
                });


            } catch (Exception e) {
                // Any failure in the task ends here and is only logged; the user sees no toast.
                DebugClass.Log("TW EX: " + e.getMessage());
            }

            return null;
        }
    }

    @Override
    public void logout() {
        // These are the same two keys that onComplete writes.
        ACoreServices.removeFromSharedPreferences(Arrays.asList(new String[]{"TWAccessTokenKey","TWSecretTokenKey"}));
        GlobalSettings.userManager.twitter.setAccessToken(null,null);
        logoutFinished();
    }

    @Override
    public boolean checkPermission() {
        // Always true, so a logged-in share carrying "ga" goes straight to share and never to
        // extend.
        return true;
    }

    @Override
    public void extend(HashMap<String, Object> params) {
        //initiate login
        login();
    }


}
