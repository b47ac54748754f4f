/*
 * A TextView that loads the regular Ubuntu font in every constructor and lets callers swap fonts
 * by name. It resolves fonts and handles the RTL text flag by the same rules as
 * EditTextCustomFont.
 */
package com.minevel.ViewsCustomFont;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.minevel.CoreServices.TypeFaces;

/**
 * TextView that uses a custom font
 */

public class TextViewCustomFont extends TextView {

	public TextViewCustomFont(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setTypeface(TypeFaces.get(getContext(), "fonts/Ubuntu-R.ttf"));
	}

	public TextViewCustomFont(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(TypeFaces.get(getContext(), "fonts/Ubuntu-R.ttf"));
	}

	public TextViewCustomFont(Context context) {
		super(context);
		setTypeface(TypeFaces.get(getContext(), "fonts/Ubuntu-R.ttf"));
	}

	/**
	 * Lookup order: fonts/<name>.ttf, then fonts/<name>.otf, then fonts/Ubuntu-B.ttf if the
	 * lowercased name contains "bold", then fonts/Ubuntu-R.ttf. A null name goes straight to the
	 * last. Example: "Roboto-BOLD" with no matching asset resolves to Ubuntu-B.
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

		// Nothing changes when getTypeface() is null or already equals the resolved font.
		if(getTypeface() != null){
			if(!getTypeface().equals(fontType)) {
				super.setTypeface(fontType);
			}
		}
	}

    /**
     * Text is reversed through ArabicUtilities.RTLFix only for non-null input while the
     * CheckSpecialCharacters flag is on; otherwise it is set unchanged.
     */
    public void setCustomText(CharSequence inText) {
        if(inText != null && CheckSpecialCharacters.getInstance().getCheckSpecialCharacters())
            super.setText(ArabicUtilities.RTLFix(inText+""));
        else
            super.setText(inText);
    }
}
