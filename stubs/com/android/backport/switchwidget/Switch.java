// Stand-in for the switch backport class com.android.backport.switchwidget.Switch (an ICS-style on/off switch
// for old Android versions). Own code written from the caller (GenericViews/FormViewCustomAdapter.java), not
// the backport: the framework's android.widget.Switch has every member the project uses (setTextOn, setTextOff,
// setOnCheckedChangeListener, setChecked, layout params, padding), so this is a plain subclass of it.
package com.android.backport.switchwidget;

import android.content.Context;
import android.os.Build;

public class Switch extends android.widget.Switch {

    public Switch(Context context) {
        super(context);
        // The backport showed its on/off labels on the thumb; the framework switch from Android 5.0
        // on only does so when asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setShowText(true);
        }
    }
}
