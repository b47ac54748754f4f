/*
 * Sends one session's analytics in the background. The intent's extras and some device details are
 * encoded as multipart form-data chunks and posted over HttpURLConnection, and the reply is
 * searched for an acknowledgement word. If the reply lacks that word, the service queues the same
 * extras to itself again. deviceIdentifier stores the id it generates in the GlobalSettings
 * preferences.
 */
package com.minevel.Main;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.minevel.CoreServices.CoreGlobalSettings;
import com.minevel.CoreServices.DebugClass;
import com.minevel.CoreServices.Log;
import com.minevel.Dolphin.R;
import com.minevel.Utilities.UtilitiesClass;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

public class AnalyticsService extends IntentService {
    public AnalyticsService() {
        super("AnalyticsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // gather the unsent data from the intent
        HashMap<String,String> data = new HashMap<String,String>();
        // A missing extra is stored as null; postBuilder then throws on value.getBytes and returns
        // null, so nothing is sent or retried.
        data.put("appId",intent.getStringExtra("appId"));
        data.put("pages",intent.getStringExtra("pages"));
        data.put("page_count",intent.getStringExtra("page_count"));
        data.put("session_start",intent.getStringExtra("session_start"));
        data.put("session_end",intent.getStringExtra("session_end"));
        // type and act are added again on every run, which is why the retry intent below does not
        // copy them.
        data.put("type","xaction");
        data.put("act","analytics");
        String xurl = intent.getStringExtra("xurl");

        // send the data to analytics server
        ArrayList<byte[]> urlParameters = postBuilder(getApplicationContext(), data);
        if(urlParameters != null) {
            // A null result, caused by no network or a failed setup, becomes an empty string; that
            // fails the check below and queues a retry.
            byte[] result = executePost(getApplicationContext(), xurl, urlParameters);
            String rslt = "";
            if(result != null)
                rslt = new String(result);
            DebugClass.Log("Finished loading, data received: "+rslt);

            // if there was an issue, try again
            if(!rslt.contains("analyticsReceived")) {
                // The retry goes onto this IntentService's own work queue, and every reply that
                // lacks the marker queues one more attempt.
                Intent newIntent = new Intent(this, AnalyticsService.class);
                newIntent.putExtra("appId",data.get("appId"));
                newIntent.putExtra("pages",data.get("pages"));
                newIntent.putExtra("page_count",data.get("page_count"));
                newIntent.putExtra("session_start",data.get("session_start"));
                newIntent.putExtra("session_end",data.get("session_end"));
                newIntent.putExtra("xurl",xurl);
                startService(newIntent);
            }
        }
    }

    /**
     * Returns the body as byte chunks to be written in order: an opening boundary, then for each
     * entry a Content-Disposition header, the value and a boundary line. It adds device fields to
     * the caller's map, so that map is changed. A null map or any exception makes it return null.
     */
    public static ArrayList<byte[]> postBuilder(Context context, HashMap<String, String> attchedData) {
        //Set default data
        DebugClass.Log("Full URL request, processing from web: ");
        ArrayList<byte[]> data = new ArrayList<byte[]>();
        try {
            if(attchedData != null) {
                data.add("--0xKhTmLbOuNdArY\r\n".getBytes("UTF-8"));

                attchedData.put("udid", deviceIdentifier(context));
                attchedData.put("timestamp", ""+ System.currentTimeMillis()/1000);
                attchedData.put("timezone", UtilitiesClass.getTimezone());
                // platform is 3 on phones and 4 on tablets, as set by the isTablet boolean
                // resource.
                if(!context.getResources().getBoolean(R.bool.isTablet))
                    attchedData.put("platform", "" + 3);
                else
                    attchedData.put("platform", "" + 4);
                // When the model string already contains the manufacturer it is used alone;
                // otherwise the two are joined with a space.
                attchedData.put("device", Build.MODEL.contains(Build.MANUFACTURER)?Build.MODEL:Build.MANUFACTURER+" "+ Build.MODEL);
                attchedData.put("os", Build.VERSION.RELEASE);
                TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                String carrierName = manager.getNetworkOperatorName();
                // carrier is left out, rather than sent empty, when no operator name is available.
                if(carrierName != null && carrierName.length() > 0)
                    attchedData.put("carrier", carrierName);

                Iterator itr = attchedData.keySet().iterator();
                while(itr.hasNext()) {
                    String key = (String)itr.next();
                    String value = attchedData.get(key);
                    data.add(("Content-Disposition: form-data; name=\"" + key + "\"\r\n\r\n").getBytes("UTF-8"));
                    data.add(value.getBytes("UTF-8"));
                    data.add("\r\n--0xKhTmLbOuNdArY\r\n".getBytes("UTF-8"));
                    DebugClass.Log("Appended POST data: " + "key = " + key + " |  value = " + value);
                }
            }

            if(data.size() == 0)
                data = null;
        } catch(Exception e) {
            data = null;
        }
        return data;
    }

    // Get the Device Identifier
    public static String deviceIdentifier(Context context) {
        // Once an id is stored under audid, later calls return it unchanged, so it stays the same
        // across runs.
        String udid = context.getSharedPreferences("GlobalSettings", Context.MODE_PRIVATE).getString("audid",null);
        if(udid == null) {
            udid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            String blackListedDevice = "9774d56d682e549c";
            // ANDROID_ID is replaced when it is null, equal to the listed constant, or shorter
            // than 15 characters. The replacement is a random 64-bit number in hex, at most 16
            // digits and fewer when it has leading zeros.
            if (udid == null || udid.equals(blackListedDevice) || udid.length() < 15) {
                SecureRandom random = new SecureRandom();
                udid = new BigInteger(64, random).toString(16);
            }
            context.getSharedPreferences("GlobalSettings", Context.MODE_PRIVATE).edit().putString("audid",udid).commit();
        }
        return udid;
    }

    /**
     * Returns null without connecting when isHostReachable reports no network for an http link, or
     * when the connection cannot be set up. Write errors are swallowed, and the response is still
     * read into memory.
     */
    public byte[] executePost(Context context, String targetURL, ArrayList<byte[]> urlParameters) {
        if(!isHostReachable(context,targetURL))
            return null;

        URL url;
        HttpURLConnection connection = null;
        try {
            //Create connection
            url = new URL(targetURL.replace(" ", "%20"));
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);

            //Send request
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection","Keep-Alive");
            // The header boundary comes from CoreGlobalSettings while the body chunks carry the
            // boundary written in postBuilder, and the server can split the parts only when these
            // match.
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + CoreGlobalSettings.getBoundary());
        } catch (Exception e) {
            DebugClass.Log("executePost send exception: " + Log.getStackTraceString(e));
            return null;
        }

        try {
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            for(int i = 0; i < urlParameters.size(); i++) {
                wr.write(urlParameters.get(i));
            }

            wr.flush();
            wr.close();
        } catch (Exception e) {
        }

        //Get Response
        ByteArrayOutputStream byteOut = null;
        BufferedInputStream bis = null;
        GZIPInputStream zis = null;
        InputStream is;
        try {
            is = connection.getInputStream();
            byteOut = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            // The response is gunzipped when Content-Encoding is gzip or the link ends in .gz or
            // .gzip; otherwise it is copied as is, in reads of up to 8192 bytes.
            if(checkForGzip(connection) || targetURL.endsWith(".gz") || targetURL.endsWith(".gzip")){
                zis = new GZIPInputStream(new BufferedInputStream(is));
                while ((len = zis.read(buf)) != -1)
                    byteOut.write(buf, 0, len);
            } else {
                bis = new BufferedInputStream(is);
                while ((len = bis.read(buf)) != -1)
                    byteOut.write(buf, 0, len);
            }
            if(is != null)
                is.close();
        } catch (Exception e) {
            // A read that fails after a stream was opened still returns the bytes read so far,
            // because the check below only tests whether a stream exists.
            DebugClass.Log("executePost get response exception: " + Log.getStackTraceString(e));
            try {
                if(zis != null)
                    zis.close();
                else if(bis != null)
                    bis.close();

                if(connection != null)
                    connection.disconnect();
            } catch (IOException e2) {
                DebugClass.Log("executePost get response close connection exception: " + Log.getStackTraceString(e2));
                return null;
            }
        } finally {
            try {
                if(zis != null)
                    zis.close();
                else if(bis != null)
                    bis.close();

                if(connection != null)
                    connection.disconnect();
            } catch (IOException e) {
                DebugClass.Log("executePost get response connection finally exception: " + Log.getStackTraceString(e));
                return null;
            }
        }

        // A stream is created only after getInputStream succeeds, so null here means no response
        // body was obtained.
        if(zis != null || bis != null)
            return byteOut.toByteArray();
        else
            return null;
    }

    /**
     * Returns true only when Content-Encoding is exactly gzip; a missing header or any other
     * value, such as x-gzip, gives false.
     */
    public boolean checkForGzip(HttpURLConnection connection) {
        ArrayList<String> zipTypes = new ArrayList<String>(Arrays.asList("application/gzip","application/x-gzip","application/x-gunzip","application/gzipped","application/gzip-compressed","application/x-compressed","application/x-compress","gzip/document","application/octet-stream"));
        String gzipped = connection.getHeaderField("Content-Type");

        // the content type is looked up but does not decide the result
        if(gzipped != null && zipTypes.contains(gzipped)) {
        }

        // check the content encoding header to see if its zip encoding
        gzipped =  connection.getHeaderField("Content-Encoding");
        if(gzipped == null || !gzipped.equals("gzip"))
            return false;
        return true;
    }

    //
    // Check for connectivity to the host if a link is supplied.
    //
    public static boolean isHostReachable(Context context, String linkToCheck) {
        // only links starting with http are checked; anything else is treated as a local link
        if(linkToCheck.startsWith("http")) {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            // A null active network counts as unreachable; the host itself is never contacted.
            return netInfo != null && netInfo.isConnected();
        } else {
            return true;
        }
    }
}
