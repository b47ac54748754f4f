/*
 * Lists the files of a folder under the internal files directory, preferring a locale-suffixed
 * copy of the folder when one exists, optionally keeping only given extensions. Each file becomes
 * an element with a readable name, its full path and, if a matching "_THUMB" file exists, a
 * thumbnail path. Thumbnail files themselves are never listed.
 */
package com.minevel.LocalContentSources;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.minevel.CoreServices.CoreGlobalSettings;
import com.minevel.CoreServices.DebugClass;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/*
 * LocalContentSourceResources
 *
 * It retrieves resources from a given folder, optionally filtered by file extension.
 *
 *
 */

public class LCSResources extends LocalContentSource {

    @Override
    public void retrieve(){

        replaceables=new String[]{"n","url","i"};
        params=params!=null?params:"";
        // params reads "folder::ext1::ext2"; only a value containing "::" supplies a folder,
        // otherwise the list is just [""] and the root directory is listed unfiltered.
        final ArrayList<String> filters=new ArrayList<>(Arrays.asList(params.contains("::")?params.split("::",-1):new String[]{""}));
        String folder=filters.get(0);

        String documentsDirectory = CoreGlobalSettings.getIntFilesDir()+folder;
        String grabbedfrom=folder;

        // For folder "docs" and locale "en", "docs_en" is used when it is a directory.
        File f=new File(documentsDirectory+"_"+CoreGlobalSettings.getLocale());
        if(f.isDirectory())
        {
            documentsDirectory+="_"+CoreGlobalSettings.getLocale();
            grabbedfrom+="_"+CoreGlobalSettings.getLocale();
        }
        DebugClass.Log("Listing files from directory "+documentsDirectory);

        // After dropping the folder, what remains are the allowed extensions, e.g. ["pdf","txt"].
        filters.remove(0);
        ArrayList<String> fileList;

        if(filters.size()>0) {
            DebugClass.Log("Filtering files with extensions: " + filters.toString());
            try {
                fileList = new ArrayList<>(Arrays.asList(new File(documentsDirectory).list(new FilenameFilter() {

                    @Override
                    public boolean accept(File dir, String filename) {
                        // The extension is taken from the file's URI and must equal a listed
                        // extension exactly.
                        return (filters.contains(MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(
                                new File(filename)).toString())));
                    }

                })));

            } catch (Exception e) {
                // list() returns null for a missing or unreadable directory; building the list
                // from it throws and leaves an empty list.
                fileList=new ArrayList<>();
            }
        }
        else {
            try {
                fileList = new ArrayList<>(Arrays.asList(new File(documentsDirectory).list()));
            } catch (Exception e) {
                fileList=new ArrayList<>();
            }
        }

        DebugClass.Log("Files found: "+fileList.toString());

        for(int i=0;i<fileList.size();i++)
        {
            String path=fileList.get(i);
            // Any name containing "_THUMB" is treated as a thumbnail and skipped.
            if(!path.contains("_THUMB"))
            {
                // The name drops only the last extension and rejoins the rest: "my_file.v2.pdf"
                // gives "my_file.v2", shown as "my file.v2"; "readme" stays as is.
                ArrayList<String> nameComponents=new ArrayList<String>(Arrays.asList(path.contains(".")?path.split("\\.",-1):new String[]{path}));
                if(nameComponents.size()>1)
                    nameComponents.remove(nameComponents.size()-1);
                String name="";
                for(int j=0;j<nameComponents.size();j++)
                    name+=nameComponents.get(j)+".";
                // Removes the trailing dot the loop appends after the last part.
                name=name.substring(0,name.length()-1);
                name=name.replace("_"," ");
                HashMap<String,Object> element=new HashMap<>();
                element.put("url",documentsDirectory+"/"+path);
                element.put("n", name);

                File t=new File(documentsDirectory+"/"+path+"_THUMB");
                if(t.exists())
                    element.put("i",documentsDirectory+"/"+path+"_THUMB");
                // Uses the list made in the base constructor.
                parsedElements.add(element);
            }
        }
        super.respond();
    }

}
