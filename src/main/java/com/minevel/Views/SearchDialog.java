/*
 * Shows a dialog that collects search text and sends it to one of two targets. Which target is
 * used depends on which getInstance overload ran last. The map-controller overload clears the
 * action map, so the text goes to locsearch. The action overload stores a map, and the text is put
 * under "sch" and posted through xActionManager. Both targets sit in static fields shared by the
 * single instance. The search button and the keyboard search action submit. A tap on the outer
 * layout, or Back, only dismisses.
 */
package com.minevel.Views;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minevel.DataManagement.DataRequest;
import com.minevel.Dolphin.R;
import com.minevel.GenericViews.MapViewController;
import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.xActionManager;
import com.makeramen.RoundedImageView;

import java.util.HashMap;

public class SearchDialog extends DialogFragment {

	/**
	 * When non-null, submissions post this map as an action, and mapViewController is ignored.
	 */
	private static HashMap<String, Object> xAction = null;
	private static MapViewController mapViewController = null;

	private static SearchDialog instance = null;

	/**
	 * Leaves mapViewController as it was, but a non-null xAction always takes precedence over it
	 * on submit.
	 */
	public static SearchDialog getInstance(HashMap<String, Object> action) {
		if (instance == null)
			instance = new SearchDialog();

		xAction = action;

		return instance;

	}

	/**
	 * Clearing xAction is required here. Otherwise a map stored by an earlier call would still win
	 * over the map controller.
	 */
	public static SearchDialog getInstance(MapViewController mapviewcontroller) {
		if (instance == null) instance = new SearchDialog();

		mapViewController = mapviewcontroller;
		xAction = null;

		return instance;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = null;

		// The themed Builder constructor exists only from API 11, so older devices get the default
		// theme.
		if (android.os.Build.VERSION.SDK_INT < 11)
			builder = new AlertDialog.Builder(getActivity());

		else
			builder = new AlertDialog.Builder(getActivity(),
					AlertDialog.THEME_HOLO_DARK);

		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();

		View alertView = inflater.inflate(R.layout.searchdialog, null);

		final LinearLayout searchLayout = (LinearLayout) alertView.findViewById(R.id.SearchLayout);
		final SearchText searchText = (SearchText) alertView.findViewById(R.id.searchText);
		final RoundedImageView searchButton = (RoundedImageView) alertView.findViewById(R.id.searchButton);


		searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				// Sets the input mode on the host activity's window, so the keyboard stays up
				// while the field has focus.
				if (hasFocus)
					getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
		});

		searchText.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// Returning false lets Back continue to default handling after the dismiss.
				if (keyCode == KeyEvent.KEYCODE_BACK) {

					try {

						// Any exception from dismiss is swallowed, so the key listener still
						// returns normally.
						dismiss();

					} catch (Exception e) {}

				}

				return false;
			}
		});

		// Focus is requested after the focus listener is attached, so the keyboard mode is applied
		// as the dialog opens.
		searchText.requestFocus();

		// A tap on the surrounding layout cancels: it hides the keyboard and dismisses without
		// searching.
		searchLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {


				InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(searchText.getWindowToken(), 0);

				try {

					dismiss();

				} catch (Exception e) {}
			}
		});

		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(searchText.getWindowToken(), 0);

				// For example, text "pizza" puts "sch" = "pizza" into the stored map itself, so
				// the caller's map keeps that key afterwards.
				if (xAction != null) {

					xAction.put("sch", searchText.getText().toString());
					xActionManager.getInstance().postXActionWithData(xAction, GlobalSettings.currentView, DataRequest.APSHudType.kAPSHudTypeRegular);

				}
				else
					mapViewController.locsearch(searchText.getText().toString());

				try {

					dismiss();

				} catch (Exception e) {}
			}
		});

		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				boolean handled = false;

				// Only the keyboard's search action submits. Other actions return false and get
				// the editor's default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {


					InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(searchText.getWindowToken(), 0);

					if (xAction != null) {

						xAction.put("sch", searchText.getText().toString());
						xActionManager.getInstance().postXActionWithData(xAction, GlobalSettings.currentView, DataRequest.APSHudType.kAPSHudTypeRegular);

					}
					else
						mapViewController.locsearch(searchText.getText().toString());

					try {

						dismiss();

					} catch (Exception e) {}

					return true;

				}

				return handled;
			}
		});

		// Set the layout for the dialog
		builder.setView(alertView);

		// Create the AlertDialog object and return it
		return builder.create();
	}
}
