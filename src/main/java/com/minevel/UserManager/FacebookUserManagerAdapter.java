/*
 * Connects Facebook to the user-manager adapter interface through the Facebook session SDK: it
 * supplies labels, the uid key and an image, and runs login, sharing and logout against the
 * process-wide active Session. Login and publishing may send the user to a permission prompt, so
 * before that they record a pending action (and, for sharing, the item) in the FacebookUtils
 * singleton. Its status callback later resumes the flow through the adapter registered there.
 * extend is the sharing entry point; it makes sure publish_actions is granted before share runs.
 * Dialogs, toasts and prompts all use GlobalSettings.currentView.parentActivity.
 */
package com.minevel.UserManager;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.Toast;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.DebugClass;
import com.minevel.DataManagement.DataRequest;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.xActionManager;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.widget.WebDialog;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookUserManagerAdapter extends UserManagerAdapter {

	@Override
	public String loginText() {
		return "Login with Facebook";
	}

	@Override
	public String shareText() {
		return "Facebook";
	}

	@Override
	public String logoutText() {
		return "Logout of Facebook";
	}

	@Override
	public String userProfileText() {
		return "User Facebook profile";
	}

	@Override
	public String uidName() {
		return "fid";
	}

	@Override
	public String descriptiveImage() {

		return "facebook.png";
	}

	/**
	 * Has three outcomes. With no open session it opens one asking for the email read permission.
	 * With an open session that lacks email it asks for that permission alone. Otherwise it calls
	 * loginFinished at once. In the first two cases pendingAction becomes LOGIN so that
	 * facebookStatusCallback fetches the profile once the session opens. If starting the request
	 * throws, it is reset to NONE so no stale login runs later.
	 */
	@Override
	public void login() {

		// Do a manual login unless the following is true:
		// the user is logged in and has all requested permissions

		DebugClass.Log("Facebook Session.getActiveSession().isOpened(): " + Session.getActiveSession().isOpened());
		DebugClass.Log("Facebook Session.getActiveSession().getPermissions(): " + Session.getActiveSession().getPermissions());

		if (!Session.getActiveSession().isOpened())
		{

			try {
				FragmentActivity activity = GlobalSettings.currentView.parentActivity;

				// Set before the request starts, so the status callback sees LOGIN when the
				// session changes state.
				FacebookUtils.getInstance().pendingAction = FacebookUtils.PendingAction.LOGIN;

				Session.getActiveSession().openForRead(
						new Session.OpenRequest(activity)
						.setPermissions(Arrays.asList("email"))
						.setCallback(FacebookUtils.getInstance().facebookStatusCallback));
			}
			catch (Exception e) {
				FacebookUtils.getInstance().pendingAction = FacebookUtils.PendingAction.NONE;
			}

		}

		else //Permissions check
		{

			if (!Session.getActiveSession().getPermissions().contains("email"))
			{

				try {
					FragmentActivity activity = GlobalSettings.currentView.parentActivity;

					FacebookUtils.getInstance().pendingAction = FacebookUtils.PendingAction.LOGIN;

					Session.getActiveSession().requestNewReadPermissions(
							new Session.NewPermissionsRequest(activity, Arrays.asList("email")));
				}
				catch (Exception e) {
					FacebookUtils.getInstance().pendingAction = FacebookUtils.PendingAction.NONE;
				}

			}
			else //All is as it should be! Continue!
				loginFinished();
		}
	}

	/**
	 * Shares in one of two ways. With a "ga" key it builds a GraphObject and POSTs it
	 * asynchronously to "me/" plus that value, so "ga" = "feed" posts to me/feed. Without it, it
	 * opens the SDK feed WebDialog for the user to confirm. On success both paths post a
	 * "shareditem" xAction carrying the item's "itemid" and toast the localized "Shared on
	 * Facebook".
	 */
	@Override
	public void share(final HashMap<String, Object> shareItem) {

		if (shareItem.get("ga") != null) // The user has asked for a graph api share. Se we'll use that.
		{
			//do the OpenGraph publish
			GraphObject object = GraphObject.Factory.create();

			// Title and text are HTML-encoded. When there is no title, the url is used as the name
			// as-is, without encoding.
			if(shareItem.get("title") != null)
				object.setProperty("name", TextUtils.htmlEncode(shareItem.get("title").toString()));
			else
				object.setProperty("name", shareItem.get("url").toString());

			if(shareItem.get("text") != null)
				object.setProperty("description", TextUtils.htmlEncode(shareItem.get("text").toString()));
			else
				object.setProperty("description", "");

			// The url is stored under "link" unless "go" names another property, so "go" = "video"
			// puts the url under "video" and sets no link.
			if (shareItem.get("url") != null) {
				if (shareItem.get("go") != null) // Graph object property other than the default
					object.setProperty(shareItem.get("go").toString(), shareItem.get("url").toString());
				else
					object.setProperty("link", shareItem.get("url").toString());
			}

			if(shareItem.get("itemimage") != null)
				object.setProperty("picture", shareItem.get("itemimage").toString());

			if(shareItem.get("m") != null) // message
				object.setProperty("message", shareItem.get("m").toString());

			if(shareItem.get("p") != null) // custom properties
			{
				try {
					Gson gson = new Gson();
					// "p" must hold a JSON object string. Gson turns it into a map whose entries
					// are copied last, so a "name" entry replaces the title set above. If parsing
					// fails the exception is caught and the share goes ahead without custom
					// properties.
					HashMap<String, Object> customProperties = gson.fromJson(shareItem.get("p").toString(), HashMap.class);
					for (Map.Entry<String, Object> pair : customProperties.entrySet()) {
						object.setProperty(pair.getKey(), pair.getValue());
					}				
				}
				catch (Exception e) { }

			}

			//add the action buttons
			try {
				JSONObject jsonActions = new JSONObject();
				jsonActions.put("name",GenericViewController.getVarValueString(shareItem, shareItem, "at", "Get "+GlobalSettings.appName));
				jsonActions.put("link",GenericViewController.getVarValueString(shareItem, shareItem, "al", (GlobalSettings.appUrl.startsWith("http")?GlobalSettings.appUrl:"http://"+GlobalSettings.appUrl)));
				object.setProperty("actions", jsonActions.toString());
			} catch (JSONException e) {

			}

			Request request = Request.newPostRequest(Session.getActiveSession(), "me/"+shareItem.get("ga"), object, new com.facebook.Request.Callback()
			{
				@Override
				public void onCompleted(final Response response)
				{
					// Only a response without an error records the share. On failure the Graph
					// error message is toasted and no xAction is posted.
					if (response.getError() == null)
					{
						// Size -> XActions
						HashMap<String, Object> xAction = new HashMap<String, Object>();
						xAction.put("act", "shareditem");
						xAction.put("itemId", shareItem.get("itemid"));
						
						xActionManager.getInstance().postXActionWithData(xAction, GlobalSettings.currentView, DataRequest.APSHudType.kAPSHudTypeNone);

						GlobalSettings.currentView.parentActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {

								Toast.makeText(GlobalSettings.currentView.parentActivity,GenericViewController.localizedString("Shared on Facebook"), Toast.LENGTH_SHORT).show();

							}
						});


					}
					else {

						GlobalSettings.currentView.parentActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {

								Toast.makeText(GlobalSettings.currentView.parentActivity,response.getError().getErrorMessage(), Toast.LENGTH_SHORT).show();

							}
						});

					}
				}
			});
			// Returns at once; the outcome is reported only through the callback above.
			request.executeAsync();

		}

		else
		{
			//facebook feed share
			WebDialog.FeedDialogBuilder builder = new WebDialog.FeedDialogBuilder(GlobalSettings.currentView.parentActivity, Session.getActiveSession());


			// Feed dialog path. The title, url, text and image mapping matches the Graph path,
			// except that no name is set when both title and url are missing. The "go", "m", "p"
			// and action keys are not used here.
			if(shareItem.get("title") != null)
			{
				builder.setName(TextUtils.htmlEncode(shareItem.get("title").toString()));
			}
			else if (shareItem.get("url") != null)
				builder.setName(shareItem.get("url").toString());

			if(shareItem.get("text") != null)
				builder.setDescription(TextUtils.htmlEncode(shareItem.get("text").toString()));
			else
				builder.setDescription("");

			if (shareItem.get("url") != null)
				builder.setLink(shareItem.get("url").toString());

			if(shareItem.get("itemimage") != null)
				builder.setPicture(shareItem.get("itemimage").toString());

			builder.setOnCompleteListener(new WebDialog.OnCompleteListener()
			{
				@Override
				public void onComplete(Bundle values, final FacebookException error)
				{
					// A cancelled dialog comes in as FacebookOperationCanceledException and shows
					// nothing. A success needs no error and a post_id in values, so closing the
					// dialog without posting records nothing.
					if (error != null && !(error instanceof FacebookOperationCanceledException)) // The post failed for a reason other than cancelling
					{
						GlobalSettings.currentView.parentActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {

								Toast.makeText(GlobalSettings.currentView.parentActivity,error.getMessage(), Toast.LENGTH_SHORT).show();

							}
						});


					}

					else if (values != null && values.containsKey("post_id") && error == null)
					{
						// Size -> XActions
						HashMap<String, Object> xAction = new HashMap<String, Object>();
						xAction.put("act", "shareditem");
						xAction.put("itemId", shareItem.get("itemid"));
						
						xActionManager.getInstance().postXActionWithData(xAction, GlobalSettings.currentView, DataRequest.APSHudType.kAPSHudTypeNone);
					
						GlobalSettings.currentView.parentActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {

								Toast.makeText(GlobalSettings.currentView.parentActivity,GenericViewController.localizedString("Shared on Facebook"), Toast.LENGTH_SHORT).show();

							}
						});


					}

				}    

			});

			WebDialog feedDialog = builder.build();
			feedDialog.show();

		}

	}

	/**
	 * The fresh session is built from the closed one's application id, which is why the active
	 * session is read again after closing. It replaces the active session, so the next login
	 * starts from an unopened session.
	 */
	@Override
	public void logout() {
		Session.getActiveSession().closeAndClearTokenInformation();
		Session session = new Session(ACoreServices.getContext(), Session.getActiveSession().getApplicationId());
		Session.setActiveSession(session);
		logoutFinished();

	}

	/**
	 * False when there is no active session; otherwise true only if publish_actions is among the
	 * granted permissions.
	 */
	@Override
	public boolean checkPermission() {

		boolean hasPermissions = false;
		Session session = Session.getActiveSession();
		if (session != null)
			hasPermissions = session.getPermissions().contains("publish_actions");

		return hasPermissions;

	}

	/**
	 * If the session is open and publish_actions is granted, it shares at once. If the session is
	 * open without the permission, it stores the item, marks SHARE as pending and asks for the
	 * permission. If the session is closed, it does the same bookkeeping but opens the session for
	 * publishing, with facebookStatusCallback attached. The callback shares the stored item once
	 * the session reaches OPENED or OPENED_TOKEN_UPDATED.
	 */
	@Override
	public void extend(final HashMap<String, Object> shareItem) {

		if (Session.getActiveSession().isOpened())
		{
			if (checkPermission())
				share(shareItem);

			else
			{
				FacebookUtils.getInstance().setShareItem(shareItem);

				FacebookUtils.getInstance().pendingAction = FacebookUtils.PendingAction.SHARE;

				Session.getActiveSession().requestNewPublishPermissions(
						new Session.NewPermissionsRequest(GlobalSettings.currentView.parentActivity, Arrays.asList("publish_actions")));

			}

		}

		else
		{
			FacebookUtils.getInstance().setShareItem(shareItem);
			FacebookUtils.getInstance().pendingAction = FacebookUtils.PendingAction.SHARE;

			Session.getActiveSession().openForPublish(
					new Session.OpenRequest(GlobalSettings.currentView.parentActivity)
					.setPermissions(Arrays.asList("publish_actions"))
					.setCallback(FacebookUtils.getInstance().facebookStatusCallback));

		}

	}

}
