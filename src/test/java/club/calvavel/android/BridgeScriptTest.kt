package club.calvavel.android

import club.calvavel.stubs.host.Phone
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.javascript.Context
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BridgeScriptTest {
  @Test
  fun scriptPostsCallsSettlesRepliesAndDispatchesPlayerEvents() {
    val activity = Phone().launch().activity
    val script = MainActivity::class.java.getDeclaredMethod("bridgeScript")
      .apply { isAccessible = true }.invoke(activity) as String
    val cx = Context.enter()
    try {
      cx.languageVersion = Context.VERSION_ES6
      cx.optimizationLevel = -1
      val scope = cx.initStandardObjects()
      fun js(src: String): String = Context.toString(cx.evaluateString(scope, src, "t", 1, null))
      js("""var window = this; window.top = window; var sent = [], events = [], classes = {};
        window.ahdNative = { postMessage: function (s) { sent.push(s); } };
        window.dispatchEvent = function (e) { events.push(e); };
        function CustomEvent(type, init) { this.type = type; this.detail = init.detail; }
        var document = { documentElement: { classList: {
          add: function (c) { classes[c] = 1; }, remove: function (c) { delete classes[c]; },
          toggle: function (c, on) { if (on) classes[c] = 1; else delete classes[c]; } } } };""")
      js(script)
      assertEquals("true", js("'ahd-infinite' in classes && calvavelDesktop.engine == 'android'"))
      js("var got = null; calvavelDesktop.play({animeId: 42, episode: 3}).then(function (r) { got = r; });")
      val env = JSONObject(js("sent[0]"))
      assertEquals("play", env.getString("method"))
      assertEquals(42, env.getJSONArray("args").getJSONObject(0).getInt("animeId"))
      val id = env.getJSONArray("args").getInt(1)
      js("ahdNative.onmessage({data: JSON.stringify({signal: 'reply', args: [$id, {ok: true}]})});")
      cx.processMicrotasks()
      assertEquals("true", js("got.ok"))
      js("ahdNative.onmessage({data: '{\"signal\":\"playerEvent\",\"args\":[{\"type\":\"started\"}]}'});")
      assertEquals("animehubdesktop:started started", js("events[0].type + ' ' + events[0].detail.type"))
    } finally {
      Context.exit()
    }
  }
}
