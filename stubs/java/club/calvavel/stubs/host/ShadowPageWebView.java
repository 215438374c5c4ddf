/*
 * Host stand-in (not app code): the WebView's part that Robolectric lacks. A visual state callback
 * is kept until the host says the page has drawn (Phone.drawn()), as a real WebView calls it once the
 * committed page reaches the screen; while a committed page is live it draws on the next turn of the
 * main loop. The page also takes the frame its parent lays it out at (Robolectric's WebView stays
 * 0x0, as its provider drops the frame). WebViewFeature and WebViewCompat answer as a WebView that
 * hosts a bridge: WEB_MESSAGE_LISTENER and DOCUMENT_START_SCRIPT are supported, and the message
 * listener and document-start script that the app adds are kept here with their origin rules.
 */
package club.calvavel.stubs.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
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
  /** The app's message listener, the name it gives the page and its origin rules; null until added. */
  WebViewCompat.WebMessageListener listener;
  String listenerName;
  Set<String> listenerRules = Set.of();
  /** The app's document-start script and its origin rules; null until added. */
  String script;
  Set<String> scriptRules = Set.of();
  /** A committed page is on screen (Phone's page): it draws each frame. */
  boolean live;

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
    if (live) new Handler(Looper.getMainLooper()).post(() -> drawn(page));
  }

  /** Whether origin (scheme://host[:port]) matches one of the rules ("*", or with "*." before a host for its subdomains). */
  static boolean matches(Set<String> rules, Uri origin) {
    for (String r : rules) {
      if (r.equals("*")) return true;
      Uri u = Uri.parse(r);
      String host = u.getHost(), at = origin.getHost();
      if (host == null || at == null || !u.getScheme().equals(origin.getScheme()) || u.getPort() != origin.getPort()) continue;
      if (host.startsWith("*.") ? at.endsWith(host.substring(1)) : host.equals(at)) return true;
    }
    return false;
  }

  @Implements(value = WebViewFeature.class, isInAndroidSdk = false)
  public static class Feature {
    @Implementation
    protected static boolean isFeatureSupported(String feature) {
      return feature.equals(WebViewFeature.WEB_MESSAGE_LISTENER) || feature.equals(WebViewFeature.DOCUMENT_START_SCRIPT);
    }
  }

  @Implements(value = WebViewCompat.class, isInAndroidSdk = false)
  public static class Compat {
    @Implementation
    protected static void addWebMessageListener(WebView view, String name, Set<String> rules,
        WebViewCompat.WebMessageListener listener) {
      ShadowPageWebView s = Shadow.extract(view);
      s.listener = listener;
      s.listenerName = name;
      s.listenerRules = rules;
    }

    @Implementation
    protected static ScriptHandler addDocumentStartJavaScript(WebView view, String script, Set<String> rules) {
      ShadowPageWebView s = Shadow.extract(view);
      s.script = script;
      s.scriptRules = rules;
      return () -> s.script = null;
    }
  }

  /** The page has drawn: the pending visual state callbacks complete. */
  static void drawn(WebView view) {
    ShadowPageWebView shadow = Shadow.extract(view);
    List<Object[]> due = new ArrayList<>(shadow.visualState);
    shadow.visualState.clear();
    for (Object[] c : due) ((WebView.VisualStateCallback) c[1]).onComplete((Long) c[0]);
  }
}
