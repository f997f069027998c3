/*
 * Marker for instruction pieces; only StyledTextSpan items are rendered into text.
 */
package ai.garvevel.navigation.internal.core;

public interface SpannableItem { }
