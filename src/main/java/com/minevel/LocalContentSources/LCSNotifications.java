/*
 * Turns the stored local notifications into elements holding the alert text, both dates formatted
 * as strings, and the uid, then calls respond(). params, when present, is the date pattern used
 * for both dates.
 */
package com.minevel.LocalContentSources;

import com.minevel.CoreServices.ACoreServices;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/*
 * LocalContentSourceNotifications
 *
 * It lists the stored local notifications.
 *
 *
 */

public class LCSNotifications extends LocalContentSource {

    /**
     * Serializable so the whole list can be kept in and read back from shared preferences.
     */
    public static class LocalNotification implements Serializable{
        public String alertBody;
        public Date finalDate;
        public Long fireDate;
        public String uid;
    }

    @Override
    public void retrieve(){
        replaceables=new String[]{"n","d","df","uid"};
        ArrayList<LocalNotification> elements=(ArrayList<LocalNotification>)ACoreServices.getFromSharedPreferences("appc_notifs",new ArrayList<LocalNotification>());

        for(int i=0;i<elements.size();i++){
            LocalNotification aNotif=elements.get(i);
            // Notifications without a final date are skipped entirely.
            if(aNotif.finalDate!=null)
            {
                SimpleDateFormat dateFormat;
                // Empty or null params falls back to "dd-MM-yyyy"; otherwise "Y" becomes "y" so
                // "dd/MM/YYYY" formats the calendar year rather than the week-based year.
                if(params==null||params.equals(""))
                    dateFormat = new SimpleDateFormat("dd-MM-yyyy",Locale.US);
                else
                    dateFormat = new SimpleDateFormat(params.replace("Y","y"),Locale.US);

                String d=dateFormat.format(aNotif.finalDate);
                // fireDate is a Long; DateFormat.format(Object) accepts a Number and reads it as
                // epoch milliseconds.
                String df=dateFormat.format(aNotif.fireDate);

                // respond() leaves parsedElements null, so a later retrieve() on the same object
                // needs a new list here.
                if(parsedElements==null)
                    parsedElements=new ArrayList<>();

                HashMap<String,Object> temp=new HashMap<>();
                temp.put("n",aNotif.alertBody);
                temp.put("d",d);
                temp.put("df",df);
                temp.put("uid",aNotif.uid);
                parsedElements.add(temp);
            }
        }
        super.respond();
    }
}
