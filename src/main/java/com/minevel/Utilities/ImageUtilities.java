/*
 * Finds, decodes, caches and lays out bitmaps for image names that can live in three places: the
 * app's files directory, the packaged assets (optionally under a locale folder) or the network
 * behind a disk cache. imageNamed walks those sources in turn: getLocal tries files then assets,
 * getCache reads DiskLruImageCache, and getOnline downloads through getBitmap. Each source tries a
 * size variant first, "@2x" on a phone where hasRetina holds and "@ipad" on a tablet, then the
 * plain name. Decoders share one scheme: an optional bounds-only pass feeds calculateInSampleRatio
 * or calculateInSampleSize before the real decode. The lookup helpers rewrite the url field of the
 * shared ImageRequest while they work.
 */
package com.minevel.Utilities;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.ImageView.ScaleType;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.CoreGlobalSettings;
import com.minevel.CoreServices.DebugClass;
import com.minevel.DiskCache.DiskLruImageCache;
import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.ImageManager.ImageRequest;
import com.makeramen.RoundedImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class ImageUtilities {
	/**
	 * Names are appended directly, so the name "a.png" is read from getIntFilesDir() +
	 * "IgniteImages/a.png".
	 */
	private static final String localBaseUrl = CoreGlobalSettings.getIntFilesDir() + "IgniteImages/";
	
	/**
	 * Only names that start with "http" or end with "_slice_tl" are looked up in the disk cache;
	 * any other name is reported as available without any check.
	 */
	public static boolean checkIfImageLocalOrCache(String name) {
		// Check if image is local or in cache
		boolean checkImg = true;
		if (name.startsWith("http") || name.endsWith("_slice_tl")) {
			checkImg = checkIfImageIsInCache(name);
		}
		return checkImg;
	}
	
	public static boolean checkIfImageIsInCache(String name) {
		return (DiskLruImageCache.getInstance().containsBitmap(name));
	}
	
	/**
	 * Searches in a fixed order, the files directory first, then the locale's asset folder, then
	 * the asset root, and stops at the first hit.
	 */
	public static boolean checkIfImageLocal(String name) {
		boolean checkImg = checkIfImageLocalIgnite(name);
		if (!checkImg && CoreGlobalSettings.getLocale() != null) {
			checkImg = checkIfImageAssetsWithBaseUrl(CoreGlobalSettings.getLocale() + "/", name);
		}
		if (!checkImg) {
			checkImg = checkIfImageAssetsWithBaseUrl("", name);
		}
		return checkImg;
	}
	
	public static boolean checkIfImageLocalIgnite(String name) {
		boolean checkImg = false;
		if(hasRetina() && !GlobalSettings.deviceIsTablet) {
			File check2x = new File(localBaseUrl + name + "@2x");
			if (check2x.exists() == true) {
				checkImg = true;
			}
		} else if (GlobalSettings.deviceIsTablet) {
			File checkipadx = new File(localBaseUrl + name + "@ipad");
			if (checkipadx.exists() == true) {
				checkImg = true;
			}
		}
		if (!checkImg) {
			File checkurl = new File(localBaseUrl + name);
			if (checkurl.exists() == true) {
				checkImg = true;
			}
		}
		return checkImg;
	}
	
	/**
	 * Tests for an asset by opening it, since AssetManager.open throws when the path does not
	 * exist; every stream opened here is closed before returning.
	 */
	public static boolean checkIfImageAssetsWithBaseUrl(String baseUrl, String name) {
		boolean checkImg = false;
		InputStream istr = null;
		String composedUrl = baseUrl + name;
		if(hasRetina() && !GlobalSettings.deviceIsTablet) {
			try {
				istr = ACoreServices.getContext().getAssets().open("Images/" + composedUrl + "@2x");
				if (istr != null)  {
					checkImg = true;
				}
			} catch (Exception e) {
				istr = null;	
			}
		}else if (GlobalSettings.deviceIsTablet) {
			try {
				istr = ACoreServices.getContext().getAssets().open("Images/" + composedUrl + "@ipad");
				if (istr != null) {
					checkImg = true;
				}
			} catch (Exception e) {
				istr = null;
			}
		}
		// Closes the variant stream whether or not it was found, so the bare-name probe below
		// starts with no stream open.
		try {
			if (istr != null)  {
				istr.close();
			}
		} catch (Exception e) {
			// Ignore close failures
		}
		istr = null;
		try {
			if (checkImg != true) {
				istr = ACoreServices.getContext().getAssets().open("Images/" + composedUrl);
				if (istr != null)  {
					checkImg = true;
				}
			}
		} catch (Exception e) {
			checkImg = false;
			istr = null;
		} finally {
			try {
				if (istr != null) {
					istr.close();
				}
				istr = null;
			} catch (Exception e) {
				// Ignore close failures
			}
		}
		return checkImg;
	}

	
	/**
	 * Stream wrapper whose skip keeps going until n bytes are skipped or the end is reached, for
	 * streams whose skip can return 0 before the end.
	 */
	public static class FlushedInputStream extends FilterInputStream {
	    
		public FlushedInputStream(InputStream inputStream) {
	        super(inputStream);
	    }

	    @Override
	    public long skip(long n) throws IOException {
	        long totalBytesSkipped = 0L;
	        // Example: n = 10, the wrapped skip returns 4 and then 0, a read() returns a byte
	        // counted as 1, and the loop keeps going until 10 is reached or read() returns -1.
	        while (totalBytesSkipped < n) {
	            long bytesSkipped = in.skip(n - totalBytesSkipped);
	            if (bytesSkipped == 0L) {
	                  int mByte = read();
	                  if (mByte < 0) {
	                      break;  // we reached EOF
	                  } else {
	                      bytesSkipped = 1;
	                  }
	            }
	            totalBytesSkipped += bytesSkipped;
	        }
	        return totalBytesSkipped;
	    }
	}
	
	/**
	 * Returns null only when all three sources fail; a miss in each stage costs that stage's file,
	 * asset or network work.
	 */
	public static Bitmap imageNamed(ImageRequest imgreq) {
		// First check if already in local
		Bitmap image = getLocal(imgreq);
		if (image == null) {	
			// If null, check if exists in cache
			image = getCache(imgreq);
			if (image == null) {
				// Not cached either, load it online
				image = getOnline(imgreq);
			}
		}
		return image;
	} 
	
	/**
	 * A checkLocation of 1 restricts the lookup to local files and the cache and never touches the
	 * network; any other value goes to the network path only, skipping local and cached copies.
	 */
	public static Bitmap imageNamedWithCheck(ImageRequest imgreq) {
		Bitmap image;
		if (imgreq.checkLocation == 1) {
			// First check if already in local
			image = getLocal(imgreq);
			if (image == null) {	
				image = getCache(imgreq);
			}
		} else {
			image = getOnline(imgreq);
		}
		return image;
	}

	/**
	 * Runs imageNamed off the UI thread using only the first request passed; as a non-static inner
	 * class it needs an ImageUtilities instance to be built.
	 */
	public class imageNamed extends AsyncTask<ImageRequest, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(ImageRequest... params) {
			return (imageNamed(params[0]));	
		}
		
	}
	
	/**
	 * An OutOfMemoryError during the read leaves bmp unassigned, so the result is null rather than
	 * a partly built bitmap.
	 */
	public static Bitmap getCache (final String imgreq) {
		Bitmap bmp = null;
    	try {
        	bmp = DiskLruImageCache.getInstance().getBitmap(imgreq);
    	} catch (OutOfMemoryError ex) {
    		if (bmp != null) {
    			bmp.recycle();
    	    	bmp = null;
    		}
    	}
    	return bmp;
	}
	
	public static Bitmap getCache (final ImageRequest imgreq) {
		Bitmap bmp = null;
    	try {
        	bmp = DiskLruImageCache.getInstance().getBitmap(imgreq);
    	} catch (OutOfMemoryError ex) {
    		if (bmp != null) {
    			bmp.recycle();
    	    	bmp = null;
    		}
    	}
    	return bmp;
	}
	
	/**
	 * Null bitmaps are dropped, so the cache never gets an empty entry under a name.
	 */
	public static void insertImage(String name, Bitmap bitmap) {
		if (bitmap != null) {
			DiskLruImageCache.getInstance().putBitmap(name, bitmap);
		}
	}
	
	/**
	 * The SoftReference is returned even when decoding fails, so callers must check get() for
	 * null.
	 */
	public static SoftReference<Bitmap> getBitmapFromInputStream (final InputStream istr) {
		Bitmap bmp = null;
    	try {
	        BitmapFactory.Options bfOptions = new BitmapFactory.Options();
	        bfOptions.inDither = false;
	        bfOptions.inPurgeable = true;
	        bfOptions.inInputShareable = true;
	        bfOptions.inTempStorage = new byte[16 * 1024];
	        try{
        		bmp = BitmapFactory.decodeStream(istr, null, bfOptions);
        	} catch (OutOfMemoryError ex) {
        		if (bmp != null) {
        			bmp.recycle();
        	    	bmp = null;
        		}
        	}
    	} catch (Exception e) {
        	DebugClass.Log("CheckIfImageLocal Exception: "+e.toString());
        	if (bmp != null) {
    			bmp.recycle();
    	    	bmp = null;
    		}
        }
    	return (new SoftReference<Bitmap>(bmp));
	}
	
	/**
	 * Tries the device's size variant URL first and falls back to the bare URL; null means both
	 * attempts failed.
	 */
	public static Bitmap getOnline(final ImageRequest imgreq) {
		Bitmap image = null;
		if (hasRetina() && !GlobalSettings.deviceIsTablet) {
			image = getBitmap(imgreq, "@2x");
		} else if (GlobalSettings.deviceIsTablet) {
			image = getBitmap(imgreq, "@ipad");
		}
		if (image == null) {
			image = getBitmap(imgreq);
			if (image == null) {
				// There's an error
				image = null;
			}
		}
		return image;
	}
	
	public static Bitmap getLocal(ImageRequest imgreq) {
		Bitmap image = null;
		String originalUrl = imgreq.url;
		// getIgniteImage leaves imgreq.url set to the full files-directory path, so the name is
		// restored right after it.
		if (checkIfImageLocalIgnite(imgreq.url)) {
			image = getIgniteImage(imgreq);
			imgreq.url = originalUrl;
		}
		// The locale folder is searched only when a non-empty locale is set.
		if (image == null && CoreGlobalSettings.getLocale() != null && !CoreGlobalSettings.getLocale().equals("")) {
			if (checkIfImageAssetsWithBaseUrl(CoreGlobalSettings.getLocale() + "/", imgreq.url)) {
				image = getAssetsWithBaseUrl(CoreGlobalSettings.getLocale() + "/", imgreq);
			}
		}
		// Puts back the bare name that the locale lookup left prefixed on the shared
		// request, so the asset lookup below starts from the name again.
		imgreq.url = originalUrl;
		// checkIfImageLocal repeats all three existence checks, but the decode that follows reads
		// only from the asset root with an empty base.
		if (image == null && checkIfImageLocal(imgreq.url)) {
			image = getAssetsWithBaseUrl("", imgreq);
		}
		return image;
	}
	
	/**
	 * imgreq is the caller's object, not a copy, so each url change made here is seen by the
	 * caller; on return url holds localBaseUrl + name. Example: "logo.png" on a retina phone tries
	 * localBaseUrl + "logo.png@2x" and then localBaseUrl + "logo.png".
	 */
	public static Bitmap getIgniteImage(final ImageRequest originalImgreq) {
		ImageRequest imgreq = originalImgreq;
		String originalUrl = localBaseUrl + imgreq.url;
		Bitmap image = null;
		if (hasRetina() && !GlobalSettings.deviceIsTablet) {
			imgreq.url = originalUrl + "@2x";
			image = getBitmapFromFiles(imgreq);
		} else if (GlobalSettings.deviceIsTablet) {
			imgreq.url = originalUrl + "@ipad";
			image = getBitmapFromFiles(imgreq);
		}
		imgreq.url = originalUrl;
		if (image == null) {
			image = getBitmapFromFiles(imgreq);
		}
		return image;
	}

	/**
	 * Same variant-then-bare order as getIgniteImage, but against assets under "Images/" +
	 * baseUrl; it also leaves imgreq.url set to baseUrl + name.
	 */
	public static Bitmap getAssetsWithBaseUrl(String baseUrl, final ImageRequest originalImgreq) {
		ImageRequest imgreq = originalImgreq;
		String originalUrl = baseUrl + imgreq.url;
		Bitmap image = null;
		if (hasRetina() && !GlobalSettings.deviceIsTablet) {
			imgreq.url = originalUrl + "@2x";
			image = getBitmapFromAssets(imgreq);
		} else if (GlobalSettings.deviceIsTablet) {
			imgreq.url = originalUrl + "@ipad";
			image = getBitmapFromAssets(imgreq);
		}
		imgreq.url = originalUrl;
		if (image == null) {
			image = getBitmapFromAssets(imgreq);
		}
		return image;
	}

	
	
	
	/**
	 * Decodes the file at full size with no sampling; an OutOfMemoryError yields a SoftReference
	 * holding null.
	 */
	public static SoftReference<Bitmap> getPickedImage(final String url) {
		Bitmap bmp = null;
    	try {
        	bmp = BitmapFactory.decodeFile(url);
    	} catch (OutOfMemoryError ex) {
    		if (bmp != null) {
    			bmp.recycle();
    	    	bmp = null;
    		}
    	}
    	return (new SoftReference<Bitmap>(bmp));
	}
	
	public static Bitmap getBitmap(final ImageRequest imgreq) { 
		return getBitmap(imgreq, "");
	}
    
	public static Bitmap getBitmap(final ImageRequest imgreq, String sufijo) {
    	InputStream is = null;
    	Bitmap bmp = null;
    	BitmapFactory.Options bfOptions = new BitmapFactory.Options();
    	boolean inserted = checkIfImageIsInCache(imgreq.url);
    	if (!inserted) {
    		inserted = DiskLruImageCache.getInstance().putBitmap(imgreq.url, sufijo);
    	}
    	if (inserted) {
    		bmp = DiskLruImageCache.getInstance().getBitmap(imgreq);
    	} else {
	    	try {
	    		// Open a new URL and get the InputStream to load data from it.
	    		URL aURL = new URL((imgreq.url + sufijo).replace(" ", "%20"));
	    		// Open the stream once before decoding
	    		URLConnection checkConn = (HttpURLConnection)aURL.openConnection();
	    		// Connect and read timeouts are 5 and 20 seconds; a timeout, an HTTP error thrown
	    		// by getInputStream, or a non-HTTP URL failing the cast all reach the outer catch
	    		// and give null.
	    		checkConn.setDoInput(true);
	    		checkConn.setConnectTimeout(5*1000);
	    		checkConn.setReadTimeout(20*1000);
	    		checkConn.connect();
	    		checkConn.getInputStream().close();
	    		// A bounds-only decode consumes its stream, so it gets its own connection, and the
	    		// image can be fetched up to three times: check, bounds and full decode.
	    		if (imgreq.screenRatio) {
	    			bfOptions.inJustDecodeBounds = true;
	    			URLConnection conn = (HttpURLConnection)aURL.openConnection();
	        		conn.setDoInput(true);
	        		conn.setConnectTimeout(5*1000);
			        conn.setReadTimeout(20*1000);
	        		conn.connect();
	        		is = conn.getInputStream();
	    			BitmapFactory.decodeStream(is, null, bfOptions);
	    			if (is != null) {
	        			is.close();
	        		}
	    			bfOptions.inSampleSize = calculateInSampleRatio(bfOptions);
	    			bfOptions.inJustDecodeBounds = false;
	    		} else if (imgreq.width > 0 && imgreq.height > 0) {
	    			bfOptions.inJustDecodeBounds = true;
	    			URLConnection conn = (HttpURLConnection)aURL.openConnection();
	        		conn.setDoInput(true);
	        		conn.setConnectTimeout(5*1000);
			        conn.setReadTimeout(20*1000);
	        		conn.connect();
	        		is = conn.getInputStream();
	    			BitmapFactory.decodeStream(is, null, bfOptions);
	    			if (is != null) {
	        			is.close();
	        		}

	    			// The requested width and height pick a power-of-two sample size; with neither
	    			// screenRatio nor a positive size the image decodes at full size.
	    			bfOptions.inSampleSize = calculateInSampleSize(bfOptions, imgreq.width, imgreq.height);
	    			bfOptions.inJustDecodeBounds = false;
	    		}
	    		URLConnection conn = (HttpURLConnection)aURL.openConnection();
        		conn.setDoInput(true);
        		conn.setConnectTimeout(5*1000);
		        conn.setReadTimeout(20*1000);
        		conn.connect();
        		is = conn.getInputStream();
        		bfOptions.inDither = false;
		        bfOptions.inPurgeable = true;
		        bfOptions.inInputShareable = true;
		        bfOptions.inTempStorage = new byte[16 * 1024];
		        try{
		        	bmp = BitmapFactory.decodeStream(is, null, bfOptions);
	        	} catch (OutOfMemoryError ex) {
	        		if (bmp != null) {
	        			bmp.recycle();
	        	    	bmp = null;
	        		}
	        	} finally {
	        		if (is != null) {
	        			is.close();
	        		}
		        }
	    	} catch (Exception e) {
	        	DebugClass.Log("getBitmapOnline exception: "+e.toString());
	        	if (bmp != null) {
	    			bmp.recycle();
	    	    	bmp = null;
	    		}
	    	}
    	}
    	return (bmp);
    }

	
	/**
	 * imgreq.url must already be a full file path, as getIgniteImage sets it; decodeFile returns
	 * null for a missing or unreadable file, so a miss gives null with no exception.
	 */
	public static Bitmap getBitmapFromFiles(final ImageRequest imgreq) {
		BitmapFactory.Options bfOptions = new BitmapFactory.Options();
		Bitmap bmp = null;

		// The first decodeFile only fills outWidth and outHeight, which the sample-size helpers
		// read; inJustDecodeBounds must be cleared again or the second decode returns no bitmap.
		if (imgreq.screenRatio) {
			bfOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imgreq.url, bfOptions);
			bfOptions.inSampleSize = calculateInSampleRatio(bfOptions);
			bfOptions.inJustDecodeBounds = false;
		} else if (imgreq.width > 0 && imgreq.height > 0) {
			bfOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imgreq.url, bfOptions);
			bfOptions.inSampleSize = calculateInSampleSize(bfOptions, imgreq.width, imgreq.height);
			bfOptions.inJustDecodeBounds = false;
		}

        bfOptions.inDither = false;
        bfOptions.inPurgeable = true;
        bfOptions.inInputShareable = true;
        bfOptions.inTempStorage = new byte[16 * 1024];
		try{
			bmp = BitmapFactory.decodeFile(imgreq.url, bfOptions);
    	} catch (OutOfMemoryError ex) {
    		if (bmp != null) {
    			bmp.recycle();
    	    	bmp = null;
    		}
    	}
		return (bmp);
		
	}
	
	
	/**
	 * Reads "Images/" + imgreq.url from the app's assets; a missing asset makes open throw, which
	 * the outer catch turns into null.
	 */
	public static Bitmap getBitmapFromAssets(final ImageRequest imgreq) {
		Bitmap bmp = null;
		try {
			InputStream is = ACoreServices.getContext().getAssets().open("Images/" + imgreq.url);
			BitmapFactory.Options bfOptions = new BitmapFactory.Options();
			
			if (imgreq.screenRatio) {
				bfOptions.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(is, null, bfOptions);
				bfOptions.inSampleSize = calculateInSampleRatio(bfOptions);
				bfOptions.inJustDecodeBounds = false;
			} else if (imgreq.width > 0 && imgreq.height > 0) {
				bfOptions.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(is, null, bfOptions);
				bfOptions.inSampleSize = calculateInSampleSize(bfOptions, imgreq.width, imgreq.height);
				bfOptions.inJustDecodeBounds = false;
			}
			
			is.reset(); // the bounds were read from this stream: decode from its start
			bfOptions.inDither = false;
	        bfOptions.inPurgeable = true;
	        bfOptions.inInputShareable = true;
	        bfOptions.inTempStorage = new byte[16 * 1024];
	        try{
				bmp = BitmapFactory.decodeStream(is, null, bfOptions);
	    	} catch (OutOfMemoryError ex) {
	    		if (bmp != null) {
	    			bmp.recycle();
	    	    	bmp = null;
	    		}
	    	} finally {
	        	if (is != null) {
	        		is.close();
	        	}
	        }
		} catch (Exception e) {
			if (bmp != null) {
    			bmp.recycle();
    	    	bmp = null;
    		}
		}
    	return bmp;
	}
	

	/**
	 * Doubles the sample size while halving still leaves the width or the height at or above the
	 * request. Example: 1000x800 with a 200x200 request goes 500x400 (2), then 250x200 (4), then
	 * stops because 125 and 100 are both below 200, returning 4.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    // Raw height and width of image
	    int height = options.outHeight;
	    int width = options.outWidth;
	    int inSampleSize = 1;

	    // An image that already fits within the request in both dimensions keeps a sample size of
	    // 1.
	    if (height > reqHeight || width > reqWidth) {
	    	// Halve while the halved size still reaches the requested width or height
	    	while (width/2 >= reqWidth || height/2 >= reqHeight) {
	    		width /= 2;
	    	    height /= 2;
	    	    inSampleSize *= 2;
	    	}
	    	
	    }

	    if (inSampleSize < 1) {
	    	inSampleSize = 1;
	    }
	    return inSampleSize;
	}
	
	/**
	 * Scales against a reference screen (1024x768 tablet, 960x640 retina, 480x320 other), sizing
	 * the image's longer side from the screen's longer side for landscape images and from the
	 * shorter side otherwise. The image size mostly cancels out, so the result is about the
	 * reference side divided by the real one.
	 */
	public static int calculateInSampleRatio(BitmapFactory.Options options) {
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize;
	    if (width > height) {
	    	int originalScreenHeight;
	    	if (GlobalSettings.deviceIsTablet) {
	    		originalScreenHeight = 1024;
	    	} else if (hasRetina()){
	    		originalScreenHeight = 960;
	    	} else {
	    		originalScreenHeight = 480;
	    	}
	    	
	    	// Computed in int arithmetic before becoming a float, so it is truncated. Example: a
	    	// retina phone at 720x1280 with a 700-pixel-high landscape image gives 1280*700/960 =
	    	// 933, and round(700/933) = 1.
	    	float newHeight = (GlobalSettings.mainWidth < GlobalSettings.mainHeight ? GlobalSettings.mainHeight : GlobalSettings.mainWidth) * height / originalScreenHeight;
	    	inSampleSize = Math.round((float) height / (float) newHeight);
	    } else {
	    	int originalScreenWidth;
	    	if (GlobalSettings.deviceIsTablet) {
	    		originalScreenWidth = 768;
	    	} else if (hasRetina()){
	    		originalScreenWidth = 640;
	    	} else {
	    		originalScreenWidth = 320;
	    	}
	    	float newWidth = (GlobalSettings.mainWidth < GlobalSettings.mainHeight ? GlobalSettings.mainWidth : GlobalSettings.mainHeight) * width / originalScreenWidth;
	    	inSampleSize = Math.round((float) width / (float) newWidth);
	    }
	    // Rounding can give 0 when the image is smaller than its target, so the result is clamped
	    // to at least 1.
	    if (inSampleSize < 1) {
	    	inSampleSize = 1;
	    }
	    return inSampleSize;
	}
	
	/**
	 * Rewrites outWidth and outHeight of the given options in place to fit newSize and returns the
	 * same object. Example: 800x600 with newSize 400 becomes 400x300; 300x600 with newSize 400
	 * becomes 200x400, because the height branch applies whenever the width does not exceed
	 * newSize.
	 */
	public static BitmapFactory.Options calculateInSampleRatioSize(BitmapFactory.Options options, int newSize) {
	    // Raw height and width of image
	    final float height = options.outHeight;
	    final float width = options.outWidth;
	    if (width > newSize) {
	    	options.outWidth = newSize;
	    	options.outHeight = (int) ((height / width) * options.outWidth);
	    } else {
	    	options.outHeight = newSize;
	    	options.outWidth = (int) ((width / height) * options.outHeight);
	    }
	    return options;
	}
	
	@SuppressLint("NewApi")
	public static byte[] convertBitmaptoBlob (Bitmap bmp) {
		byte[] bs = null;
		if (bmp != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// setHasAlpha is only called above API 11, making the bitmap's alpha channel count
			// before encoding.
			if (Build.VERSION.SDK_INT > 11) {
				bmp.setHasAlpha(true);
			}
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			bs = out.toByteArray();
		}
		return bs;		
	}
	
	// Retina
	public static boolean hasRetina(){
		// True when the screen is at least 480x800 in either orientation, for example 720x1280 or
		// 1280x720, and false for 320x480.
		return (GlobalSettings.mainWidth>=480 && GlobalSettings.mainHeight>=800) || (GlobalSettings.mainWidth>=800 && GlobalSettings.mainHeight>=480);
	}
	
	public static Bitmap scaledBitmap(Bitmap src, int dstWidth, int dstHeight) {
		return Bitmap.createScaledBitmap(src, dstWidth, dstHeight, true);
	}
	
	/**
	 * Sizes come from the view's layout params, not its measured size, and a mode string matching
	 * none of the branches leaves the scale type unchanged.
	 */
	public static void setContentMode(String contentMode, RoundedImageView imageView, int bitmapWidth, int bitmapHeight) {
		int imageViewWidth = imageView.getLayoutParams().width;
		int imageViewHeight = imageView.getLayoutParams().height;
		if (contentMode.equals("stf")) {
		    // Fill the entire space fitting width and height
			imageView.setScaleType(ScaleType.FIT_XY);
		} else if (contentMode.equals("aft")) {
			// Scaling the image centered, preserving the aspect ratio and fitting into view
			imageView.setScaleType(ScaleType.FIT_CENTER);
		} else if (contentMode.equals("afl")) {
			// Scaling the image filling the screen center cropping if needed
			imageView.setScaleType(ScaleType.CENTER_CROP);
		} else if (contentMode.equals("t")) {
			imageView.setScaleType(ScaleType.MATRIX);
			Matrix matrix = new Matrix();
			matrix.setScale(1f,1f);
			// Centers horizontally at the top at scale 1, with the offset clamped at 0 so a bitmap
			// wider than the view stays left-aligned. Example: a 400-wide view and a 300-wide
			// bitmap give x = 50.
			matrix.postTranslate(Math.max(0, 0.5f * (imageViewWidth - bitmapWidth)), 0);
			imageView.setImageMatrix(matrix);
		} else if (contentMode.equals("b")) {
			imageView.setScaleType(ScaleType.MATRIX);
			Matrix matrix = new Matrix();
			matrix.setScale(1f,1f);
			matrix.postTranslate(Math.max(0, 0.5f * (imageViewWidth - bitmapWidth)), Math.max(0, imageViewHeight - bitmapHeight));
			imageView.setImageMatrix(matrix);
		} else if (contentMode.equals("l")) {
			imageView.setScaleType(ScaleType.MATRIX);
			Matrix matrix = new Matrix();
			matrix.setScale(1f,1f);
			matrix.postTranslate(0, Math.max(0, 0.5f * (imageViewHeight - bitmapHeight)));
			imageView.setImageMatrix(matrix);
		} else if (contentMode.equals("r")) {
			imageView.setScaleType(ScaleType.MATRIX);
			Matrix matrix = new Matrix();
			matrix.setScale(1f,1f);
			// Unlike the centered modes, the horizontal offset is not clamped, so a bitmap wider
			// than the view is shifted left and its right edge stays aligned.
			matrix.postTranslate((imageViewWidth - bitmapWidth), Math.max(0, 0.5f * (imageViewHeight - bitmapHeight)));
			imageView.setImageMatrix(matrix);
		} else if (contentMode.equals("tl")) {
			imageView.setScaleType(ScaleType.MATRIX);
			Matrix matrix = new Matrix();
			matrix.setScale(1f,1f);
			matrix.postTranslate(0, 0);
			imageView.setImageMatrix(matrix);
		} else if (contentMode.equals("tr")) {
			imageView.setScaleType(ScaleType.MATRIX);
			Matrix matrix = new Matrix();
			matrix.setScale(1f,1f);
			matrix.postTranslate((imageViewWidth - bitmapWidth), 0);
			imageView.setImageMatrix(matrix);
		} else if (contentMode.equals("bl")) {
			imageView.setScaleType(ScaleType.MATRIX);
			Matrix matrix = new Matrix();
			matrix.setScale(1f,1f);
			matrix.postTranslate(0, (imageViewHeight - bitmapHeight));
			imageView.setImageMatrix(matrix);
		} else if (contentMode.equals("br")) {
			imageView.setScaleType(ScaleType.MATRIX);
			Matrix matrix = new Matrix();
			matrix.setScale(1f,1f);
			// Both offsets are unclamped, pinning the bitmap's bottom-right corner to the view's
			// corner.
			matrix.postTranslate((imageViewWidth - bitmapWidth), (imageViewHeight - bitmapHeight));
			imageView.setImageMatrix(matrix);
		} else if (contentMode.equals("c")) {
			imageView.setScaleType(ScaleType.CENTER_INSIDE);
		}
	}
	
	/**
	 * pixels is used as both corner radii. The output is ARGB_8888, so the area the rounded clip
	 * cuts away stays transparent.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
		int bw = bitmap.getWidth();
		int bh = bitmap.getHeight();
		
	    Bitmap output = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(output);

	    Path path = new Path();
	    path.addRoundRect(new RectF(0, 0, bw, bh), pixels, pixels, Direction.CW);
	    Paint paint = new Paint();
	    paint.setAntiAlias(true);
	    paint.setDither(true);
		paint.setFilterBitmap(true);

	    // The clip must be set before drawing so only the rounded rectangle receives pixels; the
	    // source is copied 1:1 with no scaling.
	    canvas.clipPath(path);
	    canvas.drawBitmap(bitmap, new Rect(0, 0, bw, bh), new Rect(0, 0, bw, bh), paint);
	    return output;
	  }
	
}
