/*
 * An EditText that starts with regular Ubuntu and can switch fonts by name. setTypeface(String)
 * tries the name as a .ttf, then as an .otf, then falls back to bold Ubuntu for names containing
 * "bold", and finally to regular Ubuntu. setCustomText applies ArabicUtilities.RTLFix when the
 * shared CheckSpecialCharacters flag is on.
 */
package com.minevel.ViewsCustomFont;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.minevel.CoreServices.TypeFaces;

public class EditTextCustomFont extends EditText {

	public EditTextCustomFont(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setTypeface(TypeFaces.get(getContext(), "fonts/Ubuntu-R.ttf"));
	}

	public EditTextCustomFont(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(TypeFaces.get(getContext(), "fonts/Ubuntu-R.ttf"));
	}

	public EditTextCustomFont(Context context) {
		super(context);
		setTypeface(TypeFaces.get(getContext(), "fonts/Ubuntu-R.ttf"));
	}

	/**
	 * A null from TypeFaces.get counts as not found. Example: "Lato-Bold" with neither asset
	 * present becomes fonts/Ubuntu-B.ttf, while "Lato" or a null name becomes fonts/Ubuntu-R.ttf.
	 */
	@SuppressLint("DefaultLocale")
	public void setTypeface(String fontName) {
        Typeface fontType = null;
        if(fontName != null){
            fontType = TypeFaces.get(getContext(), "fonts/" + fontName + ".ttf");
            if(fontType == null){
               fontType = TypeFaces.get(getContext(), "fonts/" + fontName + ".otf");
            }
            if(fontType == null && fontName.toLowerCase().contains("bold")){
				fontType = TypeFaces.get(getContext(), "fonts/Ubuntu-B.ttf");
            }
        }
        if(fontType == null)
            fontType = TypeFaces.get(getContext(), "fonts/Ubuntu-R.ttf");

		// The font is set only when a current typeface exists and differs from the resolved one,
		// so repeating the same name does nothing.
		if(getTypeface() != null){
			if(!getTypeface().equals(fontType)) {
				super.setTypeface(fontType);
			}
		}
	}

    /**
     * inText+"" turns the text into a plain String before conversion; null text is set as given.
     */
    public void setCustomText(CharSequence inText) {
        if(inText != null && CheckSpecialCharacters.getInstance().getCheckSpecialCharacters())
            super.setText(ArabicUtilities.RTLFix(inText+""));
        else
            super.setText(inText);
    }
	
}
