package com.minevel.Main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.GenericViews.GenericViewController;

/**
 * The screen for a view type code that no controller handles (UtilitiesClass.getViewControllerOfType
 * falls back to it): "", "navbar", "t" outside the start, or an unknown code. It behaves as any
 * other screen for navigation (it can be pushed, replaced and found by its avi) and, when it has
 * a configuration, shows which type was asked for: "Test: <viewType>".
 */
public class Test extends GenericViewController {

    private String viewType = "";
    private TextView label;

    public Test(Context context) {
        super(context);
    }

    public Test(MainActivity context, Intent intent) {
        super(context, intent);
        String type = intent.getStringExtra("viewType");
        viewType = type != null ? type : "";
    }

    @Override
    public View initializeChild() {
        label = new TextView(parentActivity != null ? parentActivity : getContext());
        label.setGravity(Gravity.CENTER);
        label.setTextColor(Color.DKGRAY);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        label.setTypeface(ACoreServices.fontNamed("default"));
        label.setText(text());
        return label;
    }

    @Override
    public void configureChild() {
        if (label != null) {
            label.setText(text());
        }
    }

    private String text() {
        return "Test: " + viewType;
    }
}
