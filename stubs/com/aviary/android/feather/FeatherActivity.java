// Stand-in for the Aviary photo editor activity com.aviary.android.feather.FeatherActivity (not the real SDK). No
// editor: it applies no edit and finishes at once. The input image (the intent's data) is the result: when the
// intent names an "output" file, the input is copied there (a local file or content: input; an http input is
// not fetched) and the result is RESULT_OK with the output uri as data; when nothing can be copied the input
// uri itself is returned. Without an input image the result is RESULT_CANCELED. Started for a result by
// MainActivity, GenericViewController and PhotoGalleryViewController. Must be declared in the app manifest.
package com.aviary.android.feather;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FeatherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        Uri input = request == null ? null : request.getData();
        if (input == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Uri output = request.getParcelableExtra("output");
        Uri result = input;
        if (output != null && output.getPath() != null) {
            if (sameFile(input, output)) {
                result = output;
            } else if (copy(input, new File(output.getPath()))) {
                result = output;
            }
        }
        setResult(RESULT_OK, new Intent().setData(result));
        finish();
    }

    private static boolean sameFile(Uri input, Uri output) {
        boolean localInput = input.getScheme() == null || "file".equals(input.getScheme());
        return localInput && input.getPath() != null && new File(input.getPath()).equals(new File(output.getPath()));
    }

    private boolean copy(Uri input, File destination) {
        String scheme = input.getScheme();
        InputStream in = null;
        OutputStream out = null;
        try {
            if (scheme == null || "file".equals(scheme)) {
                in = new FileInputStream(input.getPath());
            } else if ("content".equals(scheme)) {
                in = getContentResolver().openInputStream(input);
            } else {
                return false;
            }
            if (in == null) {
                return false;
            }
            File parent = destination.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            out = new FileOutputStream(destination);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Nothing more to do.
            }
        }
    }
}
