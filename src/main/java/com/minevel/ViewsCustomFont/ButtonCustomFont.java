/*
 * A Button that sets the regular Ubuntu font from the fonts folder in each constructor.
 * setCustomText reads the shared CheckSpecialCharacters flag. When the flag is on, non-null text
 * goes through ArabicUtilities.RTLFix, which reverses the whole string if any UTF-8 byte is
 * between -41 and -37.
 */
package com.minevel.ViewsCustomFont;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.minevel.CoreServices.TypeFaces;

public class ButtonCustomFont extends Button{

    public ButtonCustomFont(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTypeface(TypeFaces.get(getContext(), "fonts/Ubuntu-R.ttf"));
    }

    public ButtonCustomFont(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(TypeFaces.get(getContext(), "fonts/Ubuntu-R.ttf"));
    }

    public ButtonCustomFont(Context context) {
        super(context);
        setTypeface(TypeFaces.get(getContext(), "fonts/Ubuntu-R.ttf"));
    }

    /**
     * Null text skips conversion; converted text is flattened to a String.
     */
    public void setCustomText(CharSequence inText) {
        if(inText != null && CheckSpecialCharacters.getInstance().getCheckSpecialCharacters()){
            super.setText(ArabicUtilities.RTLFix(inText.toString()));
        }else{
            super.setText(inText);
        }
    }
}
