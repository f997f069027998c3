/*
 * Drives ShieldManager with a map of SVG templates, one per shield key. Each template writes its
 * key as the svg id and holds the placeholders SIZE1 and TEXT. Reading the id back shows which
 * template a country and reference chose, and the substituted font-size and text show how the
 * reference was stripped and sized. A country with no entries shows the fallback sprite.
 * Robolectric supplies a working android.util.Pair, whose equals and hashCode the map lookups
 * depend on.
 */
package ai.garvevel.navigation.shields.chache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ai.garvevel.navigation.shields.ShieldConstants;
import android.util.Pair;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;

/** ShieldManager.getSpriteDrawingConfig(country, ref).generateSvgString(): template choice and substitution. */
@RunWith(RobolectricTestRunner.class)
public class ShieldManagerTest {
    /**
     * The keys that get a template; a country with none of these entries, such as "XX", has no
     * template at all.
     */
    private static final String[] KEYS = {
            ShieldConstants.USInterstateRoad, ShieldConstants.USNationalRoad, ShieldConstants.INNationalHighway,
            ShieldConstants.DEAutoBahNumber, ShieldConstants.EUROPEAN_ROAD_DRAWING_KEY,
            ShieldConstants.ESBlueBgWithWhiteText, ShieldConstants.ESGreenBgWithWhiteText,
            ShieldConstants.ESRedBgWithWhiteText, ShieldConstants.ESYellowBgWithBlackText,
            ShieldConstants.ESDeepOriginBgWithBlackText, ShieldConstants.ESOriginBgWithBlackText};

    /** One template per (country, key): the key is written into the SVG so the choice can be read back. */
    private final ShieldManager manager = new ShieldManager(sprites());

    /**
     * The country comes from the key's prefix. US, IN and ES keys go under their own country, and
     * the rest, the autobahn and European keys, go under DE. Each builder returns a new string
     * from the same template.
     */
    private static Map<Pair<String, String>, SpriteBuilder> sprites() {
        Map<Pair<String, String>, SpriteBuilder> map = new HashMap<>();
        for (String key : KEYS) {
            String country = key.startsWith("US") ? "US" : key.startsWith("IN") ? "IN"
                    : key.startsWith("ES") ? "ES" : "DE";
            map.put(new Pair<>(country, key), () -> "<svg id=\"" + key + "\"><text font-size=\"SIZE1\">TEXT</text></svg>");
        }
        return map;
    }

    private String svg(String country, String reference) {
        return manager.getSpriteDrawingConfig(country, reference).generateSvgString();
    }

    @Test
    public void usInterstateReferenceFillsTheInterstateTemplateWithItsNumber() {
        // "I-95" is stripped to "95", and both placeholders are replaced: SIZE1 with 110 and TEXT
        // with the number.
        assertEquals("<svg id=\"USInterstateRoad\"><text font-size=\"110\">95</text></svg>", svg("US", "I-95"));
    }

    @Test
    public void unknownCountryGivesTheFallbackSpriteWhichParsesAsSvg() throws Exception {
        String svg = svg("XX", "R 12");

        // Parsing with the standard XML parser shows the fallback is well-formed. Its text element
        // carries the reference unchanged apart from surrounding whitespace.
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(svg.getBytes(StandardCharsets.UTF_8)));
        assertEquals("svg", document.getDocumentElement().getTagName());
        assertEquals("R 12", document.getElementsByTagName("text").item(0).getTextContent().trim());
    }

    /** Prefix stripping, the first of a ';' list, and the text size that follows the stripped length. */
    @Test
    public void referencesAreStrippedToTheNumberAndSizedByItsLength() {
        // Only the number survives: "4055" from "I-4055 Express", "101" from "US-101" and "48"
        // from "NH48". On the same template the four-digit 4055 gets size 90, against 110 for the
        // two-digit 95.
        assertEquals("<svg id=\"USInterstateRoad\"><text font-size=\"90\">4055</text></svg>", svg("US", "I-4055 Express"));
        assertEquals("<svg id=\"USNationalRoad\"><text font-size=\"140\">101</text></svg>", svg("US", "US-101"));
        assertEquals("<svg id=\"INNationalHighway\"><text font-size=\"280\">48</text></svg>", svg("IN", "NH48"));
        // On the DE path the first reference of the list picks the template: A7 gives the autobahn
        // and E40 the European one. The text is filled in, but SIZE1 is left in place.
        assertTrue(svg("DE", "A7;E40").contains("DEAutoBahNumber\"><text font-size=\"SIZE1\">A7<"));
        assertTrue(svg("DE", "E40;A7").contains("EUROPEAN_ROAD_DRAWING_KEY"));
    }

    /** Spanish colours come from the reference lists, blue first; "M" roads are orange; unlisted is blue. */
    @Test
    public void spanishReferencesPickTheColourOfTheirList() {
        // Spanish references keep their prefix: "A-7" is written whole, at size 340, and the
        // list's first entry decides the colour.
        assertEquals("<svg id=\"ESBlueBgWithWhiteText\"><text font-size=\"340\">A-7</text></svg>", svg("ES", "A-7;E-15"));
        assertTrue(svg("ES", "A-306").contains("ESGreenBgWithWhiteText"));
        assertTrue(svg("ES", "N-102").contains("ESRedBgWithWhiteText"));
        assertTrue(svg("ES", "CV-500").contains("ESYellowBgWithBlackText"));
        assertTrue(svg("ES", "CV-70").contains("ESDeepOriginBgWithBlackText"));
        assertTrue(svg("ES", "M-999").contains("ESOriginBgWithBlackText"));
        assertTrue(svg("ES", "Z-999").contains("ESBlueBgWithWhiteText"));
        // N-102 is sized 305, against 340 for the shorter A-7.
        assertTrue(svg("ES", "N-102").contains("font-size=\"305\""));
    }
}
