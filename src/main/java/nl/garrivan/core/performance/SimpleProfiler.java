package nl.garrivan.core.performance;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import nl.garrivan.core.Log;

import org.slf4j.Logger;

/**
 * A simple profiler that dumps it content to log if dump is called.
 * 
 * <p/>
 * This profiler is able to track lengths (in milliseconds) between multiple steps. To start the profiler use static
 * {@link SimpleProfiler#start()} method. Then log in code after the steps you need to measure using
 * {@link SimpleProfiler#stepDone(String)}.
 * 
 */
public final class SimpleProfiler
{
  private static final Logger LOG = Log.getLogger();
  /**
   * One profiler per thread. Calling stepDone or dump without start uses a fresh instance created
   * on demand, timed from its construction.
   */
  private static final ThreadLocal<SimpleProfiler> PROFILER = ThreadLocal.withInitial(SimpleProfiler::new);

  private static final TimeUnit NANOS = TimeUnit.NANOSECONDS;
  /**
   * NumberFormat is not thread-safe; it stays per instance, and each instance is confined to one
   * thread.
   */
  private final NumberFormat percentInstance = NumberFormat.getPercentInstance();

  private final Map<String, Stat> stepStats = new HashMap<>();
  private long overheadNanos = 0;
  private long lastNanos = System.nanoTime();

  /**
   * Accumulated time and call count for one step name; repeated names add up.
   */
  private static class Stat
  {
    private long totalNanos = 0;
    private int totalCalls = 0;

    public long getTotalNanos()
    {
      return totalNanos;
    }

    public int getTotalCalls()
    {
      return totalCalls;
    }

    public void onStep(long nano)
    {
      totalNanos += nano;
      ++totalCalls;
    }
  }

  private SimpleProfiler()
  {

  }

  /**
   * Start the profiler at current time. All the timing will be measured from this timing.
   */
  public static void start()
  {
    PROFILER.set(new SimpleProfiler());
  }

  /**
   * Mark a step as finished.
   * 
   * @param step The step to put the time it took to reach this step from last step.
   */
  public static void stepDone(String step)
  {
    // Taken before the ThreadLocal lookup, so the lookup cost lands in overheadNanos rather than
    // in the step.
    long currentNanos = System.nanoTime();

    SimpleProfiler instance = PROFILER.get();
    instance.stepDoneImpl(step, currentNanos);
  }

  private void stepDoneImpl(String step, long currentNanos)
  {
    long duration = currentNanos - lastNanos;
    Stat stepStat = stepStats.computeIfAbsent(step, s -> new Stat());
    stepStat.onStep(duration);

    // The next step is timed from after this bookkeeping, so the profiler's own cost stays out of
    // step durations and is counted as overhead instead.
    long afterNanos = System.nanoTime();
    overheadNanos += afterNanos - currentNanos;
    lastNanos = afterNanos;
  }

  /**
   * Write profiling information to debug log entry.
   * 
   * @param percentile Minimum percentage to log. (A value of 99 will suppress parts which take less than 1%).
   */
  public static void dump(double percentile)
  {
    SimpleProfiler instance = PROFILER.get();
    instance.dumpImpl(percentile);

    // Removing the instance makes the next use on this thread start with fresh, empty stats.
    PROFILER.remove();
  }

  private void dumpImpl(double percentile)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug(getLogMessage(percentile));
    }
  }

  private String getLogMessage(double percentile)
  {
    StringBuilder sb = new StringBuilder();
    sb.append("\n*** Profiling result ****");

    // Count total time
    long totalNano = 0;
    List<Long> orderedNanos = new ArrayList<>(stepStats.size());
    for (Stat stat : stepStats.values())
    {
      long v = stat.getTotalNanos();
      totalNano += v;
      orderedNanos.add(-v); // negated values to reverse order.
    }

    long coveredNanos = 0;
    // Each distinct total once, since one pass lists every step with that total.
    for (long nanoOrder : new TreeSet<>(orderedNanos))
    {
      // Check percent coverage.
      if (100d * (coveredNanos) / totalNano >= percentile)
      {
        break;
      }

      for (Map.Entry<String, Stat> entry : stepStats.entrySet())
      {
        Stat stat = entry.getValue();
        long nano = stat.totalNanos;
        if (nano == -nanoOrder)
        {
          String step = entry.getKey();
          sb.append(String.format("%n-%35s: %7d ms(%s)(%d times)",
                                  step,
                                  NANOS.toMillis(nano),
                                  percentInstance.format(1d * nano / totalNano),
                                  stat.getTotalCalls()));
          coveredNanos += nano;
        }
      }
    }

    // Whatever the cutoff left unlisted is reported as one remainder line.
    if (coveredNanos < totalNano)
    {
      sb.append(String.format("%n-%35s: %7d ms(%s)",
                              "<other>",
                              NANOS.toMillis(totalNano - coveredNanos),
                              percentInstance.format(1d * (totalNano - coveredNanos) / totalNano)));
    }
    sb.append("\n*** Total: ").append(NANOS.toMillis(totalNano)).append(" ms ****");
    sb.append("\n*** Profiler overhead: ").append(NANOS.toMillis(overheadNanos)).append(" ms ****");
    return sb.toString();
  }
}
