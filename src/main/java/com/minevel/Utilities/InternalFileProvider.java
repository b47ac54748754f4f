package com.minevel.Utilities;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Lets other apps read the photos of a form, which are kept in the app's internal files
 * ("<files dir>form-<gid>/<key>.jpg") where they cannot reach them. The e-mail action
 * (e_t_b_gid_) points imgsLocation at the form's folder and attaches
 * content://AUTHORITY/<key>.jpg for each photo; the mail app then opens them here.
 *
 * Only plain files directly inside imgsLocation, itself inside the app's files dir, are served,
 * read-only; other paths, writes and changes are refused. Manifest entry (the mail app gets read access through the grant the
 * framework adds to the send intent's attachments):
 * <provider android:name="com.minevel.Utilities.InternalFileProvider"
 *     android:authorities="com.minevel.Dolphin.InternalFileProvider"
 *     android:exported="false" android:grantUriPermissions="true" />
 */
public class InternalFileProvider extends ContentProvider
{
    public static final String AUTHORITY = "com.minevel.Dolphin.InternalFileProvider";

    /**
     * Folder whose files are served, ending with "/". Null serves nothing.
     */
    public static String imgsLocation = null;

    private static final String[] DEFAULT_COLUMNS = { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };

    @Override
    public boolean onCreate()
    {
        return true;
    }

    /**
     * The file the uri names, or null when it names none that may be served: the last path
     * segment must be a plain file name of a regular file directly inside imgsLocation.
     */
    private File fileForUri(Uri uri)
    {
        String location = imgsLocation;
        if (uri == null || location == null)
        {
            return null;
        }

        String name = uri.getLastPathSegment();
        if (name == null || name.length() == 0 || name.contains("/") || name.equals(".") || name.equals(".."))
        {
            return null;
        }

        try
        {
            File folder = new File(location).getCanonicalFile();
            File file = new File(folder, name).getCanonicalFile();
            if (!folder.equals(file.getParentFile()) || !file.isFile() || !isInsideFilesDir(folder))
            {
                return null;
            }
            return file;
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /**
     * True when folder lies inside the app's internal files dir, the only place served from.
     */
    private boolean isInsideFilesDir(File folder) throws IOException
    {
        if (getContext() == null || getContext().getFilesDir() == null)
        {
            return false;
        }
        File filesDir = getContext().getFilesDir().getCanonicalFile();
        for (File f = folder; f != null; f = f.getParentFile())
        {
            if (f.equals(filesDir))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        if (mode != null && !mode.equals("r"))
        {
            throw new FileNotFoundException("Read only: " + uri);
        }

        File file = fileForUri(uri);
        if (file == null)
        {
            throw new FileNotFoundException("No such file: " + uri);
        }

        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Answers the attachment's name and size, which mail apps ask for before reading it.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        File file = fileForUri(uri);
        if (projection == null)
        {
            projection = DEFAULT_COLUMNS;
        }

        MatrixCursor cursor = new MatrixCursor(projection, 1);
        if (file == null)
        {
            return cursor;
        }

        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++)
        {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i]))
            {
                row[i] = file.getName();
            }
            else if (OpenableColumns.SIZE.equals(projection[i]))
            {
                row[i] = file.length();
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri)
    {
        String name = (uri != null) ? uri.getLastPathSegment() : null;
        if (name != null)
        {
            int dot = name.lastIndexOf('.');
            if (dot >= 0)
            {
                String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
                if (type != null)
                {
                    return type;
                }
                if (name.substring(dot + 1).equalsIgnoreCase("jpg"))
                {
                    return "image/jpeg";
                }
            }
        }
        return "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        throw new UnsupportedOperationException("Read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException("Read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException("Read only");
    }
}
