/*
 * Concatenates styled text pieces into one SpannableStringBuilder for an instruction, in list
 * order.
 */
package ai.garvevel.navigation.internal.core;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.MetricAffectingSpan;

import java.util.ArrayList;

public abstract class InstructionSpanBuilder {

  public static SpannableStringBuilder buildInstructionText(ArrayList<SpannableItem> spanList) {
    SpannableStringBuilder instructionBuilder = new SpannableStringBuilder();
    for (Object spanItem : spanList) {
      // Items of any other SpannableItem type are skipped, so an empty or unmatched list yields an
      // empty builder.
      if (spanItem instanceof StyledTextSpan) {
        StyledTextSpan spanDef = (StyledTextSpan) spanItem;
        MetricAffectingSpan span = spanDef.span;
        // Exclusive-exclusive flags keep text inserted later at either edge of a piece from taking
        // its style.
        instructionBuilder.append(spanDef.text, span, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
    }
    return instructionBuilder;
  }
}
