/*
 * Host stand-in (not app code): the WebView's part that Robolectric lacks. A visual state callback
 * is kept until the host says the page has drawn (Phone.web("committed", ...)), as a real WebView
 * calls it once the committed page reaches the screen.
 */
package club.calvavel.stubs.host;

import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {
  private final List<Object[]> visualState = new ArrayList<>();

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
