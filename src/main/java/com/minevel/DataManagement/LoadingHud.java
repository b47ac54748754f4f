package com.minevel.DataManagement;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.minevel.CoreServices.ACoreServices;

/**
 *
 * Loading HUD Class inherited from DialogFragment
 * Used to handle the LoadingHud processing
 *
 */
public class LoadingHud extends DialogFragment {

    /**
     * One shared fragment backs every loading HUD.
     */
    private static LoadingHud instance = null;

    /**
     *
     * Grab the current Loading HUD instance
     *
     * @return The static instance of the Loading HUD element if present
     */
    public static LoadingHud getInstance() {
        return instance;
    }

    /**
     *
     * Creates and assigns the loading text in the HUD element and returns the
     * created HUD object, can be set to visible to be used.
     *
     * @param text - loading text to use in the HUD element
     * @return The created HUD object with the added loading text
     */
    public static LoadingHud getInstance(String text) {
        // The same fragment is reused, so each call replaces its text arguments.
        if (instance == null) {
            instance = new LoadingHud();
            instance.setArguments(new Bundle());
        }
        Bundle args = instance.getArguments();
        // A null text falls back to "Loading", the same default as HudManager.showHud().
        args.putString("loadingText", text == null ? "Loading" : text);

        return instance;
    }

    /**
     *
     * Overridden method from the Android DialogFragment class
     * Handles the creation of the Loading dialog element
     *
     * @param savedInstanceState - Bundle instance containing the stored instance state
     * @return - The current Dialog fragment element
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        ProgressDialog progress;
        // The Holo dark theme constant exists only from API 11.
        if (android.os.Build.VERSION.SDK_INT < 11) {
            progress = new ProgressDialog(getActivity());
        } else {
            progress = new ProgressDialog(getActivity(), ProgressDialog.THEME_HOLO_DARK);
        }
        progress.setTitle("");
        progress.setMessage(getArguments().getString("loadingText"));
        progress.setIndeterminate(true);
        // The dialog cannot be cancelled by touch or the back key, so only HudManager.hideHud
        // removes it.
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Returning true consumes the back key.
                    return true;
                }
                return false;
            }
        });
        return progress;
    }

    /**
     *
     * Overridden method from the Android DialogFragment Class
     * Used to handle display the Dialog Fragment and applying the "default" font
     *
     * @param manager - FragmentManage instance to be used for the display of the current dialog fragment
     * @param tag - String containing the tag for the created DialogFragment
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
        // super.show commits a fragment transaction that runs later, so the dialog may not exist
        // yet. In that case the font is applied in onStart.
        if (getDialog() != null) {
            ((TextView) getDialog().findViewById(android.R.id.message)).setTypeface(ACoreServices.fontNamed("default"));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            ((TextView) getDialog().findViewById(android.R.id.message)).setTypeface(ACoreServices.fontNamed("default"));
        }
    }
}
