/*
 * Kotlin Grouping of candidate step evaluations keyed by their reason, iterating the given list
 * directly without copying it.
 */
package ai.garvevel.navigation.internal.core;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.collections.Grouping;

public final class NameGrouping implements Grouping<CandidateStepEvaluation, String> {
  public final ArrayList<CandidateStepEvaluation> items;

  public NameGrouping(ArrayList<CandidateStepEvaluation> items) {
    this.items = items;
  }

  @Override
  public Iterator<CandidateStepEvaluation> sourceIterator() {
    return items.iterator();
  }

  @Override
  public String keyOf(CandidateStepEvaluation candidateStepEvaluation) {
    String reason = candidateStepEvaluation.reason;
    if (reason != null) {
      return reason;
    }
    // A null reason aborts the whole grouping operation with IllegalArgumentException.
    throw new IllegalArgumentException("Required value was null.");
  }
}
