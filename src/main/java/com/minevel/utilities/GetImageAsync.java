package com.minevel.utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads and decodes one image in the background.
 * <p>
 * The argument is an http(s) or file URL, or a path on the device. The result is the decoded
 * bitmap, or null when the image cannot be read or decoded. Callers either wait with
 * {@code execute(url).get()} or override onPostExecute.
 */
public class GetImageAsync extends AsyncTask<String, Void, Bitmap> {

	private static final int kTimeout = 15000;

	public GetImageAsync() {
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		if (urls == null || urls.length == 0 || urls[0] == null) return null;
		String source = urls[0].trim();
		if (source.length() == 0) return null;
		InputStream in = null;
		HttpURLConnection httpConnection = null;
		try {
			if (source.startsWith("/")) {
				return BitmapFactory.decodeFile(source);
			}
			URLConnection connection = new URL(source).openConnection();
			connection.setConnectTimeout(kTimeout);
			connection.setReadTimeout(kTimeout);
			if (connection instanceof HttpURLConnection) {
				httpConnection = (HttpURLConnection) connection;
				if (httpConnection.getResponseCode() >= 400) return null;
			}
			in = new BufferedInputStream(connection.getInputStream());
			return BitmapFactory.decodeStream(in);
		}
		catch (Exception e) {
			Log.w("VastPlayer", "image not loaded: " + source + " (" + e + ")");
			return null;
		}
		finally {
			try {
				if (in != null) in.close();
			}
			catch (Exception e) {
			}
			if (httpConnection != null) httpConnection.disconnect();
		}
	}
}
