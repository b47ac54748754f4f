/*
 * An edit field for the search dialog that hides the soft keyboard when Back arrives before the
 * input method handles it.
 */
package com.minevel.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import com.minevel.ViewsCustomFont.EditTextCustomFont;

public class SearchText extends EditTextCustomFont {


	public SearchText(Context context) {

		super(context);

	}

	// Inflated from R.layout.searchdialog.
	public SearchText(Context context, AttributeSet attrs) {

		super(context, attrs);

	}


	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {


		if(keyCode == KeyEvent.KEYCODE_BACK){

			InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(this.getWindowToken(), 0);

		}

		// Returning false lets Back continue, so it still reaches the dialog's key listener.
		return false;
	}
}
