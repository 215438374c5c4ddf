/*
 * Launches the app through the Phone host, commits a load of the site and then runs script in the
 * page with phone.js. The first test checks that the bridge object answers policy calls, rejects a
 * bad argument and dispatches a DOM event when play succeeds. The second test checks that the
 * bridge is missing on a foreign host but present on a site subdomain.
 */
package club.calvavel.android

import club.calvavel.stubs.host.Phone
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BridgeScriptTest {
  @Test
  fun pageGetsTheBridgeThatSettlesCallsAndDispatchesPlayerEvents() {
    val phone = Phone().launch()
    phone.web("committed", "${Phone.SITE}/")
    // The result is "true" only if the page class was added and the engine field reads android, so
    // both parts of the injection must have run after the commit.
    assertEquals("true", phone.js("document.documentElement.classList.contains('ahd-infinite') && calvavelDesktop.engine == 'android'"))
    assertEquals("wifi", JSONObject(phone.js("calvavelDesktop.getNetworkPolicy()")).getString("network"))
    assertEquals("bad-arguments", JSONObject(phone.js("calvavelDesktop.setNetworkPolicy('bogus')")).getString("reason"))
    // The listener goes on before play is called, so the started event raised during that call
    // lands in seen.
    phone.js("var seen = []; window.addEventListener('animehubdesktop:started', function (e) { seen.push(e.detail.episode); });")
    assertTrue(JSONObject(phone.js("calvavelDesktop.play({animeId: 42, episode: 3, title: 'X'})")).getBoolean("ok"))
    assertEquals("3", phone.js("seen.join()"))
    // The page acknowledges the cover itself, so leaving fullscreen needs no time-out.
    phone.debug("fs", mapOf("on" to true))
    phone.debug("fs", mapOf("on" to false))
    // Switching the cover on and then off through the debug command must leave the activity out of
    // fullscreen with no wait in between.
    assertFalse(phone.activity.fullscreen)
  }

  @Test
  fun onlyTheSitesOriginsGetTheBridge() {
    val phone = Phone().launch()
    phone.web("committed", "https://other.example/")
    // Neither global exists on the other host, so each typeof gives "undefined", joined by a
    // space.
    assertEquals("undefined undefined", phone.js("typeof calvavelDesktop + ' ' + typeof ahdNative"))
    phone.web("committed", "https://m.videosite.example/ru/")
    assertEquals("object", phone.js("typeof calvavelDesktop"))
  }
}
