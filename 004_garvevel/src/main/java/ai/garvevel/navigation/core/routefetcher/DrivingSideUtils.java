/*
 * Maps a two-letter country code to the side of the road traffic drives on. Codes in a fixed
 * left-hand list give "left", any other non-empty code gives "right", and an empty or null code
 * gives "unknown". The last code and its result are kept in two static fields that all callers
 * share, so repeated calls with the same code return the stored value without building the map
 * again, while a different code recomputes the result and overwrites the stored pair. A separate
 * helper turns a driving side into the U-turn direction for that side.
 */
package ai.garvevel.navigation.core.routefetcher;

import android.text.TextUtils;

import java.util.HashMap;

public class DrivingSideUtils {
    /**
     * These constants are the keys of the left-hand map; lookups match exactly and are
     * case-sensitive, so "gb" is not found and resolves to "right".
     */
    public static final String COUNTRY_CODE_AG = "AG";
    public static final String COUNTRY_CODE_AU = "AU";
    public static final String COUNTRY_CODE_BS = "BS";
    public static final String COUNTRY_CODE_BD = "BD";
    public static final String COUNTRY_CODE_SG = "SG";
    public static final String COUNTRY_CODE_BT = "BT";
    public static final String COUNTRY_CODE_BW = "BW";
    public static final String COUNTRY_CODE_BN = "BN";
    public static final String COUNTRY_CODE_HK = "HK";
    public static final String COUNTRY_CODE_MO = "MO";
    public static final String COUNTRY_CODE_CY = "CY";
    public static final String COUNTRY_CODE_DM = "DM";
    public static final String COUNTRY_CODE_TL = "TL";
    public static final String COUNTRY_CODE_FJ = "FJ";
    public static final String COUNTRY_CODE_IN = "IN";
    public static final String COUNTRY_CODE_ID = "ID";
    public static final String COUNTRY_CODE_IE = "IE";
    public static final String COUNTRY_CODE_JM = "JM";
    public static final String COUNTRY_CODE_JP = "JP";
    public static final String COUNTRY_CODE_KE = "KE";
    public static final String COUNTRY_CODE_KI = "KI";
    public static final String COUNTRY_CODE_MW = "MW";
    public static final String COUNTRY_CODE_MY = "MY";
    public static final String COUNTRY_CODE_MV = "MV";
    public static final String COUNTRY_CODE_MT = "MT";
    public static final String COUNTRY_CODE_MU = "MU";
    public static final String COUNTRY_CODE_MZ = "MZ";
    public static final String COUNTRY_CODE_NA = "NA";
    public static final String COUNTRY_CODE_NZ = "NZ";
    public static final String COUNTRY_CODE_PK = "PK";
    public static final String COUNTRY_CODE_PG = "PG";
    public static final String COUNTRY_CODE_VI = "VI";
    public static final String COUNTRY_CODE_TH = "TH";
    public static final String COUNTRY_CODE_TO = "TO";
    public static final String COUNTRY_CODE_TT = "TT";
    public static final String COUNTRY_CODE_ZA = "ZA";
    public static final String COUNTRY_CODE_TC = "TC";
    public static final String COUNTRY_CODE_JE = "JE";
    public static final String COUNTRY_CODE_GG = "GG";
    public static final String COUNTRY_CODE_KY = "KY";
    public static final String COUNTRY_CODE_VG = "VG";
    public static final String COUNTRY_CODE_GB = "GB";
    public static final String COUNTRY_CODE_FK = "FK";

    /**
     * The side from the most recent initDrivingSide call with a non-empty code; it stays null
     * until that first call.
     */
    private static String drivingSide;
    /**
     * The code that drivingSide was computed for; the two fields are read together as a pair.
     */
    private static String cachedCountryCode;

    /**
     * Builds a new map on every call, using an anonymous HashMap subclass with an instance
     * initializer, and every value is "left". Callers can change the returned map without
     * affecting later lookups.
     */
    public static HashMap<String, String> getLeftDrivingSideMap() {
        return new HashMap<String, String>() {{
            put(COUNTRY_CODE_AG, "left");
            put(COUNTRY_CODE_IN, "left");
            put(COUNTRY_CODE_AU, "left");
            put(COUNTRY_CODE_BS, "left");
            put(COUNTRY_CODE_SG, "left");
            put(COUNTRY_CODE_BT, "left");
            put(COUNTRY_CODE_BD, "left");
            put(COUNTRY_CODE_BW, "left");
            put(COUNTRY_CODE_BN, "left");
            put(COUNTRY_CODE_HK, "left");
            put(COUNTRY_CODE_MO, "left");
            put(COUNTRY_CODE_CY, "left");
            put(COUNTRY_CODE_DM, "left");
            put(COUNTRY_CODE_TL, "left");
            put(COUNTRY_CODE_FJ, "left");
            put(COUNTRY_CODE_VG, "left");
            put(COUNTRY_CODE_ID, "left");
            put(COUNTRY_CODE_IE, "left");
            put(COUNTRY_CODE_JM, "left");
            put(COUNTRY_CODE_JP, "left");
            put(COUNTRY_CODE_KE, "left");
            put(COUNTRY_CODE_KI, "left");
            put(COUNTRY_CODE_MW, "left");
            put(COUNTRY_CODE_MY, "left");
            put(COUNTRY_CODE_KY, "left");
            put(COUNTRY_CODE_MT, "left");
            put(COUNTRY_CODE_MU, "left");
            put(COUNTRY_CODE_MZ, "left");
            put(COUNTRY_CODE_NA, "left");
            put(COUNTRY_CODE_GG, "left");
            put(COUNTRY_CODE_PK, "left");
            put(COUNTRY_CODE_NZ, "left");
            put(COUNTRY_CODE_PG, "left");
            put(COUNTRY_CODE_TC, "left");
            put(COUNTRY_CODE_VI, "left");
            put(COUNTRY_CODE_JE, "left");
            put(COUNTRY_CODE_TH, "left");
            put(COUNTRY_CODE_TO, "left");
            put(COUNTRY_CODE_TT, "left");
            put(COUNTRY_CODE_MV, "left");
            put(COUNTRY_CODE_ZA, "left");
            put(COUNTRY_CODE_FK, "left");
            put(COUNTRY_CODE_GB, "left");
        }};
    }

    /**
     * Returns true only when the stored side, the stored code and the argument are all non-empty
     * and the argument matches the stored code exactly, case included.
     */
    public static boolean hasAvailableDrivingSide(String countryCode) {
        if (TextUtils.isEmpty(drivingSide)) {
            return false;
        }
        if (TextUtils.isEmpty(cachedCountryCode)) {
            return false;
        }
        if (TextUtils.isEmpty(countryCode)) {
            return false;
        }
        return cachedCountryCode.contentEquals(countryCode);
    }

    /**
     * Returns the stored side on a hit. Otherwise it looks up the code and stores the result: "JP"
     * gives "left", "FR" is not in the map and gives "right", and "" gives "unknown".
     */
    public static String initDrivingSide(String countryCode) {
        if (hasAvailableDrivingSide(countryCode)) {
            return drivingSide;
        }

        // This local variable hides the static field of the same name, which is why the static
        // field is assigned explicitly through the class name further down.
        String drivingSide = "unknown";
        // An empty code returns early and changes neither stored field, so a previously stored
        // pair stays in place.
        if (TextUtils.isEmpty(countryCode)) {
            return drivingSide;
        }

        // The stored code is updated before the lookup; both fields are fully rewritten before the
        // method returns.
        cachedCountryCode = countryCode;

        HashMap<String, String> leftDrivingSideMap = getLeftDrivingSideMap();
        // HashMap.get returns null for a code that is not in the map, and TextUtils.isEmpty treats
        // null as empty, so that case falls through to "right".
        drivingSide = leftDrivingSideMap.get(cachedCountryCode);

        if (TextUtils.isEmpty(drivingSide)) {
            drivingSide = "right";
        }
        DrivingSideUtils.drivingSide = drivingSide;

        return drivingSide;
    }

    /**
     * Returns null until initDrivingSide has run once with a non-empty code.
     */
    public static String getCachedDrivingSide() {
        return drivingSide;
    }

    /**
     * Gives the opposite of the driving side: "left" maps to "right" and "right" maps to "left".
     * Any other value, including "unknown", an empty string or null, maps to "unknown". The
     * comparison is case-sensitive.
     */
    public static String getUTurnDirectionByDrivingSide(String drivingSide) {
        if (TextUtils.isEmpty(drivingSide)) {
            return "unknown";
        }

        String direction = "unknown";
        if (drivingSide.contentEquals("left")) {
            direction = "right";
        } else if (drivingSide.contentEquals("right")) {
            direction = "left";
        }

        return direction;
    }
}
