/*
 * Host stand-in (not app code): the system's side of a committed PackageInstaller session.
 * Robolectric's session answers commit() at once with a status broadcast that carries no status;
 * on a phone the status comes later, from the system. Here a committed session waits until the
 * host reports its status (Phone.install).
 */
package club.calvavel.stubs.host;

import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowPackageInstaller;

@Implements(PackageInstaller.Session.class)
public class ShadowHostInstallSession extends ShadowPackageInstaller.ShadowSession {
  /** Committed sessions without a final status, in order: session id -> status receiver. */
  static final Map<Integer, IntentSender> committed = new LinkedHashMap<>();

  private IntentSender statusReceiver;

  @Implementation
  @Override
  protected void commit(IntentSender statusReceiver) {
    this.statusReceiver = statusReceiver;
  }

  /** Listed once the app has let go of its committed session. */
  @Implementation
  @Override
  protected void close() {
    if (statusReceiver == null) return;
    try {
      Field id = ShadowPackageInstaller.ShadowSession.class.getDeclaredField("sessionId");
      id.setAccessible(true);
      synchronized (committed) {
        committed.put(id.getInt(this), statusReceiver);
      }
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  static boolean none() {
    synchronized (committed) {
      return committed.isEmpty();
    }
  }

  @Resetter
  public static void reset() {
    synchronized (committed) {
      committed.clear();
    }
  }
}
