/*
 * One instruction piece: its text and the span that styles it.
 */
package ai.garvevel.navigation.internal.core;

import android.text.style.MetricAffectingSpan;

public final class StyledTextSpan implements SpannableItem {
  public final String text;
  public final MetricAffectingSpan span;

  public StyledTextSpan(String text, MetricAffectingSpan span) {
    this.text = text;
    this.span = span;
  }
}
