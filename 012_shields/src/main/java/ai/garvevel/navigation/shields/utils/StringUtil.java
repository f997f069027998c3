package ai.garvevel.navigation.shields.utils;

import android.text.TextUtils;

/**
 * Trims road references down to the part a shield shows.
 */
public class StringUtil {

    /**
     * Keeps the text before the first space, so "95 Express" gives "95". Null or empty input is
     * returned as it is.
     */
    public static String removeLatterAfterSpace(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        int index = text.indexOf(' ');
        return index < 0 ? text : text.substring(0, index);
    }

    /**
     * Drops what stands before the first digit, so "US-101" gives "101". Text without a digit is
     * returned as it is.
     */
    public static String removeLatterBeforeDigits(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        for (int i = 0; i < text.length(); i++) {
            if (Character.isDigit(text.charAt(i))) {
                return text.substring(i);
            }
        }
        return text;
    }
}
