package com.minevel.PushNotifications;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.CoreGlobalSettings;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

/**
 * Common class to send either the GCM ID, or the Analytics.
 * 
 */
public class sendGCMID extends Thread {

	/*--------------------------------------------
	Data members
	--------------------------------------------*/
	/**
	 * What type of data we send....
	 */
	private String type = null;	
	/**
	 * Registration ID received from Google.
	 */
	private String regID = null;
	/**
	 * State when the PN has been received.
	 */
	private String state = null;
	/**
	 * APNID used for analytics.
	 */
	private String apnid = null;

	/*--------------------------------------------
	Constructors
	--------------------------------------------*/
	/**
	 * Constructor for the class.
	 * 
	 * @param type : Type of data.
	 * @param regID : Registration ID.
	 */
	protected sendGCMID(String type, String regID) {
		this.type = type;
		this.regID = regID;
	}

	/**
	 * Constructor for the class.
	 * 
	 * @param type : Type of data.
	 * @param state : State of the application when PN received. Used for analytics.
	 * @param apnid : Provided by the server. Used for analytics.
	 */
	protected sendGCMID(String type, String state, String apnid) {
		this.type = type;
		this.state = state;
		this.apnid = apnid;
	}

	/*--------------------------------------------
	Methods
	--------------------------------------------*/
	/**
	 * Posts the data to the server and, once a registration ID got a
	 * response, marks push notifications as activated.
	 */
	@SuppressWarnings("resource")
	public void run() {
		//Used to write data to a server
		HashMap<String,Object> map = new HashMap<String,Object>();
		// Every request is an "xaction" with act set to the type. Optional fields are added only
		// when non-null, so registration posts carry pushid and analytics posts carry state and
		// apnid.
		map.put("type", "xaction");
		map.put("act", this.type);
		if (this.regID != null) {
			map.put("pushid", this.regID);
		}
		if (this.state != null) {
			map.put("state", this.state);
		}
		if (this.apnid != null) {
			map.put("apnid", this.apnid);
		}
		ArrayList<Object> urlParameters = ACoreServices.postBuilder(map);
		String targetURL = com.minevel.Main.GlobalSettings.pushUrl;
		HttpURLConnection connection = null;
		ACoreServices.isHostReachable(targetURL);
		try {
			// Create connection
			targetURL = targetURL.replace(" ", "%20");
			URL url = new URL(targetURL);
			connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			// Both connect and read time out after 30 s.
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + CoreGlobalSettings.getBoundary());

			// Send request
			DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
			Object part;
			// Only String and byte[] entries are written; anything else is skipped. writeBytes
			// keeps just the low byte of each char, while byte arrays go out unchanged.
			for (int i = 0; i < urlParameters.size(); i++) {
				part = urlParameters.get(i);
				if (part instanceof String) {
					wr.writeBytes((String) part);
				} else if (part instanceof byte[]) {
					wr.write((byte[]) part);
				}
			}
			wr.flush();
			wr.close();
		} catch (final Exception e) {
			e.printStackTrace();
		}

		InputStream is = null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = null;
		int len;
		GZIPInputStream zis = null;
		BufferedInputStream bis = null;
		try {
			is = connection.getInputStream();
			buf = new byte[1024];
			// Only the Content-Encoding header decides decompression; see checkForGzip.
			if (checkForGzip(connection)) {
				zis = new GZIPInputStream(new BufferedInputStream(is));
				while ((len = zis.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
			} else {
				bis = new BufferedInputStream(is);
				while ((len = bis.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
			}
			if (is != null) is.close();
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// Closing the outer stream also closes the streams it wraps.
				if(zis != null) {
					zis.close();
				} else if (bis != null) {
					bis.close();
				}
				if (connection != null) {
					connection.disconnect();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		boolean answer = false;
		// Either stream is set only after getInputStream succeeded. HttpURLConnection throws there
		// for error statuses, so this means the server answered, even if reading failed later.
		if (zis != null || bis != null) {
			answer = true;
		}

		// Only registration posts mark push notifications as activated; analytics posts never do.
		if (this.regID != null && answer) {
			ACoreServices.addToSharedPreferences("pushNotificationsActivated", "true");
		}
	}



	/**
	 * Checks whether the response is gzip encoded.
	 */
	public boolean checkForGzip(HttpURLConnection connection) {
		boolean isGzip = false;
		ArrayList<String> acceptableTypes = new ArrayList<String>(Arrays.asList(
				"application/gzip",
				"application/x-gzip",
				"application/x-gunzip",
				"application/gzipped",
				"application/gzip-compressed",
				"application/x-compressed",
				"application/x-compress",
				"gzip/document",
				"application/octet-stream"
				));

		// The content type is looked up but never changes the result.
		String contentType = connection.getHeaderField("Content-Type");
		if (contentType != null)
		{
			if (acceptableTypes.contains(contentType)) {
				// The content type does not decide the compression
			}
		}

		// An exact, case-sensitive match on "gzip". Values such as "x-gzip" are read as plain.
		String encodeType = connection.getHeaderField("Content-Encoding");
		if (encodeType != null && encodeType.equals("gzip")) {
			isGzip = true;
		}
		return isGzip;
	}

}
