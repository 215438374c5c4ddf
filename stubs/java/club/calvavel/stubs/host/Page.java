/*
 * Host stand-in (not app code): the WebView's page, a fresh one at each commit (Phone.web). Rhino
 * runs its scripts: the app's document-start script where the page's origin matches its rules, and
 * what the host types (Phone.js). The page has the few globals that the bridge script uses: window
 * with its event listeners and dispatchEvent, CustomEvent, document.documentElement.classList and
 * Promise; and the app's message listener under its name (window.ahdNative) where the listener's
 * rules take the page's origin. What it posts goes to the app through Phone.post, as the WebView
 * delivers it; what the app posts back arrives at the listener object's onmessage.
 */
package club.calvavel.stubs.host;

import android.net.Uri;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public final class Page {
  private static final String GLOBALS = String.join("\n",
      "var window = this; window.top = window;",
      "var pageListeners = {};",
      "window.addEventListener = function (t, f) { (pageListeners[t] = pageListeners[t] || []).push(f); };",
      "window.removeEventListener = function (t, f) {",
      "  var l = pageListeners[t] || [], i = l.indexOf(f); if (i >= 0) l.splice(i, 1); };",
      "window.dispatchEvent = function (e) {",
      "  host.line('page event ' + e.type + ' ' + JSON.stringify(e.detail === undefined ? null : e.detail));",
      "  (pageListeners[e.type] || []).slice().forEach(function (f) { f.call(window, e); });",
      "  return true;",
      "};",
      "function CustomEvent(type, init) { this.type = type; this.detail = init ? init.detail : null; }",
      "var document = { documentElement: { classList: (function () {",
      "  var c = {};",
      "  return { add: function (n) { c[n] = true; }, remove: function (n) { delete c[n]; },",
      "    contains: function (n) { return n in c; }, toString: function () { return Object.keys(c).join(' '); },",
      "    toggle: function (n, on) { if (on === undefined) on = !(n in c); if (on) c[n] = true; else delete c[n]; return !!on; } };",
      "})() } };",
      "function pageShow(v) { return v !== null && typeof v === 'object' ? JSON.stringify(v) : String(v); }",
      // A value is shown at once; a promise's value once it settles.
      "function pageResult(v) {",
      "  if (!v || typeof v.then !== 'function') return pageShow(v);",
      "  v.then(function (r) { host.settled(pageShow(r)); }, function (e) { host.settled('rejected ' + pageShow(e)); });",
      "  return null;",
      "}");

  private final Phone phone;
  private final String origin;
  private final Scriptable scope;
  private final String bridgeName;
  /** The value of the last promise that Phone.js ran, once it settled. */
  String settled;

  Page(Phone phone, ShadowPageWebView web, String url) {
    this.phone = phone;
    Uri u = Uri.parse(url);
    origin = u.getScheme() + "://" + u.getHost() + (u.getPort() >= 0 ? ":" + u.getPort() : "");
    Uri at = Uri.parse(origin);
    bridgeName = web.listener != null && ShadowPageWebView.matches(web.listenerRules, at) ? web.listenerName : null;
    Context cx = enter();
    try {
      scope = cx.initStandardObjects();
      ScriptableObject.putProperty(scope, "host", Context.javaToJS(this, scope));
      cx.evaluateString(scope, GLOBALS, "page", 1, null);
      if (bridgeName != null) {
        cx.evaluateString(scope, "window[" + JSONObject.quote(bridgeName) + "] = { onmessage: null,"
            + " postMessage: function (m) { host.post(String(m)); } };", "page", 1, null);
      }
      if (web.script != null && ShadowPageWebView.matches(web.scriptRules, at)) {
        cx.evaluateString(scope, web.script, "document-start", 1, null);
      }
      cx.processMicrotasks();
    } finally {
      Context.exit();
    }
  }

  private static Context enter() {
    Context cx = Context.enter();
    cx.setLanguageVersion(Context.VERSION_ES6);
    cx.setOptimizationLevel(-1);
    return cx;
  }

  /** Runs code; returns its value shown as JSON, or null for a promise (its value comes through settled). */
  String run(String code) {
    Context cx = enter();
    try {
      settled = null;
      Object v = cx.evaluateString(scope, code, "js", 1, null);
      Object shown = ((Function) scope.get("pageResult", scope)).call(cx, scope, scope, new Object[] {v});
      cx.processMicrotasks();
      return shown == null ? null : Context.toString(shown);
    } finally {
      Context.exit();
    }
  }

  /** A message from the app arrives at the listener object's onmessage, as a MessageEvent's data. */
  void deliver(String message) {
    if (bridgeName == null) return;
    Context cx = enter();
    try {
      Scriptable bridge = (Scriptable) scope.get(bridgeName, scope);
      Object on = bridge.get("onmessage", bridge);
      if (!(on instanceof Function)) return;
      Scriptable event = cx.newObject(scope);
      event.put("data", event, message);
      ((Function) on).call(cx, scope, bridge, new Object[] {event});
      cx.processMicrotasks();
    } finally {
      Context.exit();
    }
  }

  // --- called by the page's scripts ---------------------------------------------------------

  public void post(String message) { phone.post(origin, true, message); }

  public void line(String text) { phone.onPage.accept(text); }

  public void settled(String value) {
    settled = value;
    line("page js => " + value);
  }
}
