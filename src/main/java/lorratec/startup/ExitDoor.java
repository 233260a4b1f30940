package lorratec.startup;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import lorratec.runtime.ExitCode;

/**
 * Used to terminate properly a JVM. Unified process through this class used to standardize and simplify issue
 * definition and then investigation (in case of failure)
 */
public final class ExitDoor {

  /**
   * Seconds allowed for System.exit to finish before falling back to halt.
   */
  private static final int timeout = 15;
  private static final String exitSeparator =
      " -----------------------------------------------------------------------------------------------------------------------------------------------------------";
  private static final String exitSeparatorL = "----------------------------->";
  /**
   * Numbers each exit/halt banner so start and end lines of one attempt can be matched in the
   * logs.
   */
  private static int counter = 0;

  /**
   * Tries termination using System.exit(). After 15 seconds timeout, goal is reached by using
   * Runtime.getRuntime().halt().
   *
   * @param code The exit code passed to the operating system
   * @param callingObject The calling object. <em>e.g.:</em> ElzelList.class.getName(). (not suitable to provide org.apache.log4j.Logger objects)
   * @param t The possible throwable that caused this call
   * @param msg Extra information
   */
  public static synchronized void exit(final int code, final String callingObject, final Throwable t, final String msg) {
    // Exits the JVM on a separate thread so a System.exit blocked by shutdown hooks can be
    // detected by timeout and replaced by halt.
    final Date timestamp = Calendar.getInstance().getTime();
    ExecutorService executor = Executors.newSingleThreadExecutor();
    Callable<Void> exitTask = () -> {
      String extraInfo = null;
      if (msg != null) {
        extraInfo = ", [" + msg + "]";
      }
      // The undefined code skips the regular exit and halts at once.
      if (code == ExitCode.UNDEFINED.getExitCode()) {
        halt(code, "ExitDoor", t, msg);
      }
      System.out.println(
          ++counter + exitSeparator);
      System.out.println(timestamp + " Regular 'System Exit' (with failover to 'Runtime Halt' after timeout of "
          + timeout + " seconds)" + (extraInfo != null ? extraInfo : "") + (callingObject != null ? ", " + callingObject : ""));
      if (t != null) {
        StringWriter sw = new StringWriter();
        System.out.println(exitSeparatorL + " Provided reason:");
        t.printStackTrace(new PrintWriter(sw));
        System.out.println(sw.toString());
        sw.flush();
      }
      System.out.println(
          timestamp + " EXIT the system with exit code = " + code + ", final instruction before to QUIT");
      System.out.println(
          counter + exitSeparator);
      System.out.flush();
      // On success this never returns, so the timeout below only fires when exit hangs or the task
      // throws.
      System.exit(code);
      return null;
    };
    Future future = executor.submit(exitTask);
    try {
      future.get(timeout, TimeUnit.SECONDS);
    } catch (Throwable tt) {
      future.cancel(true);
      System.err.println(timestamp
          + " Regular System.exit() failed (timeout of " + timeout + " seconds has expired) => Forcing Runtime.getRuntime().halt()");
      System.err.println(timestamp + " Regular System.exit() cancellation has " + (future.isCancelled() ? "" : "not ")
          + "succeeded");
      System.err.println(
          counter + exitSeparator);
      System.err.flush();
      halt(code, ExitDoor.class.getName(), t, msg);
    }
  }

  /**
   * Terminates using Runtime.getRuntime().halt(). When it is invoked, even finalizers are not
   * launched.
   *
   * @param code The exit code passed to the operating system
   * @param callingObject The calling object. <em>e.g.:</em> ElzelList.class.getName(). (not suitable to provide org.apache.log4j.Logger objects)
   * @param t The possible throwable that caused this call
   * @param msg Extra information
   */
  public static synchronized void halt(int code, String callingObject, Throwable t, String msg) {
    // Halts immediately: shutdown hooks and finalizers do not run, so output is flushed before the
    // call.
    final Date timestamp = Calendar.getInstance().getTime();
    String extraInfo = null;
    if (msg != null) {
      extraInfo = ", [" + msg + "]";
    }
    System.err.println(
        ++counter + exitSeparator);
    System.err.println(timestamp + " Regular 'Runtime Halt'" + (extraInfo != null ? extraInfo : "")
        + (callingObject != null ? ", " + callingObject : ""));
    if (t != null) {
      System.err.println(exitSeparatorL + " Provided reason:");
      StringWriter sw = new StringWriter();
      t.printStackTrace(new PrintWriter(sw));
      System.err.println(sw.toString());
      sw.flush();
    }
    System.err.println(
        timestamp + " HALT the system with exit code = " + code + ", final instruction before to QUIT");
    System.err.println(
        counter + exitSeparator);
    System.err.flush();
    Runtime.getRuntime().halt(code);
  }
}
