/*
 * Works out which side of the road traffic drives on for a country code and keeps the last answer
 * in two static fields, mirrored to the "navigation_view_prefs" SharedPreferences. initDrivingSide
 * looks the code up in LeftDrivingSideMap, falls back to "right" when it is absent, then stores
 * and persists both the side and the code. loadCachedValues refills only the empty fields from
 * preferences, and each reader calls it first, so a new process picks up the last persisted pair.
 * hasAvailableDrivingSide lets initDrivingSide skip the lookup when the requested code matches the
 * cached one. setDrivingSide replaces the side but keeps the cached code.
 */
package ai.garvevel.navigation.core.routefetcher;

import ai.garvevel.maps.Garvevel;

import android.text.TextUtils;

import java.util.HashMap;

/**
 * Utility class for managing driving side information. Provides functionality to cache and retrieve
 * driving side data based on country codes.
 */
public class DrivingSideUtils {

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
   * Shared by every method below; a value read back from preferences is only ever "left", "right"
   * or null.
   */
  public static String cachedDrivingSide;
  /**
   * The country code that the cached side belongs to, compared case-sensitively in
   * hasAvailableDrivingSide.
   */
  public static String cachedCountryCode;

  public static HashMap<String, String> getLeftDrivingSideMap() {
    // A new map is built on every call, so a caller that edits the returned map does not change
    // later lookups.
    return new LeftDrivingSideMap();
  }

  /**
   * Checks if driving side information is available for the given country code. Uses cached data
   * if available and valid.
   *
   * @param countryCode The country code to check (e.g., "US", "GB")
   * @return true if a driving side is cached for this country code, false otherwise
   */
  public static boolean hasAvailableDrivingSide(String countryCode) {
    // Refills from preferences first, so after a restart the persisted pair counts as a match.
    loadCachedValues();
    if (TextUtils.isEmpty(cachedDrivingSide)) {
      return false;
    }

    if (TextUtils.isEmpty(countryCode)) {
      return false;
    }

    if (TextUtils.isEmpty(cachedCountryCode)) {
      return false;
    }

    // Exact, case-sensitive match: with "GB" cached, a request for "GB" gives true, but "gb" gives
    // false and initDrivingSide computes the side again.
    return cachedCountryCode != null && cachedCountryCode.contentEquals(countryCode);
  }

  /**
   * Initializes and returns the driving side information for the given country code. If valid
   * cached data exists, returns it immediately. If a new country code is provided, updates the
   * cache and persists it to SharedPreferences.
   *
   * @param countryCode The country code to initialize driving side for (e.g., "US", "GB")
   * @return The driving side ("left" or "right") for the country, or "unknown" if country code is
   * empty
   */
  public static String initDrivingSide(String countryCode) {
    loadCachedValues();
    if (hasAvailableDrivingSide(countryCode)) {
      return cachedDrivingSide;
    }
    // A null or empty code returns "unknown" and leaves both the memory cache and preferences
    // unchanged.
    if (countryCode == null || TextUtils.isEmpty(countryCode)) {
      return "unknown";
    }
    cachedCountryCode = countryCode;

    String side = getLeftDrivingSideMap().get(countryCode);
    // Any code not in the map counts as right-hand traffic. For example, "JP" gives "left", while
    // "US" or a lowercase "gb" gets null from the map and so becomes "right".
    if (TextUtils.isEmpty(side)) {
      cachedDrivingSide = "right";
    } else {
      cachedDrivingSide = side;
    }

    android.content.Context ctx = null;
    try {
      // Any Throwable from getting the context is swallowed; the computed side is still returned,
      // but it is only cached in memory.
      ctx = Garvevel.getApplicationContext();
    } catch (Throwable t) {
      // ignore
    }
    android.content.SharedPreferences prefs = (ctx == null) ? null : ctx.getSharedPreferences("navigation_view_prefs", android.content.Context.MODE_PRIVATE);
    if (prefs != null) {
      android.content.SharedPreferences.Editor editor = prefs.edit();
      editor.putString("cached_driving_side", cachedDrivingSide);
      editor.putString("cached_country_code", cachedCountryCode);
      // apply() writes in the background; these keys must match the ones read in loadCachedValues.
      editor.apply();
    }

    return cachedDrivingSide;
  }

  /**
   * Manually sets the driving side and persists it to SharedPreferences. Allows external
   * configuration of driving side information.
   *
   * @param drivingSide The driving side to set ("left" or "right", case-insensitive)
   */
  public static void setDrivingSide(String drivingSide) {
    String normalized = null;
    if (!TextUtils.isEmpty(drivingSide)) {
      // Trimming and lowercasing turn " Left " into "left". Any value other than left or right
      // leaves normalized null, and the call then changes nothing.
      String s = drivingSide.trim().toLowerCase(java.util.Locale.ROOT);
      if ("left".equals(s) || "right".equals(s)) {
        normalized = s;
      }
    }
    if (!TextUtils.isEmpty(normalized)) {
      cachedDrivingSide = normalized;
      android.content.Context ctx = null;
      try {
        ctx = Garvevel.getApplicationContext();
      } catch (Throwable t) {
        // ignore
      }
      android.content.SharedPreferences prefs = (ctx == null) ? null : ctx.getSharedPreferences("navigation_view_prefs", android.content.Context.MODE_PRIVATE);
      if (prefs != null) {
        android.content.SharedPreferences.Editor editor = prefs.edit();
        editor.putString("cached_driving_side", cachedDrivingSide);
        // Stores the new side together with whatever country code is already cached, so
        // hasAvailableDrivingSide will later report this side for that code.
        editor.putString("cached_country_code", cachedCountryCode);
        editor.apply();
      }
    }
  }

  /**
   * Returns the currently cached driving side information. Loads from cache/SharedPreferences if
   * not already loaded.
   *
   * @return The cached driving side ("left", "right", or null if not available)
   */
  public static String getCachedDrivingSide() {
    loadCachedValues();
    // Returns null when memory is empty and preferences hold no valid side.
    return cachedDrivingSide;
  }

  /**
   * Returns the appropriate U-turn direction based on the driving side. In left-side driving
   * countries, U-turns are made to the right; in right-side driving countries, U-turns are made to
   * the left.
   *
   * @param drivingSide The driving side ("left" or "right")
   * @return The U-turn direction ("left", "right", or "unknown" for invalid input)
   */
  public static String getUTurnDirectionByDrivingSide(String drivingSide) {
    if (TextUtils.isEmpty(drivingSide)) {
      return "unknown";
    }
    // The match is case-sensitive, so "Left" falls through to "unknown". "left" maps to "right",
    // and "right" maps to "left".
    if (drivingSide.contentEquals("left")) {
      return "right";
    } else if (drivingSide.contentEquals("right")) {
      return "left";
    } else {
      return "unknown";
    }
  }

  /** Clears the in-memory cached driving side and country code. */
  public static void resetCacheForTest() {
    // Only memory is cleared; the next loadCachedValues call can refill both fields from
    // preferences.
    cachedDrivingSide = null;
    cachedCountryCode = null;
  }

  /**
   * Loads cached driving side and country code from SharedPreferences if not already loaded. Called
   * internally to ensure cached values are available.
   */
  public static void loadCachedValues() {
    // Returns early only when both fields are set. Otherwise only the empty fields are filled, so
    // a value already in memory is never replaced by the persisted one.
    if (!TextUtils.isEmpty(cachedDrivingSide) && !TextUtils.isEmpty(cachedCountryCode)) {
      return;
    }
    android.content.Context ctx = null;
    try {
      ctx = Garvevel.getApplicationContext();
    } catch (Throwable t) {
      // ignore
    }
    android.content.SharedPreferences prefs = (ctx == null) ? null : ctx.getSharedPreferences("navigation_view_prefs", android.content.Context.MODE_PRIVATE);
    if (prefs == null) {
      // Without a context or preferences, the fields stay as they are, possibly null.
      return;
    }

    if (TextUtils.isEmpty(cachedDrivingSide)) {
      String s = prefs.getString("cached_driving_side", null);
      String normalized = null;
      if (!TextUtils.isEmpty(s)) {
        String n = s.trim().toLowerCase();
        // The stored side is checked the same way as in setDrivingSide. An invalid stored value
        // becomes null, so hasAvailableDrivingSide returns false.
        if ("left".equals(n) || "right".equals(n)) {
          normalized = n;
        }
      }
      cachedDrivingSide = normalized;
    }

    if (TextUtils.isEmpty(cachedCountryCode)) {
      // The stored country code is taken as it is, without normalizing.
      cachedCountryCode = prefs.getString("cached_country_code", null);
    }
  }
}
