package app.range;

/**
 * Holds a start and end; nothing checks their order.
 */
public final class TimeRange {

  public final long start;
  public final long end;

  // The third argument is accepted but not stored.
  public TimeRange(long start, long end, int unused) {
    this.start = start;
    this.end = end;
  }
}
