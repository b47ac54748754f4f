/*
 * Holds a global on/off switch for the RTL fix used by the custom-font views' setCustomText. The
 * flag is static and starts false, so all callers share it and conversion stays off until it is
 * set to true.
 */
package com.minevel.ViewsCustomFont;

public class CheckSpecialCharacters {
    private static CheckSpecialCharacters instance = null;
    private static boolean checkArabicCharacters = false;

    public static CheckSpecialCharacters getInstance() {
        if (instance == null) {
            instance = new CheckSpecialCharacters();
        }
        return instance;
    }

    public void setCheckSpecialCharacters(boolean on) {
        checkArabicCharacters = on;
    }

    public boolean getCheckSpecialCharacters() {
        return checkArabicCharacters;
    }
}
