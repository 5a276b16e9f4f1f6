/*
 * Checks that SimpleProfiler, which times named steps from start, prints a summary to standard
 * error on dump. System.err is global, so it is swapped for a buffer and restored in finally.
 */
package nl.garrivan.core.performance;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class SimpleProfilerTest
{
  @Test
  void dumpLogsTheSummary() throws InterruptedException
  {
    PrintStream err = System.err;
    ByteArrayOutputStream captured = new ByteArrayOutputStream();
    System.setErr(new PrintStream(captured, true, StandardCharsets.UTF_8));
    try
    {
      SimpleProfiler.start();
      Thread.sleep(20);
      SimpleProfiler.stepDone("load");
      // Two stepDone calls with the same name count as one step done twice, so the summary shows
      // load (2 times).
      SimpleProfiler.stepDone("load");
      Thread.sleep(5);
      SimpleProfiler.stepDone("parse");
      SimpleProfiler.dump(100);
    }
    finally
    {
      System.setErr(err);
    }
    String log = captured.toString(StandardCharsets.UTF_8);
    assertTrue(log.contains("*** Profiling result ****"), log);
    // Times differ from run to run, so the patterns accept any number of ms and percent and pin
    // down only the step names and counts.
    assertTrue(log.matches("(?s).*-\\s+load: +\\d+ ms\\(\\d+%\\)\\(2 times\\).*"), log);
    assertTrue(log.matches("(?s).*-\\s+parse: +\\d+ ms\\(\\d+%\\)\\(1 times\\).*"), log);
    assertTrue(log.matches("(?s).*\\*\\*\\* Total: \\d+ ms \\*\\*\\*\\*.*"), log);
  }
}
