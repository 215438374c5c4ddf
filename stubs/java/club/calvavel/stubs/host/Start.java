/*
 * Host stand-in (not app code): the start command's entry point. Runs the Session under
 * Robolectric (the app's host here) and exits with its result.
 */
package club.calvavel.stubs.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public final class Start {
  public static void main(String[] args) {
    Result r = JUnitCore.runClasses(Session.class);
    for (Failure f : r.getFailures()) System.err.println(f.getTrace());
    System.exit(r.wasSuccessful() ? 0 : 1);
  }
}
