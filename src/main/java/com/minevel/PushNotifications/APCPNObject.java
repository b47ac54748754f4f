package com.minevel.PushNotifications;

import java.util.HashMap;

/**
 * Object class required as an abstraction and encapsulation of
 * the Push Notifications data structure.
 *  
 */
public class APCPNObject {

	/*--------------------------------------------
	  Data members
	  --------------------------------------------*/
	/**
	 * The message object.
	 */
	private String payload = null;

	/**
	 * The smartaction object.
	 */
	private HashMap<String, Object> smartAction = null;

	/**
	 * Push notification id used for analytics.
	 */
	private String apnid = null;

	/**
	 * Id of the notification to dismiss.
	 */
	private int dismissId;

	/**
	 * Will contain the state of the application.
	 */
	private int state;
	
	/*--------------------------------------------
	  Constructors
	  --------------------------------------------*/
	/**
	 * Constructor for the class.
	 * 
	 * @param payload 
	 * @param smartAction 
	 * @param apnid 
	 * @param dismissId 
	 * @param state 
	 */
	public APCPNObject(String payload, HashMap<String, Object> smartAction, String apnid, int dismissId, int state) {
		// The map is stored as given, not copied, and is null when the message carried no usable
		// action.
		this.payload = payload;
		this.smartAction = smartAction;
		this.apnid = apnid;
		this.dismissId = dismissId;
		this.state = state;
	}

	/*--------------------------------------------
	  Methods
	  --------------------------------------------*/
	public String getPayload() {
		return this.payload;
	}
	
	public HashMap<String, Object> getSmartAction() {
		return this.smartAction;
	}
	
	public String getApnid() {
		return this.apnid;
	}

	/**
	 * For messages from GCMIntentService this is the id the notification was posted under, so it
	 * can be passed straight to dismissNotification.
	 */
	public int getDimissId() {
		return this.dismissId;
	}
	
	/**
	 * Holds AppState.getState() at delivery; foreground delivery from GCMIntentService passes 0.
	 */
	public int getState() {
		return this.state;
	}

}
