/*
 * Loads the stored favourites for each category named in params and hands them to respond() for
 * template filling. Before the rows of each non-empty category it adds a header element whose
 * "appc_favs_type" carries the category name, and each stored row is tagged with its category and
 * a "key" value. Categories with no stored favourites add nothing, not even a header.
 */
package com.minevel.LocalContentSources;

import com.minevel.CoreServices.ACoreServices;

import java.util.ArrayList;
import java.util.HashMap;

/*
 * LocalContentSourceFavorites
 *
 * It retrieves favorites from shared preferences, grouped by category.
 *
 *
 */

public class LCSFavorites extends LocalContentSource {


    @Override
    public void retrieve(){
        replaceables=new String[]{"n","d","i","a","pr","prod","l","n2","itm","user","url","li","content","ai","qt","unit","key"};
        String[] cats;
        // The -1 limit keeps empty trailing parts, so "news::sports::" yields three categories,
        // the last one empty.
        if (params.contains("::")){
            cats=params.split("::",-1);
        }
        else
        {
            cats = new String[1];
            cats[0]=params;
        }
        parsedElements=new ArrayList<>();
        for (int i=0;i<cats.length;i++)
        {
            String cat=cats[i];
            // The preference key is "appc_favs" plus the category name, e.g. "appc_favs" + "news"
            // gives "appc_favsnews"; a null category reads plain "appc_favs".
            ArrayList<HashMap<String,Object>> results=(ArrayList<HashMap<String,Object>>)ACoreServices.getFromSharedPreferences("appc_favs"+(cat!=null?cat:""), new ArrayList<HashMap<String,Object>>());
            if (results.size()>0)
            {
                HashMap<String,Object> header=new HashMap<>();
                // respond() strips the "appc_favs_catheader" prefix and matches this header only
                // to a template whose type is "catheader_" plus the category.
                header.put("appc_favs_type", "appc_favs_catheader" + cat);
                parsedElements.add(header);
                for(int j=0;j<results.size();j++){
                    HashMap<String,Object> element=results.get(j);
                    // Rows are changed in place inside the list returned from preferences; a
                    // missing stored key becomes "" so "[key]" placeholders are blanked.
                    if(element.get("appc_favs_key")!=null)
                        element.put("key",element.get("appc_favs_key"));
                    else
                        element.put("key","");
                    element.put("cat",cat);
                    // respond() copies it to the rows, so a row can be deleted from its category.
                    element.put("appc_favs_index",""+j);
                }
                parsedElements.addAll(results);
            }
        }
        super.respond();

    }

}
