/*
 * Turns a country code and a road reference into a DrawingConfig for rendering a road shield SVG.
 * getSpriteDrawingConfig keeps the part before the first semicolon and maps country and reference
 * to a drawing key. It then fetches a SpriteBuilder by the (country, key) pair from the
 * caller-supplied map, falling back to a built-in plain template. Finally it derives the displayed
 * number and font sizes from the same key. The map is only read here and is shared by reference
 * with the caller.
 */
package ai.garvevel.navigation.shields.chache;

import ai.garvevel.navigation.shields.ShieldConstants;
import ai.garvevel.navigation.shields.utils.StringUtil;

import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ShieldManager {

    /**
     * Keys are android.util.Pair values compared by both elements, so entries must use the same
     * country code and ShieldConstants key strings.
     */
    private final Map<Pair<String, String>, SpriteBuilder> spriteMap;

    private static final List<String> supportedCountries = new ArrayList<String>()
    {{
        add(ShieldConstants.COUNTRY_CODE_US);
        add(ShieldConstants.COUNTRY_CODE_IN);
        add(ShieldConstants.COUNTRY_CODE_ES);
        add(ShieldConstants.COUNTRY_CODE_DE);
        add(ShieldConstants.COUNTRY_CODE_SG);
        add(ShieldConstants.COUNTRY_CODE_FR);
    }};

    /**
     * An exact, case-sensitive list membership test; null or empty codes return false.
     * getSpriteDrawingConfig does not call this, so unsupported countries simply fall through to
     * the common key.
     */
    public static boolean isShieldSupportedCountry(String countryCode){
        if(TextUtils.isEmpty(countryCode)){
            return false;
        }
        return supportedCountries.contains(countryCode);
    }

    public ShieldManager(Map<Pair<String, String>, SpriteBuilder> spriteMap) {
        this.spriteMap = spriteMap;
    }

    /**
     * The fallback template has a TEXT placeholder but no SIZE1, so any computed road number size
     * has no effect on it, and the font size stays 110.
     */
    SpriteBuilder defaultSprite = () -> "<svg width=\"300\" height=\"186\" viewBox=\"0 0 300 186\" fill=\"none\" xmlns=\"http://www.w3.org/2000/svg\">\n" +
                "<rect x=\"2\" y=\"2\" width=\"296\" height=\"182\" rx=\"20\" fill=\"white\" stroke=\"black\" stroke-width=\"4\"/>\n" +
                "<text x=\"150.0\" y=\"130\"   font-weight=\"lighter\" text-anchor=\"middle\" font-size=\"110\" fill=\"black\">TEXT\n" +
                "</text>\n" +
                "</svg>\n";

    /**
     * countryCode must be non-null. For DE, ES, IN and US the reference must be non-null too,
     * since startsWith or contains is called on it.
     */
    private String getDrawingKey(String countryCode, String reference){

        if (countryCode.contentEquals(ShieldConstants.COUNTRY_CODE_DE)){
            if (reference.startsWith(ShieldConstants.PREFIX_A)){
                return ShieldConstants.DEAutoBahNumber;
            }else if (reference.startsWith(ShieldConstants.PREFIX_E)){
                return ShieldConstants.EUROPEAN_ROAD_DRAWING_KEY;
            }
            return ShieldConstants.DEFederalRoadNumber;
        }else if (countryCode.contentEquals(ShieldConstants.COUNTRY_CODE_SG)){
            return ShieldConstants.SGExpressWay;
        }else if (countryCode.contentEquals(ShieldConstants.COUNTRY_CODE_FR)){
            return ShieldConstants.FRAutoRoutes;
        }else if (countryCode.contentEquals(ShieldConstants.COUNTRY_CODE_ES)){
            // The Spanish lists are searched by substring, so the first list whose joined text
            // contains the reference decides the colour. Anything that matches no list and does
            // not start with "M" defaults to blue.
            if (ShieldConstants.ESBlueBgWithWhiteTextNumbers.contains(reference)){
                return ShieldConstants.ESBlueBgWithWhiteText;
            }else {
                if (ShieldConstants.ESGreenBgWithWhiteTextNumbers.contains(reference)){
                    return ShieldConstants.ESGreenBgWithWhiteText;

                }else if (ShieldConstants.ESRedBgWithWhiteTextNumbers.contains(reference)){
                    return ShieldConstants.ESRedBgWithWhiteText;

                }else if (ShieldConstants.ESYellowBgWithBlackTextNumbers.contains(reference)){
                    return ShieldConstants.ESYellowBgWithBlackText;

                }else if (ShieldConstants.ESDeepOriginBgWithBlackTextNumbers.contains(reference)){
                    return ShieldConstants.ESDeepOriginBgWithBlackText;

                }else if (reference.startsWith(ShieldConstants.PREFIX_M) || ShieldConstants.ESOriginWithBlackTextNumbers.contains(reference)){
                    return ShieldConstants.ESOriginBgWithBlackText;

                }else{
                    return ShieldConstants.ESBlueBgWithWhiteText;
                }
            }
        }else if (countryCode.contentEquals(ShieldConstants.COUNTRY_CODE_IN)){
            if (reference.startsWith(ShieldConstants.PREFIX_NH)){
                return ShieldConstants.INNationalHighway;
            }else if (reference.startsWith(ShieldConstants.PREFIX_NE)){
                return ShieldConstants.INNationalExpressWay;
            }else {
                return ShieldConstants.COMMON_ROAD_DRAWING_KEY;
            }
        }else if (countryCode.contentEquals(ShieldConstants.COUNTRY_CODE_US)){
            if(reference.startsWith(ShieldConstants.PREFIX_I)){
                return ShieldConstants.USInterstateRoad;
            }else if (reference.startsWith(ShieldConstants.PREFIX_US)){
                return ShieldConstants.USNationalRoad;
            }else{
                return ShieldConstants.COMMON_ROAD_DRAWING_KEY;
            }
        }
        return ShieldConstants.COMMON_ROAD_DRAWING_KEY;
    }


    /**
     * Returns the reference unchanged when the key or the reference is null. Otherwise it strips
     * country-specific prefixes so the shield shows only the number, for example "NH48" becomes
     * "48".
     */
    String getDrawingRoadNumber(String countryCode, String reference, String drawingKey){
        if (drawingKey == null || reference == null){
            return reference;
        }
        if (ShieldConstants.COUNTRY_CODE_US.contentEquals(countryCode)){
            if (drawingKey.contentEquals(ShieldConstants.USInterstateRoad)){
               // replaceFirst takes a regex, and "I-" has no special characters, so the first
               // literal "I-" is removed before StringUtil trims the rest.
               String number = reference.replaceFirst(ShieldConstants.PREFIX_DASH_I, "");
               return StringUtil.removeLatterAfterSpace(number);

            } else if(drawingKey.contentEquals(ShieldConstants.USNationalRoad)){
                return StringUtil.removeLatterBeforeDigits(reference);
            }
            // Any other US key falls back to removing a leading "Hwy-" if present.
            return reference.replaceFirst("Hwy-","");
        }else{
            if (drawingKey.contentEquals(ShieldConstants.INNationalHighway)){
                return reference.replaceFirst(ShieldConstants.PREFIX_NH, "");
            }else if (drawingKey.contentEquals(ShieldConstants.INNationalExpressWay)){
                return reference.replaceFirst(ShieldConstants.PREFIX_NE, "");
            }else{
                return reference;
            }
        }
    }

    /**
     * Always yields "". As a result, DrawingConfig never replaces STATE, and the state size below
     * is computed from an empty string.
     */
    String getDrawingStateName(String countryCode, String reference, String drawingKey){

        return "";
    }

    /**
     * The name is the road number after prefix stripping, so "NH48" is sized as "48" (length 2,
     * size 280). Keys without a rule here, such as the Autobahn, European, SG or FR keys, return
     * 0, which makes DrawingConfig keep the template's own SIZE1 text.
     */
    int getRoadNumberTextSize(String name, String drawingKey){

        if (drawingKey.contentEquals(ShieldConstants.USInterstateRoad)){
            if (name.length() <= 3){
                return 110;
            }else if(name.length() == 4 ){
                return 90;
            }else if (name.length() == 5){
                return 70;
            }else{
                return 40;
            }
        }else if (drawingKey.contentEquals(ShieldConstants.DEFederalRoadNumber)){
            if (name.length() <= 4){
                return 130;
            }else if (name.length() == 5){
                return 115;
            }else{
                return 110;
            }
        }else if (drawingKey.contentEquals(ShieldConstants.INNationalHighway)
                || drawingKey.contentEquals(ShieldConstants.INNationalExpressWay)){
            if (name.length() <= 2){
                return 280;
            }else if (name.length() == 3){
                return 220;
            }else{
                return 150;
            }
        }else if (drawingKey.contentEquals(ShieldConstants.INStateHighway)){
            if (name.length() <= 3){
                return 220;
            }else {
                return 180;
            }
        }else if (drawingKey.contentEquals(ShieldConstants.INStateHighway_AP_GJ_TG_TN)){
            if (name.length() <= 3){
                return 190;
            }else {
                return 150;
            }
        }else{
            int size=0;
            if (drawingKey.contentEquals(ShieldConstants.USNationalRoad)){
                if (name.length() <= 2){
                    size=180;
                }else{
                    size=140;
                }
            }
            if (drawingKey.contentEquals(ShieldConstants.DEFederalRoadNumber)){
                if (name.length() <= 3){
                    size=180;
                }else {
                    size=150;
                }
            }

            if (drawingKey.contentEquals(ShieldConstants.COMMON_ROAD_DRAWING_KEY)){
                if (name.length() <= 3){
                    size=110;
                }else{
                    // Shrinks by 14 per character beyond three, with a floor of 50. A length of 5
                    // gives 110-28=82, and a length of 8 would give 40, which is raised to 50.
                    size=Math.max(110 -14*(name.length() -3), 50);
                }
            }

            if(drawingKey.contentEquals(ShieldConstants.ESDeepOriginBgWithBlackText) ||
                    drawingKey.contentEquals(ShieldConstants.ESBlueBgWithWhiteText) ||
                    drawingKey.contentEquals(ShieldConstants.ESGreenBgWithWhiteText) ||
                    drawingKey.contentEquals(ShieldConstants.ESRedBgWithWhiteText) ||
                    drawingKey.contentEquals(ShieldConstants.ESYellowBgWithBlackText) ||
                    drawingKey.contentEquals(ShieldConstants.ESOriginBgWithBlackText)){
                //ES
                if(name.length() <= 4){
                    size = 340;
                }else {
                    // Shrinks by 35 per character beyond four, with a floor of 150. "AP-15"
                    // (length 5) gives 305, and a length of 10 gives 130, which is raised to 150.
                    size = Math.max(340-35*(name.length()-4), 150);
                }
            }

            return size;
        }
    }

    /**
     * With the empty state name passed in, the national highway branch computes 120-min(-5,3)*20 =
     * 120+100 = 220. Every other key shown here results in 0.
     */
    int getRoadStateNameTextSize(String reference, String drawingKey){
        int textSize= 0;
        if (drawingKey.contentEquals(ShieldConstants.INNationalHighway)){
            textSize = 120-Math.min((reference.length() -5), 3)*20;
        }

        if (drawingKey.contentEquals(ShieldConstants.INStateHighway_AP_GJ_TG_TN)){
            textSize = 90-Math.min((reference.length() -5), 4)*10;
        }
        return textSize;
    }

    /**
     * Keeps the text before the first semicolon, so "NH48;NH44" becomes "NH48". A string of only
     * semicolons such as ";;" splits to an empty array and is returned as is.
     */
    String getPrimaryRoadNumber(String reference){
        if (TextUtils.isEmpty(reference)){
            return reference;
        }
        String[] stringList = reference.split(";");
        if (stringList == null || stringList.length == 0){
            return reference;
        }
        return stringList[0];
    }


    /**
     * The steps run in a fixed order: the key decides the sprite, the stripped number and the
     * sizes, and each size is measured on the already stripped text.
     */
    public DrawingConfig getSpriteDrawingConfig(String countryCode, String reference){
        String refName = getPrimaryRoadNumber(reference);
        String drawingKey = getDrawingKey(countryCode, refName);
        Pair<String, String> spritePair = new Pair(countryCode, drawingKey);
        // A map miss, including any unsupported country, falls back to defaultSprite instead of
        // failing.
        SpriteBuilder spriteBuilder = spriteMap.get(spritePair);
        if (spriteBuilder == null){
                spriteBuilder = defaultSprite;
        }
        String roadNumber = getDrawingRoadNumber(countryCode, refName, drawingKey);
        String stateName = getDrawingStateName(countryCode, refName, drawingKey);
        int textSize = getRoadNumberTextSize(roadNumber, drawingKey);
        int stateNameTextSize = getRoadStateNameTextSize(stateName, drawingKey);

        return new DrawingConfig(spriteBuilder, roadNumber,stateName, textSize, stateNameTextSize);
    }
}
