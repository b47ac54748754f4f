/*
 * Shows a WebView page inside a view controller, either configured HTML content or a start page
 * with a button that launches a QR scanner. Links tapped in the page are intercepted:
 * "minevel-act" links become Action objects run through ActionManager, while tel and mailto links
 * go to the phone and email helpers. startListening registers the controller in
 * GlobalSettings.codeScanActivity and opens CaptureActivity for a result. processResult clears
 * that registration, parses the scanned text into a ParsedResult and, when confirmation is off,
 * dispatches it by type through checkQRType and then pops the view. The canceled and
 * noConfirmation flags carry scan state and configuration between these calls.
 */
package com.minevel.GenericViews;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.MailTo;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.minevel.Codescanner.AddressBookParsedResult;
import com.minevel.Codescanner.EmailAddressParsedResult;
import com.minevel.Codescanner.ParsedResult;
import com.minevel.Codescanner.ParsedResultType;
import com.minevel.Codescanner.ResultParser;
import com.minevel.Codescanner.SMSParsedResult;
import com.minevel.Codescanner.TelParsedResult;
import com.minevel.Codescanner.TextParsedResult;
import com.minevel.Codescanner.URIParsedResult;
import com.minevel.CoreServices.DebugClass;
import com.minevel.DataManagement.XMLGetter;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.Action;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.ImageUtilities;
import com.minevel.Utilities.UtilitiesClass;
import com.google.zxing.client.android.CaptureActivity;

import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class CodescanViewController extends GenericViewController
{
	/**
	 * The WebView built in initializeChild; configureChild calls methods on it, so initializeChild
	 * must have run first.
	 */
	private WebView 		webView;
	
	/**
	 * Set true when the scanner returns RESULT_CANCELED and false on RESULT_OK or in setState;
	 * read through getState.
	 */
	private boolean 		canceled = false;
	/**
	 * When true, a successful scan is acted on at once and the view is popped; when false,
	 * processResult parses the scan but does nothing further with it. configureChild overwrites it
	 * from the "aa" config entry.
	 */
	private boolean 		noConfirmation = true;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View initializeChild()
	{
		webView = new WebView(parentActivity);

		// JavaScript is enabled so page scripts run; their alert() calls reach onJsAlert below.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
		webView.getSettings().setDomStorageEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(true);
        
	    final WebChromeClient wc = new WebChromeClient()
    	{
		  // Passes the alert message to alert_ as its only argument, then confirms the JsResult
		  // and returns true so WebView treats the alert as handled and the page script carries
		  // on.
		  public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			  ArrayList<String> alert = new ArrayList<String>();
			  alert.add(message);
			  alert_(alert);
			  result.confirm();
	          return true;
		  }
    	};
    	
		webView.setWebChromeClient(wc);

		final WebViewClient webViewClient = new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) 
            {
            	boolean shouldIntercept = false;
            	
            	String urlString = url.replace("{", "%7B").replace("}", "%7D");
            	
                // Three link kinds are intercepted; every other URL is loaded into this same
                // WebView.
                if (urlString.startsWith("minevel-act"))
                {
                	shouldIntercept = true;
                	
			
        			// Collects the action description: "a" holds the action name, plus either "pr"
        			// or one entry per query parameter, which ActionManager.actionFromDictionary
        			// turns into an Action.
        			HashMap<String,Object> query = new HashMap<String,Object>();
				
			    	Uri myUri = Uri.parse(urlString);
			    	
			    	if (myUri.getHost() != null)
			    		query.put("a", myUri.getHost().replace(".", "_"));
				
			    	// Only when a query is present is the name forced to end in "_": host "call"
			    	// with "?x=1" gives "call_", while "startListening" with no query keeps its
			    	// name unchanged.
			    	if (myUri.getQuery() != null)
			    	{
			    		String action = getVarValueString(query, query, "a", null);
			    		
			    		if (action != null)
			    		{
			    			if (!action.endsWith("_"))
			    				action = action + "_";
			    			query.put("a", action);
			    		}
			    	
					    List<NameValuePair> paramsList = URLEncodedUtils.parse(URI.create(urlString), "UTF-8");
					    
					    // A query made of a single bare token, such as "?5551234", has a null
					    // value, so the token is stored under "pr"; otherwise every pair is
					    // copied, and a repeated name keeps its last value because HashMap.put
					    // overwrites.
					    if (paramsList.size() == 1 && paramsList.get(0).getValue() == null)
					    {
					    	//just a param name
					    	query.put("pr", paramsList.get(0).getName());
					    }
					    else
					    {
					    	for (int i = 0; i < paramsList.size(); i++)
					    	{
					    		NameValuePair param = paramsList.get(i);
					    		query.put(param.getName(), param.getValue());
					    	}
					    }
			    	}
				
			    	Action act = ActionManager.actionFromDictionary(query);
			    	// The action is aimed at this controller.
			    	act.target = CodescanViewController.this;

			    	// A fragment such as "#main" is copied to targetAvi.
			    	if (myUri.getFragment() != null)
			    		act.targetAvi = myUri.getFragment();
			    	
			    	ActionManager.getInstance().performAction(act);
                }
                else if (urlString.startsWith("tel:"))
                {
                	shouldIntercept = true;
                	// substring(4) strips the "tel:" prefix, so "tel:5551234" passes "5551234" to
                	// call_.
                	call_(new ArrayList<String>(Arrays.asList(urlString.substring(4))));
                }
                else if (urlString.startsWith("mailto:"))
                {
                	shouldIntercept = true;
                	// MailTo splits the link into recipient, subject and body, any of which may be
                	// null, and they are passed to e_t_b_ in that order.
                	MailTo mt = MailTo.parse(urlString);
                	e_t_b_(new ArrayList<String>(Arrays.asList(mt.getTo(), mt.getSubject(), mt.getBody())));
                }
                else
                {
    		      	// The URL is loaded here explicitly and false is returned below.
    		      	view.loadUrl(urlString);
                }
                
		    	// Returning true tells WebView the URL was consumed by this handler.
		    	return shouldIntercept;
            }
            
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
            	// Every load error shows a short toast carrying WebView's error description.
            	Toast.makeText(parentActivity, "Oh no! " + description, Toast.LENGTH_SHORT).show();
            }
        };
        
		webView.setWebViewClient(webViewClient);
		
		return webView;
	}
	
	@Override
	public void configureChild()
	{		
		// "aa" defaults to "yes", so immediate handling is the default; any other value turns it
		// off.
		noConfirmation = getVarValueString(configs, configs, "aa", "yes").equals("yes");
		
		// The custom page is used only when "cv" is "yes" and a "content" entry exists; the
		// content is placed between the header and footer divs.
		if (getVarValueString(configs, configs, "cv", "no").equals("yes") && configs.get("content") != null)
		{
			String html = "<html><head><meta name = \"viewport\" content = \"initial-scale = 1.0, user-scalable = no, width = 320\"/></head><body><div id='appc-header'></div><div id='appc-content'>";
		
			html += getString(configs, "content");
		
			html += "</div><div id='appc-footer'></div></body></html>";	
		
			// The android_asset base URL lets relative references in the HTML resolve against the
			// app's bundled assets.
			webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
		}
		else
		{
			String html = "<html><head><title>QR Code Scanner</title><meta name = \"viewport\" content = \"initial-scale = 1.0, user-scalable = no, width = 320\"/><style type=\"text/css\">";
			html += "body {font-size: 14;}";
			html += "#fireupbutton{moz-border-radius: 10px; -webkit-border-radius: 10px;border: 2px solid #CCCCCC;padding: 5px;margin-top: 50; display: inline-block;text-align: center;margin-left: auto; margin-right: auto;}";
			html += "A:link {color: black; text-decoration:none}";
			html += "A:visited {color: black; text-decoration:none}";
			html += "</style></head><body bgcolor='white'><div id='appc-header'></div><div align='center' id='appc-content'>";
			html += "<div id='appc-image'><img width=310 src='";
			// Picks the @2x image file when ImageUtilities.hasRetina reports a high-density
			// screen.
			html += (ImageUtilities.hasRetina() ? "pictureframe.png@2x' /></div>" : "pictureframe.png' /></div>");
			// Tapping this link goes through shouldOverrideUrlLoading: host "startListening" with
			// no query gives action "startListening", aimed at this controller.
			html += "<div style='vertical-align: bottom;display:table-cell;'><span id='fireupbutton'><a href='minevel-act://startListening'>Fire up QR scanner</a></span></div>";
			html += "</div><div id='appc-footer'></div></body></html>";	
		
			webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
		}
		
		// When "as" is "yes", the scanner starts as soon as the page is set up; startListening
		// does not read its argument, so null is passed.
		if (getVarValueString(configs, configs, "as", "no").equals("yes"))
		{
			startListening(null);
		}
	}
	
	public CodescanViewController(Context parentContext)
	{
		super(parentContext);
	}

	public CodescanViewController(MainActivity parentActivity, Intent configuration)
	{
		super(parentActivity, configuration);
	}	
	
	/**
	 * Registers this controller in GlobalSettings.codeScanActivity before checking for a camera,
	 * so the registration happens even when the scanner cannot start. The scan intent is limited
	 * to QR mode and uses request code 0.
	 */
	public void startListening(ArrayList<String> args)
	{
		GlobalSettings.codeScanActivity = this;
		// Without a camera feature a localized alert is shown instead.
		if (parentActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
		{
			Intent intent = new Intent(parentActivity, CaptureActivity.class);
			intent.setAction("com.google.zxing.client.android.SCAN");
			intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
			parentActivity.startActivityForResult(intent, 0);
		}
		else
			alert_(new ArrayList<String>(Arrays.asList(localizedString("Device does not support this functionality"))));
	}
	
	/**
	 * Clears the global registration first. On RESULT_OK the "SCAN_RESULT" string is parsed with
	 * ResultParser; result codes other than OK and CANCELED leave canceled unchanged and do
	 * nothing.
	 */
	public void processResult(int resultCode, Intent data)
	{
		GlobalSettings.codeScanActivity = null;
		ParsedResultType type;
		if (resultCode == android.app.Activity.RESULT_OK) 
		{
			canceled = false;
			
			String contents = data.getStringExtra("SCAN_RESULT");
			
			ParsedResult scannerResult = parseResult(contents);
			type = scannerResult.getType();
			
			if (noConfirmation)
			{				
				checkQRType(scannerResult, type);
				// The view is popped only after the scanned content has been dispatched.
				popBack();
			}
		} 
		else if (resultCode == android.app.Activity.RESULT_CANCELED) 
		{
			canceled = true;
			// A cancel pops the view whatever noConfirmation holds.
			popBack();
		}

		
	}
	
	public void setState()
	{
		canceled = false;
	}
	
	/**
	 * True only after the most recent scan was canceled and before setState resets it.
	 */
	public boolean getState()
	{
		return canceled;
	}

	public void popBack()
	{
		// Pops only when "ap" is "yes", its default, and either there is no tab bar or the current
		// activity's view stack holds more than one view; with a tab bar and a stack of size 1
		// nothing is popped. The inherited uri is cleared only when a pop happens.
		if ((GlobalSettings.tabBarView == null || GlobalSettings.tabBarView != null && GlobalSettings.currentView.parentActivity.viewStack.size() > 1) && getVarValueString(configs, configs, "ap", "yes").equals("yes"))
		{
			Action newAction = new Action();
			newAction.action = "pop";
			
			new ActionManager().performAction(newAction, GlobalSettings.currentView);
			
			uri = null;
		}
	}
	
	/**
	 * Picks an action by result type; each branch casts to the matching result class, and every
	 * type not listed is handled as a TextParsedResult.
	 */
	public void checkQRType(ParsedResult result, ParsedResultType type)
	{
		
		if (type.equals(ParsedResultType.ADDRESSBOOK))
    	{
    		AddressBookParsedResult addressResult = (AddressBookParsedResult) result;
    		
    		String[] addresses = addressResult.getAddresses();
		    String s = null;
    		
    		// Only the first address is stored in the contact.
    		if (addresses != null && addresses.length >= 1)
    		{
    			s = addresses[0];
    		}
    		
    		addContact(addressResult.getNames(), addressResult.getPhoneNumbers(), addressResult.getEmails(), addressResult.getNote(), s, addressResult.getOrg(), addressResult.getTitle(), addressResult.getURL(), addressResult.getBirthday());
    	}
    	else if (type.equals(ParsedResultType.URI))
    	{
    		URIParsedResult uri = (URIParsedResult) result;
    		
    		Action newAction = new Action();
			newAction.action = "url_";
			// The raw URI string becomes the "url_" action's parameter.
			newAction.params = uri.getURI();
			
			new ActionManager().performAction(newAction, GlobalSettings.currentView);
    	}
    	else if (type.equals(ParsedResultType.SMS))
    	{
    		SMSParsedResult sms = (SMSParsedResult) result;
    		
    		String numbers = "";
    		String[] sms_numbers = sms.getNumbers();
    		
    		// The numbers are joined with ";" and the trailing separator is cut, so {"111","222"}
    		// gives "111;222".
    		for (int i = 0; i < sms_numbers.length; i++)
    			numbers += sms_numbers[i] + ";";
    		
    		numbers = numbers.substring(0, numbers.length()-1);
    		String body = sms.getBody();
    		
    		Action newAction = new Action();
    		
    		// With a body the parameter is "numbers::body", for example "111;222::hello".
    		if (body != null)
    		{
    			newAction.action = "sms_b_";
    			newAction.params = numbers + "::" + body;
    		}
    		else
    		{
    			newAction.action = "sms_";
    			newAction.params = numbers + "";
    		}

			
			new ActionManager().performAction(newAction, GlobalSettings.currentView);
    	}
    	else if (type.equals(ParsedResultType.EMAIL_ADDRESS))
    	{
    		EmailAddressParsedResult email = (EmailAddressParsedResult) result;
    		
    		String addr = email.getEmailAddress();
    		String subject = email.getSubject();
    		String body = email.getBody();

    		Action newAction = new Action();
    		
    		// Both subject and body give e_t_b_ with "addr::subject::body"; a subject alone gives
    		// e_t_ with "addr::subject"; otherwise e_ with the address only, even when a body
    		// exists.
    		if (body != null && subject != null)
    		{
    			newAction.action = "e_t_b_";
    			newAction.params = addr + "::" + subject + "::" + body;
    		}
    		else if (subject != null)
    		{
    			newAction.action = "e_t_";
    			newAction.params = addr + "::" + subject;
    		}
    		else
    		{
    			newAction.action = "e_";
    			newAction.params = addr;
    		}

			new ActionManager().performAction(newAction, GlobalSettings.currentView);
    	}
    	else if (type.equals(ParsedResultType.TEL))
    	{
    		TelParsedResult tel = (TelParsedResult) result;
    		
    		Action newAction = new Action();
    		newAction.action = "call_";
			newAction.params = tel.getNumber();
			
			new ActionManager().performAction(newAction, GlobalSettings.currentView);
    	}
    	else
    	{
    		// Every remaining type is treated as plain text.
    		TextParsedResult text = (TextParsedResult) result;
    		
    		String posact = text.getText();
    		
    		// Builds an Action the same way as the link handler, but without brace encoding or
    		// fragment handling, and decodes the encoded query directly.
    		if (posact.startsWith("minevel-act"))
    		{
    			//build an Action from the posact
        			HashMap<String,Object> query = new HashMap<String,Object>();
				
			    	Uri myUri = Uri.parse(posact);
			    	
			    	if (myUri.getHost() != null)
			    		query.put("a", myUri.getHost().replace(".", "_"));
				
			    	if (myUri.getQuery() != null)
			    	{
			    		String action = getVarValueString(query, query, "a", null);
			    		
			    		if (action != null)
			    		{
			    			if (!action.endsWith("_"))
			    				action = action + "_";
			    			query.put("a", action);
			    		}
			    	
					    List<NameValuePair> paramsList = URLEncodedUtils.parse(myUri.getEncodedQuery(), Charset.forName("UTF-8"));
					    
					    if (paramsList.size() == 1 && paramsList.get(0).getValue() == null)
					    {
					    	//just a param name
					    	query.put("pr", paramsList.get(0).getName());
					    }
					    else
					    {
					    	for (int i = 0; i < paramsList.size(); i++)
					    	{
					    		NameValuePair param = paramsList.get(i);
					    		query.put(param.getName(), param.getValue());
					    	}
					    }
			    	}
				
			    	Action act = ActionManager.actionFromDictionary(query);
			    	// Aimed at the global current view rather than at this controller.
			    	act.target = GlobalSettings.currentView;

			    	
			    	ActionManager.getInstance().performAction(act);
    		}
    		else
    		{
    		
    			//it's just a string
    			//we must parse the code string's XML according to the 'as' tag standards
    			//first we must construct the standardized XML node package
    		
    			String toParse = "<as>" + posact + "</as>";
    		
    			// The text is wrapped in an "as" element and parsed with "as" as the wrapper tag.
    			HashMap<String,Object> postData;
    		
    			ArrayList<String> wrappers = new ArrayList<String>();
    			wrappers.add("as");
    		
    			postData = new XMLGetter().XMLParser("codescanner", toParse, wrappers).responseHashMap;
    	
    			// When parsing yields an "as" entry, its first item becomes an Action run against
    			// this controller; otherwise the raw text is shown in an alert.
    			if (postData != null && postData.size() > 0 && postData.get("as") != null)
    			{
    				HashMap<String,Object> itemToLaunch = (HashMap<String,Object>) UtilitiesClass.getWrapper(postData, "as").get(0);
    		
    				Action action = ActionManager.actionFromDictionary(itemToLaunch);
				    ActionManager.getInstance().performAction(action, this);
    			}
    			else
    			{
    				alert_(new ArrayList<String>(Arrays.asList(posact)));
    			}
    		}
    	}
	}
	
	/**
	 * Delegates to ResultParser, whose result type drives checkQRType.
	 */
	private static ParsedResult parseResult(String rawResult) 
	{
		return ResultParser.parseResult(rawResult);
	}
	
	/**
	 * Builds one batch: a raw contact insert followed by data rows that back-reference it, applied
	 * together. Only the first name is used; phones and emails are capped at MAX_PHONE and
	 * MAX_EMAIL, and the note, address, organization, website and birthday rows are added even
	 * when their values are null.
	 */
	final void addContact(String[] names, String[] phoneNumbers, String[] emails, String note, String address, String org, String title, String website, String birthday)
	{
		  ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		  // The list is empty here, so the index is 0, which matches the literal 0 back reference
		  // used by the later rows.
		  int rawContactInsertIndex = ops.size();

		  // Null account type and name create a contact that belongs to no sync account.
		  ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
		              .withValue(RawContacts.ACCOUNT_TYPE, null)
		              .withValue(RawContacts.ACCOUNT_NAME, null).build());
		  
		  ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
		              .withValueBackReference(StructuredName.RAW_CONTACT_ID, rawContactInsertIndex)
		              .withValue(Data.MIMETYPE,
		                    StructuredName.CONTENT_ITEM_TYPE)
		              .withValue(StructuredName.DISPLAY_NAME, (names != null ? names[0] : null)).build());
		              // Number and type
		              int phoneCount = Math.min((phoneNumbers != null ? phoneNumbers.length : 0), MAX_PHONE);
		              // With five phone numbers only three rows are added, because of MAX_PHONE.
		              for (int x = 0; x < phoneCount; x++) {
		                  ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
		                              .withValueBackReference(Phone.RAW_CONTACT_ID, 0)
		                              .withValue(Data.MIMETYPE,
		                                      Phone.CONTENT_ITEM_TYPE)
		                              .withValue(Phone.NUMBER, phoneNumbers[x])
		                              .withValue(Phone.TYPE, Phone.TYPE_MAIN).build());
		              }

		              // emails
		              int emailCount = Math.min((emails != null ? emails.length : 0), MAX_EMAIL);
		              for (int x = 0; x < emailCount; x++) 
		              {
		                  ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
		                              .withValueBackReference(Email.RAW_CONTACT_ID, 0)
		                              .withValue(Data.MIMETYPE,
		                                      Email.CONTENT_ITEM_TYPE)
		                              .withValue(Email.DATA, emails[x])
		                              .withValue(Email.TYPE, Email.TYPE_OTHER).build());
		              }

		              // notes
		              ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
		                          .withValueBackReference(Note.RAW_CONTACT_ID, 0)
		                          .withValue(Data.MIMETYPE,
		                                  Note.CONTENT_ITEM_TYPE)
		                          .withValue(Note.NOTE, note).build());

		              // adr
		              ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
		                          .withValueBackReference(StructuredPostal.RAW_CONTACT_ID, 0)
		                          .withValue(Data.MIMETYPE,
		                                  StructuredPostal.CONTENT_ITEM_TYPE)
		                          .withValue(StructuredPostal.FORMATTED_ADDRESS,
		                                  address).build());

		              // organization
		              ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
		                          .withValueBackReference(Organization.RAW_CONTACT_ID, 0)
		                          .withValue(Data.MIMETYPE,
		                                  Organization.CONTENT_ITEM_TYPE)
		                          .withValue(Organization.COMPANY, org)
		                          .withValue(Organization.TITLE, title).build());

		              // website
		              ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
		                          .withValueBackReference(Website.RAW_CONTACT_ID, 0)
		                          .withValue(Data.MIMETYPE,
		                                  Website.CONTENT_ITEM_TYPE)
		                          .withValue(Website.URL, website).build());

		              // bday
		              ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
		                          .withValueBackReference(Event.RAW_CONTACT_ID, 0)
		                          .withValue(Data.MIMETYPE,
		                                  Event.CONTENT_ITEM_TYPE)
		                          .withValue(Event.START_DATE, birthday)
		                          .withValue(Event.TYPE, Event.TYPE_BIRTHDAY).build());


		  try 
		  {        
			  // Store contacts
			  ContentProviderResult[] res;
			  
			  // res[0] is the result of the raw contact insert, the first operation, and its URI
			  // is logged.
			  res = parentActivity.getContentResolver().applyBatch(android.provider.ContactsContract.AUTHORITY, ops);
			
			  if (res != null && res[0] != null) {
				  DebugClass.Log("URI added contact:"+res[0].uri);
				  Toast.makeText(parentActivity, "Contact added", Toast.LENGTH_SHORT).show();
			  } else {
				  Toast.makeText(parentActivity, "Contact not added", Toast.LENGTH_SHORT).show(); 
			  }

		  } catch (Exception e) 
		  {
			  // Display warning
			  Toast.makeText(parentActivity, "Contact not added", Toast.LENGTH_SHORT).show();
			  // On any exception the user sees "Contact not added" and only the message is logged.
			  DebugClass.Log(e.getMessage());
		  }
	  }
	  
	  /**
	   * Upper limits on phone and email rows per added contact.
	   */
	  private static final int MAX_PHONE = 3;
	  private static final int MAX_EMAIL = 3;
}
