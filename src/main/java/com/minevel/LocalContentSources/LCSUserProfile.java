/*
 * Builds either the signed-in user's own profile screen or another user's profile, chosen by
 * source, filling parsedElements and parsedSections side by side. Each section map's
 * "elementsCount" equals the number of element rows added for it, in the same order. The own
 * profile has an optional user row, a favourites row unless params is "justlogin", and one login
 * or logout row per user manager adapter. Another user's profile is fetched as XML, giving a user
 * row, one row per activity, and a link row for each adapter the user has an ID for. Both paths
 * end in super.retrieve(), which runs respond().
 */
package com.minevel.LocalContentSources;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.DebugClass;
import com.minevel.DataManagement.DataRequest;
import com.minevel.DataManagement.XMLGetter;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.Main.GlobalSettings;
import com.minevel.UserManager.UserManagerAdapter;
import com.minevel.Utilities.UtilitiesClass;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/*
 * LocalContentSourceUserProfile
 *
 * It builds either the own user profile or some other user's profile. For the own profile,
 * it builds an element and section list for the different user manager adapters. For another
 * user's profile, it downloads the user XML file.
 *
 *
 */

public class LCSUserProfile extends LocalContentSource {

    public void buildUserProfile(){

        XMLGetter xmlGetter=new XMLGetter();
        // A "dyn:" prefix on params is removed before it goes into the path.
        // The server's base is main.xml's "uapi" (user API endpoint), "https://api.example/" when not given.
        String base=GlobalSettings.userApiEndpoint!=null&&GlobalSettings.userApiEndpoint.length()>0?GlobalSettings.userApiEndpoint:"https://api.example/";
        // With params "dyn:42" the path part becomes "xml/user/42", followed by the app ID.
        String url=base+"d.php?type=xaction&act=getfile&path=xml/user/"+params.replace("dyn:","")+"&appid="+ACoreServices.getAppID();

        DataRequest dataRequest = new DataRequest(url,null,null);
        // The download runs synchronously on the calling thread; its response bytes are used right
        // away.
        byte[] content = xmlGetter.FileGrab(dataRequest,null).response;

        String XMLContents="";
        // A null response body is parsed as an empty document.
        if(content!=null)
            XMLContents=new String(content);
        DebugClass.Log("Finished loading, data received: "+XMLContents);
        // "cfg" and "e" are the two keys read back from the result below.
        HashMap<String,Object> contents=xmlGetter.XMLParser("main.xml",XMLContents,new ArrayList<>(Arrays.asList("cfg","e"))).responseHashMap;
        xmlGetter.cleanup();

        // Only the first "cfg" entry is used for the profile fields.
        // With no "cfg" entry, an empty config is used.
        ArrayList<HashMap<String,Object>> configList=UtilitiesClass.getWrapper(contents,"cfg");
        HashMap<String,Object> parsedConfigs=configList.size()>0?configList.get(0):new HashMap<String,Object>();
        ArrayList<HashMap<String,Object>> parsedActivities=UtilitiesClass.getWrapper(contents,"e");

        HashMap<String,Object> temp=new HashMap<>();
        temp.put("n",parsedConfigs.get("usrn"));
        // A missing "usri" gives an empty image value.
        temp.put("i",GenericViewController.getVarValueString(parsedConfigs, parsedConfigs, "usri", ""));
        parsedElements.add(temp);

        HashMap<String,Object> temp1=new HashMap<>();
        // The user's own row and one row per activity.
        temp1.put("elementsCount",""+(parsedActivities.size()+1));
        parsedSections.add(temp1);

        for(int i=0;i<parsedActivities.size();i++)
        {
            HashMap<String,Object> activity=parsedActivities.get(i);
            HashMap<String,Object> temp2=new HashMap<>();
            temp2.put("n",activity.get("n"));
            parsedElements.add(temp2);
        }

        int linksFound=0;

        for(int i=0;i<GlobalSettings.userManager.adapters.size();i++)
        {
            UserManagerAdapter adapter=GlobalSettings.userManager.adapters.get(i);

            // Only adapters whose uid name is present in the user's config get a link row, with
            // that ID passed as "pr" to the "surl:" action.
            if(parsedConfigs.get(adapter.uidName())!=null){
                HashMap<String,Object> temp2=new HashMap<>();
                temp2.put("n",adapter.userProfileText());
                temp2.put("i",adapter.descriptiveImage());
                temp2.put("a","surl:");
                temp2.put("pr",parsedConfigs.get(adapter.uidName()));
                parsedElements.add(temp2);
                linksFound++;
            }
        }

        // The links section is added only when at least one adapter matched, so its count never is
        // zero.
        if(linksFound>0)
        {
            HashMap<String,Object> temp2=new HashMap<>();
            temp2.put("elementsCount",linksFound);
            temp2.put("scs","yes");
            temp2.put("sn","Profile links");
            parsedSections.add(temp2);
        }
        // The base retrieve() runs respond(), which fills templates and passes rows and sections
        // to the delegate.
        super.retrieve();
    }

    public void buildOwnProfile(){

        // The user's own row and its one-element section appear only when signed in.
        if(GlobalSettings.userManager.isLogged())
        {

            HashMap<String,Object> temp=new HashMap<>();
            temp.put("n",GlobalSettings.userManager.userData.get("name"));
            temp.put("i",GlobalSettings.userManager.userData.get("pic"));
            parsedElements.add(temp);

            HashMap<String,Object> temp1=new HashMap<>();
            temp1.put("elementsCount","1");
            parsedSections.add(temp1);

        }

        //Section with a favorite button
        if(!params.equals("justlogin"))
        {
            // Left out when params is "justlogin".
            HashMap<String,Object> temp=new HashMap<>();
            temp.put("n","Your favorites");
            temp.put("i",GlobalSettings.shareParams.get("alfvi"));
            temp.put("a","sfavourites");

            parsedElements.add(temp);

            HashMap<String,Object> temp1=new HashMap<>();
            temp1.put("elementsCount","1");
            parsedSections.add(temp1);

        }

        for(int i=0;i<GlobalSettings.userManager.adapters.size();i++)
        {
            UserManagerAdapter adapter=GlobalSettings.userManager.adapters.get(i);
            HashMap<String,Object> temp=new HashMap<>();
            // The text follows each adapter's current state: login text while signed out, logout
            // text while signed in; "pr" names the adapter for the "tl:" action.
            temp.put("n",!adapter.isLogged?adapter.loginText():adapter.logoutText());
            temp.put("i",adapter.descriptiveImage());
            temp.put("a","tl:");
            temp.put("pr",adapter.uidName());
            parsedElements.add(temp);
        }


        HashMap<String,Object> temp=new HashMap<>();
        // One row was added per adapter above, so the count matches; with no adapters this section
        // still appears with count "0".
        temp.put("elementsCount",""+GlobalSettings.userManager.adapters.size());
        temp.put("scs","yes");
        temp.put("sn","Login options");

        parsedSections.add(temp);

        super.retrieve();
    }

    @Override
    public void retrieve(){
        // These keys are set to "" in respond() when missing, so their placeholders never remain
        // literal.
        replaceables=new String[]{"n","d","i","a","pr","prod","l","bdg"};
        // Any source other than "own" is treated as another user's profile, with params naming
        // that user.
        if(source.equals("own"))
            buildOwnProfile();
        else
            buildUserProfile();
    }
}
