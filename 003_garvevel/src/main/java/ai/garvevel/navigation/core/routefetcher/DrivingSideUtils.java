/*
 * Maps a two-letter country code to a driving side: "left" for the listed countries and "right"
 * for any other non-empty code. The U-turn direction is derived as the opposite side. The result
 * and the code it was computed for are kept in static fields shared by all callers, so repeated
 * initDrivingSide calls for the same code return the stored value without rebuilding the map.
 * setDrivingSide overwrites the stored side without touching the stored code, so a later
 * initDrivingSide for that code returns the overwritten value.
 */
package ai.garvevel.navigation.core.routefetcher;

import android.text.TextUtils;

import java.util.HashMap;

public class DrivingSideUtils {
    /**
     * Last side computed or set; null until the first initDrivingSide with a non-empty code or a
     * setDrivingSide call.
     */
    private static String drivingSide;
    /**
     * Country code the stored side belongs to, compared by hasAvailableDrivingSide.
     */
    private static String cachedCountryCode;
    /**
     * Codes of the left-driving countries; every one of them is entered in getLeftDrivingSideMap.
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
     * Builds a new map on each call through an anonymous HashMap subclass with an instance
     * initializer, so changes to a returned map do not affect later calls. Every value is "left",
     * and initDrivingSide treats codes absent from the map as right-hand driving.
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
     * True only when a side is stored and the given code is non-empty and exactly equals the
     * stored code; the comparison is case-sensitive, so "gb" does not match "GB".
     */
    public static boolean hasAvailableDrivingSide(String countryCode) {
        if (TextUtils.isEmpty(drivingSide)) {
            return false;
        }
        if (TextUtils.isEmpty(countryCode)) {
            return false;
        }
        if (TextUtils.isEmpty(cachedCountryCode)) {
            return false;
        }
        if (cachedCountryCode == null) {
            return false;
        }
        return cachedCountryCode.contentEquals(countryCode);
    }

    public static String initDrivingSide(String countryCode) {
        if (hasAvailableDrivingSide(countryCode)) {
            return drivingSide;
        }
        // Empty or null codes return "unknown" and leave both static fields unchanged.
        if (countryCode == null || TextUtils.isEmpty(countryCode)) {
            return "unknown";
        } else {
            // The code is stored before the lookup, so it is paired with the side assigned below.
            cachedCountryCode = countryCode;
        }

        HashMap<String, String> map = getLeftDrivingSideMap();
        // The lookup is case-sensitive: "JP" gives "left", while "jp" or "US" is not found and
        // becomes "right".
        String drivingSide = map.get(countryCode);
        if (TextUtils.isEmpty(drivingSide)) {
            drivingSide = "right";
        }
        // The local variable shadows the static field, so the class name is needed to update the
        // stored side.
        DrivingSideUtils.drivingSide = drivingSide;
        return drivingSide;
    }

    /**
     * Empty input is ignored and the previous side is kept.
     */
    public static void setDrivingSide(String drivingSide) {
        if (TextUtils.isEmpty(drivingSide)) {
            return;
        }
        DrivingSideUtils.drivingSide = drivingSide;
    }

    public static String getCachedDrivingSide() {
        return drivingSide;
    }

    /**
     * The U-turn goes toward the opposite of the driving side: "left" gives "right" and "right"
     * gives "left". Any other value, including different casing, gives "unknown".
     */
    public static String getUTurnDirectionByDrivingSide(String drivingSide) {
        if (TextUtils.isEmpty(drivingSide)) {
            return "unknown";
        }
        String utDir;
        if (drivingSide.contentEquals("left")) {
            utDir = "right";
        } else if (drivingSide.contentEquals("right")) {
            utDir = "left";
        } else {
            utDir = "unknown";
        }
        return utDir;
    }
}
