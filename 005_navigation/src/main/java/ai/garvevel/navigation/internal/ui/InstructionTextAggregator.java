/*
 * Joins banner components into one space-separated instruction string and records in each
 * component the character offset where its text starts. The map and marker fields are not used by
 * the join.
 */
package ai.garvevel.navigation.internal.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class InstructionTextAggregator {

    public final HashMap instructionCache;
    public final EmptyMarker store;

    public InstructionTextAggregator() {
        EmptyMarker marker = new EmptyMarker();
        instructionCache = new HashMap<>();
        store = marker;
    }

    /**
     * When processInstructionText is true, each component is appended through its toString;
     * otherwise the text of its components is appended. For example, texts "Turn" and "left" give
     * "Turn left" with indices 0 and 5. An empty list gives an empty string.
     */
    public static String joinInstructionText(ArrayList<BannerComponentWrapper> components, boolean processInstructionText) {

        StringBuilder instructionText = new StringBuilder();
        Iterator<BannerComponentWrapper> componentsIterator = components.iterator();

        if (componentsIterator.hasNext()) {
            BannerComponentWrapper component = componentsIterator.next();
            // The index is taken before appending, so it marks where this component's text begins.
            component.index = instructionText.length();
            instructionText.append(processInstructionText ? component : component.components.text());
            while (componentsIterator.hasNext()) {
                instructionText.append(" ");
                component = componentsIterator.next();
                component.index = instructionText.length();
                instructionText.append(processInstructionText ? component : component.components.text());
            }
        }

        return instructionText.toString();
    }
}
