/*
 * Host stand-in (not app code): the PowerManager call that Robolectric lacks. A thermal listener
 * added with an executor is registered like the plain one and, as on a phone, first told the
 * current status.
 */
package club.calvavel.stubs.host;

import android.os.PowerManager;
import java.util.concurrent.Executor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;

@Implements(PowerManager.class)
public class ShadowHostPowerManager extends ShadowPowerManager {
  @Implementation
  protected void addThermalStatusListener(Executor executor, PowerManager.OnThermalStatusChangedListener listener) {
    addThermalStatusListener(listener);
    executor.execute(() -> listener.onThermalStatusChanged(getCurrentThermalStatus()));
  }
}
