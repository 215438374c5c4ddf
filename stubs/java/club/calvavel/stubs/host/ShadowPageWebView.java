/*
 * Host stand-in (not app code): the WebView's part that Robolectric lacks. A visual state callback
 * is kept until the host says the page has drawn (Phone.web("committed", ...) or Phone.drawn()), as
 * a real WebView calls it once the committed page reaches the screen. The page also takes the frame
 * its parent lays it out at (Robolectric's WebView stays 0x0, as its provider drops the frame).
 */
package club.calvavel.stubs.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.View;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {
  private final List<Object[]> visualState = new ArrayList<>();
  @RealObject private WebView page;

  @Implementation
  protected boolean setFrame(int left, int top, int right, int bottom) {
    return reflector(ViewFrame.class, page).setFrame(left, top, right, bottom);
  }

  @ForType(View.class)
  interface ViewFrame {
    @Direct boolean setFrame(int left, int top, int right, int bottom);
  }

  @Implementation
  protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
    visualState.add(new Object[] {requestId, callback});
  }

  /** The page has drawn: the pending visual state callbacks complete. */
  static void drawn(WebView view) {
    ShadowPageWebView shadow = Shadow.extract(view);
    List<Object[]> due = new ArrayList<>(shadow.visualState);
    shadow.visualState.clear();
    for (Object[] c : due) ((WebView.VisualStateCallback) c[1]).onComplete((Long) c[0]);
  }
}
