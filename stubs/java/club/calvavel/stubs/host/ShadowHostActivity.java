/*
 * Host stand-in (not app code): the window manager's part of picture-in-picture that Robolectric
 * lacks. It keeps the params an activity last gave (set or on entering) so that the host can show
 * them and enter picture-in-picture by itself when they ask for it (auto-enter), and lets the host
 * take the activity out of picture-in-picture again.
 */
package club.calvavel.stubs.host;

import android.app.Activity;
import android.app.PictureInPictureParams;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@Implements(Activity.class)
public class ShadowHostActivity extends ShadowActivity {
  /** The params the activity last gave, or null. */
  public PictureInPictureParams pipParams;

  @Implementation
  protected void setPictureInPictureParams(PictureInPictureParams params) {
    pipParams = params;
  }

  @Implementation
  @Override
  protected boolean enterPictureInPictureMode(PictureInPictureParams params) {
    pipParams = params;
    return super.enterPictureInPictureMode(params);
  }

  void setInPip(boolean on) {
    ReflectionHelpers.setField(ShadowActivity.class, this, "isInPictureInPictureMode", on);
  }
}
