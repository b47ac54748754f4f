/*
 * Supplies one button per registered provider adapter in the global user manager list, for the
 * share dialog. Each button shows its adapter's shareText. A tap dismisses the dialog, stores the
 * button's text as "provider" in the share map given at construction, and passes the map to
 * loginAndExecuteShare, which matches that value against shareText.
 */
package com.minevel.UserManager;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.minevel.Dolphin.R;
import com.minevel.Main.GlobalSettings;
import com.minevel.ViewsCustomFont.ButtonCustomFont;

import java.util.HashMap;

public class SocialShareDialogAdapter extends BaseAdapter {

    private Context context;
    private SocialShareDialog ssd;
    private HashMap<String,Object> shareItem;

    public SocialShareDialogAdapter(Context context, SocialShareDialog sd, HashMap<String,Object> shareI) {
        this.context = context;
        this.ssd = sd;
        this.shareItem = shareI;
    }

    @Override
    public Object getItem(int position) {
        // Item and count both read the live global adapter list, so the rows follow registration
        // order.
        return GlobalSettings.userManager.adapters.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getCount() {
        return GlobalSettings.userManager.adapters.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ButtonCustomFont b;
        ButtonCustomFont font;

        if (convertView == null) {
            b = new ButtonCustomFont(context);
            b.setBackgroundResource(R.drawable.close_button_selector);
            b.setTextColor(Color.WHITE);
            AbsListView.LayoutParams params = new AbsListView.LayoutParams( AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
            b.setLayoutParams(params);
            if (!GlobalSettings.deviceIsTablet) {
                // Phone height scales with the image ratio, e.g. a ratio of 1.5 gives 60 pixels;
                // tablets use a fixed 70.
                b.getLayoutParams().height = (int) (40 *  GlobalSettings.ratioForImages);
            } else {
                b.getLayoutParams().height = 70;
            }
            font = b;
            // The listener is attached once per new button and reads the text at tap time, so a
            // recycled button reports the provider it currently shows.
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ssd.dismiss();
                    } catch (Exception ex) {
                        // do nothing
                    }
                    shareItem.put("provider",font.getText());
                    GlobalSettings.userManager.loginAndExecuteShare(shareItem);
                }
            });
            convertView = b;
        } else {
            b = (ButtonCustomFont)convertView;
        }


        //set text
        UserManagerAdapter adp = GlobalSettings.userManager.adapters.get(position);
        // Runs for new and recycled views alike, which rebinds the label to this position.
        b.setCustomText(adp.shareText());
        return convertView;
    }
}
