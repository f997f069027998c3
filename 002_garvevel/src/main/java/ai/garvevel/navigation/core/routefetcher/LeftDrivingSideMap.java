/*
 * Lists the country codes treated as left-hand traffic, each mapped to "left". initDrivingSide
 * looks codes up here and treats any missing key as "right". The keys are the uppercase constants
 * from DrivingSideUtils and HashMap matches them case-sensitively, so callers must pass codes in
 * that form.
 */
package ai.garvevel.navigation.core.routefetcher;

import static ai.garvevel.navigation.core.routefetcher.DrivingSideUtils.*;

import java.util.HashMap;

/** Map of the countries that drive on the left side of the road */
class LeftDrivingSideMap extends HashMap<String, String> {

  /**
   * Each instance fills itself here, and getLeftDrivingSideMap creates one per call. Adding a
   * country needs both a constant in DrivingSideUtils and a put here. The order of the puts does
   * not matter, and a duplicate would only rewrite the same value.
   */
  public LeftDrivingSideMap() {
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
  }
}
