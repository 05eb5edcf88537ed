package app.range;

import java.util.Comparator;

/**
 * Raw Comparator: each argument is cast to TimeRange, so other element types throw ClassCastException.
 */
public final class RangeStartComparator implements Comparator {

  @Override
  public final int compare(Object left, Object right) {
    return Long.compare(((TimeRange) left).start, ((TimeRange) right).start);
  }

}
