/*
 * Singleton that carries Facebook login and share flows across the SDK's login and permission
 * screens. Callers set pendingAction, and shareItem for a share, before opening a session or
 * asking for permissions. facebookStatusCallback then runs the pending action once the session is
 * open. LOGIN fetches the Graph user and copies its fields into the user manager's userData; SHARE
 * calls share on the registered adapter. registerAdapter must run before any callback fires,
 * because both paths call that adapter.
 */
package com.minevel.UserManager;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.DebugClass;
import com.minevel.Main.GlobalSettings;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.util.HashMap;

import org.json.JSONObject;

public class FacebookUtils {

	public enum PendingAction {
		NONE,
		LOGIN,
		SHARE
	}


	private FacebookUserManagerAdapter facebookUserManagerAdapter;
	/**
	 * Created lazily by getInstance; it holds pendingAction and shareItem from the request until
	 * the callback.
	 */
	private static FacebookUtils instance = null;

	public PendingAction pendingAction = PendingAction.NONE;
	
	private HashMap<String, Object> shareItem;

	public Session.StatusCallback facebookStatusCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			
			DebugClass.Log("FacebookStatusCallback pendingAction: " + pendingAction);
			DebugClass.Log("FacebookStatusCallback exception: " + exception);
			
			// Handles a cancel or authorization error while an action is pending. Both replace the
			// active session with a fresh one. After an authorization error the original action is
			// started once more through login, or through extend with the saved item, and that
			// restart sets pendingAction again. After a cancel the action is simply dropped.
			if (pendingAction != PendingAction.NONE &&
					(exception instanceof FacebookOperationCanceledException ||
							exception instanceof FacebookAuthorizationException)) {

				// Clear the pending action first so it is only performed once
				PendingAction oldPendingAction = pendingAction;
				pendingAction = PendingAction.NONE;
				
				if (exception instanceof FacebookAuthorizationException) {

					Session.getActiveSession().closeAndClearTokenInformation();
					Session session2 = new Session(ACoreServices.getContext(), session.getApplicationId());
					Session.setActiveSession(session2);
					
					if (oldPendingAction == PendingAction.LOGIN) {
						facebookUserManagerAdapter.login();
					}
					else if (oldPendingAction == PendingAction.SHARE && shareItem != null) {
						facebookUserManagerAdapter.extend(shareItem);
					}
				}
				
				else if (exception instanceof FacebookOperationCanceledException) {

						Session.getActiveSession().closeAndClearTokenInformation();
						Session session2 = new Session(ACoreServices.getContext(), Session.getActiveSession().getApplicationId());
						Session.setActiveSession(session2);

				}

			}

			// Otherwise, run the pending action once the session is open.

			else {
				// Every other callback, including other exceptions or a NONE action, does
				// something only when the session is open. A NONE action then runs nothing.
				if (state == SessionState.OPENED ||
						state == SessionState.OPENED_TOKEN_UPDATED) {
					handlePendingAction();
				} 

			}
			
		}
	};

	public static FacebookUtils getInstance() {

		if (instance == null)
			instance = new FacebookUtils();

		return instance;
	}

	public void registerAdapter(FacebookUserManagerAdapter facebookUserManagerAdapter) {
		this.facebookUserManagerAdapter = facebookUserManagerAdapter;
	}
	
	public void setShareItem(HashMap<String, Object> sharedItem) {
		this.shareItem = sharedItem;
	}
	
	public FacebookUserManagerAdapter getAdapter() {
		return facebookUserManagerAdapter;
	}

	/**
	 * pendingAction is read and cleared before acting, so a repeated OPENED_TOKEN_UPDATED callback
	 * cannot run the same login or share twice.
	 */
	private void handlePendingAction() {
		PendingAction previouslyPendingAction = pendingAction;
		// These actions may re-set pendingAction if they are still pending, but we assume they
		// will succeed.
		pendingAction = PendingAction.NONE;

		switch (previouslyPendingAction) {
		case LOGIN:
			Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {

				// callback after Graph API response with user object
				@Override
				public void onCompleted(GraphUser user,
						Response response) {
					if (user != null) {

						try {

							JSONObject result = user.getInnerJSONObject();

							DebugClass.Log("Data received from Facebook: " + result.toString());

							// optString returns "" for a missing key, so each field is copied only
							// when it is present and non-empty. A name needs both parts, so "Jane"
							// and "Doe" become "Jane Doe".
							if(!result.optString("email").equals(""))
								GlobalSettings.userManager.userData.put("e", result.getString("email"));

							if(!result.optString("link").equals(""))
							{
								GlobalSettings.userManager.userData.put("furl", result.getString("link"));
							}
							if(!result.optString("id").equals(""))
							{
								// The picture address is built from the user id with type=large,
								// and the same id becomes the adapter's uid.
								GlobalSettings.userManager.userData.put("pic","http://graph.facebook.com/" + result.getString("id") + "/picture?type=large");
								facebookUserManagerAdapter.setUid(result.getString("id"));
							}
							if(!result.optString("first_name").equals("") && !result.optString("last_name").equals(""))
								GlobalSettings.userManager.userData.put("name", result.getString("first_name") + " " + result.getString("last_name"));

							if(!result.optString("gender").equals(""))
							{
								GlobalSettings.userManager.userData.put("gender", result.getString("gender"));            
							}

							facebookUserManagerAdapter.loginFinished();

						} catch (Exception e) {

							facebookUserManagerAdapter.loginFailedWithError();

						}

					}
					else {

						facebookUserManagerAdapter.loginFailedWithError();

					}
				}
			}).executeAsync();

			break;

		case SHARE:

			facebookUserManagerAdapter.share(shareItem);
			// share keeps its own reference to the map, so clearing the field does not affect
			// share callbacks that are still waiting.
			shareItem = null; //Clean up after ourselves
			
		case NONE:
			break;

		default:
			break;
		}

	}

}
