package com.minevel.DiskCache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jakewharton.disklrucache.DiskLruCache;
import com.minevel.CoreServices.ACoreServices;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.ImageUtilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;

/**
 * A disk LRU bitmap cache backed by DiskLruCache.
 */
public class DiskLruImageCache {

    private static final int APP_VERSION = 1;
    /**
     * Every entry holds one value, so index 0 is the only one read or written below.
     */
    private static final int VALUE_COUNT = 1;
    private static final int BUFFER_SIZE = 8 * 1024; // 8k

    // system unique instance
    private static DiskLruImageCache instance = null;

    /**
     * Returns the system instance of the image cache. This method will
     * instantiate a new image cache only if needed.
     *
     * @return an instance of the DiskLruImageCache
     */
    public static synchronized DiskLruImageCache getInstance() {
        // Created on first use with a 20 MB limit, 1024 * 1024 * 20 = 20,971,520 bytes.
        if (instance == null) instance = new DiskLruImageCache(ACoreServices.getContext(), 1024 * 1024 * 20 /*20MB*/);
        return instance;
    }

    // the disk map cache
    private DiskLruCache mDiskCache;

    /**
     * Private constructor, this is a singleton
     * @param context
     * @param diskCacheSize
     */
    private DiskLruImageCache(Context context, int diskCacheSize) {
        // If open fails mDiskCache stays null; every public method then catches the resulting
        // exception and acts as a miss or a no-op.
        try {
            mDiskCache = DiskLruCache.open(context.getCacheDir(), APP_VERSION, VALUE_COUNT, diskCacheSize);
        }catch(Exception ex){
            // cache could become corrupted or for some reason cannot be set, ignore
        }

    }

    /**
     * Writes a bitmap to a cache file.
     *
     * @param bitmap - Bitmap to write into cache
     * @param editor - editor for the Cache Entry
     * @return Returns the result of the write process
     *
     * @throws IOException Throws exception if an IO error occurs during write operation
     * @throws FileNotFoundException Throws exception if the cache file is not found
     */
    private boolean writeBitmapToFile( Bitmap bitmap, DiskLruCache.Editor editor ) throws IOException, FileNotFoundException {
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(editor.newOutputStream(0), BUFFER_SIZE);
            // PNG is lossless, so the quality value of 100 has no effect.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out );
        } finally {
            if ( out != null ) {
                out.close();
            }
        }
    }

    /**
     * Stores a bitmap in disk cache (DISK).
     *
     * @param key - Key used to store the Cache Entry
     * @param data - Bitmap to store in disk cache
     */
    @SuppressWarnings("resource")
    public void putBitmap( String key, Bitmap data ) {
        DiskLruCache.Editor editor = null;
        try {
            // convert key to SHA-1 to write in parts and not create long file names
            String cacheKey = convertToSHA(key);

            // get cache editor to write key
            editor = mDiskCache.edit( cacheKey );

            // editor could be null if another process is writting in that cache entry
            if ( editor == null )  return;

            // write the bitmap into the file
            if( writeBitmapToFile( data, editor ) ) {
                // msut flush the cache file
                mDiskCache.flush();

                // commit the file from disk
                editor.commit();

            } else {
                // something hapened, release the editor file
                editor.abort();
            }
        } catch (Exception e) {
            try {
                // something hapened, release the editor file
                if ( editor != null ) editor.abort();

            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Downloads an image from the given url and writes it to a cache file.
     *
     * @param url - file url
     * @param editor - editor for the Cache Entry
     * @return Returns the result of the write process
     *
     * @throws IOException Throws exception if an IO error occurs while closing the streams
     * @throws MalformedURLException Throws exception if the url is not valid
     */
    private boolean writeBitmapToFile( String url, DiskLruCache.Editor editor ) throws IOException,
            MalformedURLException {
        // Only spaces are escaped; any other reserved character must already be encoded in the
        // url.
        URL imageUrl = new URL(url.replace(" ","%20"));
        InputStream in = null;
        OutputStream out = null;
        try {
            BitmapFactory.Options bfOptions = new BitmapFactory.Options();
            // The first request only decodes bounds, so a response that is not an image returns
            // false before anything is written to the editor.
            bfOptions.inJustDecodeBounds = true;

            //OPEN CONECTION
            HttpURLConnection conn= (HttpURLConnection)imageUrl.openConnection();
            conn.setDoInput(true);
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(20000);
            conn.connect();

            //LOAD BOUNDS
            in = new ImageUtilities.FlushedInputStream(conn.getInputStream());
            BitmapFactory.decodeStream(in, null, bfOptions);
            in.close();
            in = null;

            // A width or height of zero or less means the body did not decode as an image.
            if(bfOptions.outHeight <= 0 || bfOptions.outWidth <= 0 ) return false;

            //OPEN CONNECTION
             conn= (HttpURLConnection)imageUrl.openConnection();
            conn.setDoInput(true);
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(20000);
            conn.connect();

            //WRITE PHOTO
            in = new ImageUtilities.FlushedInputStream(conn.getInputStream());
            out = new BufferedOutputStream(editor.newOutputStream(0), BUFFER_SIZE);

            byte[] bytes = new byte[BUFFER_SIZE ];
            // Raw bytes are copied unchanged, so this entry keeps the server's format instead of
            // the PNG written by putBitmap(String, Bitmap).
            for ( ; ; ) {
                int count = in.read(bytes);
                if ( count == -1 ) break;
                out.write(bytes, 0, count);
            }

            return true;
        } catch (Exception e) {

        } finally {
            if ( out != null ) out.close();
            if ( in != null ) in.close();
        }
        // Any failure in the try block returns false, which lets the caller fall back to another
        // url.
        return false;
    }

    /**
     * Stores a bitmap from the given url using FULL path IMAGE or the String + sufix, in disk cache (DISK)
     *
     * @param url - Url to retrieve image data
     * @param sufix - Sufix to url data to try downloading from that source
     */
    public boolean putBitmap( String url, String sufix ) {
        boolean result = false;
        DiskLruCache.Editor editor = null;
        try {
            // convert key to SHA-1 to write in parts and not create long file names
            String cacheKey = convertToSHA(url);

            // get cache editor to write key
            editor = mDiskCache.edit( cacheKey );

            // editor could be null if another process is writting in that cache entry
            if ( editor == null )  return result;

            // write the bitmap into the file
            if( writeBitmapToFile(url+sufix, editor) ||
                    writeBitmapToFile(url, editor)  ) {
                // must flush the cache file
                mDiskCache.flush();

                // commit the file from disk
                editor.commit();
                // True only once the entry is committed; a busy entry, two failed downloads or any
                // exception return false.
                result = true;

            } else {
                // something hapened, release the editor file
                editor.abort();
            }
        } catch (Exception e) {
            try {
                // something hapened, release the editor file
                if ( editor != null ) editor.abort();

            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * Retrieves a bitmap from disk cache (DISK). If the given key does not exist, will return null.
     *
     * @param key - Key to retrieve image from cache
     * @return Returns a Bitmap from cache or null if not found
     */
    public Bitmap getBitmap( String key ) {
        // Decodes at full size; null on a miss, an undecodable entry or any exception.
        Bitmap bitmap = null;
        BufferedInputStream buffIn = null;
        DiskLruCache.Snapshot snapshot = null;
        try {
            // convert key to SHA-1 to write in parts and not create long file names
            String cacheKey = convertToSHA(key);

            // get a cache snapshot for the key
            snapshot = mDiskCache.get( cacheKey );

            // if the snapshot returns null, there is no cache entry for the key
            if ( snapshot == null ) return null;

            // grab the snapshot input file
            final InputStream in = snapshot.getInputStream(0);
            if ( in != null ) {
                // convert it into a buffered input stream for decoding
                buffIn = new BufferedInputStream(in, BUFFER_SIZE);

                // decode the buffered stream into a bitmap object, ok to pass a null output option
                bitmap = BitmapFactory.decodeStream( buffIn );
            }
        } catch (Exception e) {

        } finally {
            // close the snapshot
            if ( snapshot != null )  snapshot.close();

            // close input stream
            if ( buffIn != null ) {
                try {
                    buffIn.close();
                } catch (Exception ignored) {
                }
            }
        }
        return bitmap;
    }

    /**
     * Retrieves a bitmap from disk cache (DISK), subsampled according to the request.
     *
     * @param imgreq - request holding the url and the wanted size
     * @return Returns a Bitmap from cache or null if not found or not decodable
     */
    @SuppressWarnings("resource")
    public Bitmap getBitmap(ImageManager.ImageRequest imgreq) {
        Bitmap bitmap = null;
        BufferedInputStream buffIn = null;
        DiskLruCache.Snapshot snapshot = null;
        try {
            // convert key to SHA-1 to write in parts and not create long file names
            // get a cache snapshot for the key
            snapshot = mDiskCache.get(convertToSHA(imgreq.url));

            // if the snapshot returns null, there is no cache entry for the key
            if (snapshot == null) return null;

            // grab the snapshot input file
            InputStream in = snapshot.getInputStream(0);

            // A stream cannot be rewound, so the entry is confirmed here, then the snapshot is
            // closed and reopened for each decoding pass.
            if (in == null) return null;

            // the entry exists, release it before reading the bounds
            in.close();
            snapshot.close();
            snapshot = null;

            BitmapFactory.Options bfOptions = new BitmapFactory.Options();
            // screenRatio takes precedence over width and height; if neither applies, inSampleSize
            // stays at its default and the image decodes at full size.
            if(imgreq.screenRatio) {
                bfOptions.inJustDecodeBounds = true;
                snapshot = mDiskCache.get(convertToSHA(imgreq.url));
                in = snapshot.getInputStream(0);
                buffIn = new BufferedInputStream(in, BUFFER_SIZE);

                BitmapFactory.decodeStream( buffIn, null, bfOptions);
                buffIn.close();
                buffIn = null;

                snapshot.close();
                snapshot = null;

                bfOptions.inSampleSize= ImageUtilities.calculateInSampleRatio(bfOptions);
                bfOptions.inJustDecodeBounds = false;
            }else if(imgreq.width > 0 && imgreq.height > 0) {
                bfOptions.inJustDecodeBounds = true;
                snapshot = mDiskCache.get(convertToSHA(imgreq.url));
                in = snapshot.getInputStream(0);
                buffIn = new BufferedInputStream(in, BUFFER_SIZE);

                BitmapFactory.decodeStream( buffIn, null, bfOptions);
                buffIn.close();
                buffIn = null;

                snapshot.close();
                snapshot = null;

                bfOptions.inSampleSize= ImageUtilities.calculateInSampleSize(bfOptions, imgreq.width, imgreq.height);
                bfOptions.inJustDecodeBounds = false;
            }

            // convert key to SHA-1 to write in parts and not create long file names
            // get a cache snapshot for the key
            snapshot = mDiskCache.get(convertToSHA(imgreq.url));

            // grab the snapshot input file
            in = snapshot.getInputStream(0);

            // convert it into a buffered input stream for decoding
            buffIn = new BufferedInputStream(in, BUFFER_SIZE);

            //OPT CODE
            bfOptions.inDither=false;                     //Disable Dithering mode
            bfOptions.inPurgeable=true;                   //Tell to gc that whether it needs free memory, the Bitmap can be cleared
            bfOptions.inInputShareable=true;              //Which kind of reference will be used to recover the Bitmap data after being clear, when it will be used in the future
            bfOptions.inTempStorage=new byte[BUFFER_SIZE];
            bitmap = BitmapFactory.decodeStream(in, null, bfOptions);

        } catch (OutOfMemoryError oome) {

        } catch (Exception e) {

        } finally {
            // close the snapshot
            if (snapshot != null)  snapshot.close();

            // close input stream
            if (buffIn != null) {
                try {
                    buffIn.close();
                } catch (Exception ignored) {
                }
            }
        }

        return bitmap;
    }

    /**
     * Indicates if the key entry exists in cache (DISK).
     *
     * @param key - Key to check if exists in cach
     * @return Returns true if the key entry exists in cache (DISK), false otherwise
     */
    public boolean containsBitmap(String key) {
        // A hit opens a snapshot that is closed again before returning.
        boolean contains;
        DiskLruCache.Snapshot snapshot = null;
        try {
            // convert key to SHA-1 to write in parts and not create long file names
            String cacheKey = convertToSHA(key);

            // get a cache snapshot for the key
            snapshot = mDiskCache.get( cacheKey );

            // if the snapshot returns null, there is no cache entry for the key
            contains = snapshot != null;
        } catch (Exception e) {
            contains = false;
        } finally {
            // close the snapshot
            if ( snapshot != null )  snapshot.close();
        }
        return contains;
    }

    /**
     * Remove a cache entry using the key name
     *
     * @param file - String containing the key value to search for a cache entry and remove it from cache
     */
    public void removeFile( String file ) {
        try {
            // The key is used as given, not hashed; pass convertToSHA(key) to remove an entry
            // written by putBitmap.
            mDiskCache.remove( file );
        } catch ( Exception ignored ) {
        }
    }

    /**
     * Deletes ALL files in the application 's cache directory.
     */
    public void clearCache() {
        try {
            mDiskCache.delete();
        } catch ( Exception ignored ) {
        }
    }

    /**
     * Generates a SHA-1 value from a given String.
     *
     * @param text - Any regular String object
     * @return Returns the SHA-1 value of the given String
     */
    public static String convertToSHA( String text ) {
        // A null text throws NullPointerException, which this catch does not handle; callers here
        // catch it.
        String sha = "";
        try {
            MessageDigest crypt = MessageDigest.getInstance("SHA-1");
            crypt.reset();
            crypt.update( text.getBytes( "UTF-8" ) );
            // SHA-1 yields 20 bytes, so the key is 40 lowercase hex characters regardless of url
            // length.
            sha = byteToHex( crypt.digest() );
        } catch ( NoSuchAlgorithmException| UnsupportedEncodingException ignored ) {
        }
        return sha;
    }

    /**
     * Returns a hex formatted value of the given byte Array.
     *
     * @param hash - Any byte array
     * @return Returns a hex formatted value of the given byte Array.
     */
    private static String byteToHex( final byte[] hash ) {
        Formatter formatter = new Formatter();
        for ( byte b : hash ) {
            // The byte is formatted as unsigned: -1 gives "ff" and 10 gives "0a", always two
            // characters.
            formatter.format("%02x", b);
        }
        String result = formatter.toString();
        formatter.close();
        return result;
    }
}
