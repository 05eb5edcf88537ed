package app.range;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/**
 * Raw Comparator: each argument is cast to TimeRange, so other element types throw ClassCastException.
 */
public final class RangeStartComparator implements Comparator {

  @Override
  public final int compare(Object left, Object right) {
    return ComparisonsKt.compareValues(((TimeRange) left).start, ((TimeRange) right).start);
  }

}
