/*
 * Host stand-in (not app code): the system's side of media sessions that Robolectric lacks. It keeps
 * what the app's session shows the system (active, metadata, playback state) and delivers media
 * buttons to the session, as the media session service does.
 */
package club.calvavel.stubs.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager.RemoteUserInfo;
import android.media.session.PlaybackState;
import android.view.KeyEvent;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(MediaSession.class)
public class ShadowHostMediaSession extends ShadowMediaSession {
  /** The session made active last (null once it goes inactive). */
  public static ShadowHostMediaSession active;

  @RealObject private MediaSession real;
  public MediaMetadata metadata;
  public PlaybackState state;

  @Implementation
  protected void setActive(boolean on) {
    if (on) active = this; else if (active == this) active = null;
    reflector(Real.class, real).setActive(on);
  }

  @Implementation
  protected void setMetadata(MediaMetadata m) {
    metadata = m;
    reflector(Real.class, real).setMetadata(m);
  }

  @Implementation
  protected void setPlaybackState(PlaybackState s) {
    state = s;
    reflector(Real.class, real).setPlaybackState(s);
  }

  /** A media key press (down and up) reaches the session's callback, sent by the system UI. */
  void mediaButton(int keyCode) {
    RemoteUserInfo ui = new RemoteUserInfo("com.android.systemui", 1000, 1000);
    for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
      reflector(Real.class, real).dispatchMediaButton(ui,
          new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
    }
  }

  @ForType(MediaSession.class)
  interface Real {
    void dispatchMediaButton(RemoteUserInfo caller, Intent i);
    @Direct void setActive(boolean on);
    @Direct void setMetadata(MediaMetadata m);
    @Direct void setPlaybackState(PlaybackState s);
  }
}
