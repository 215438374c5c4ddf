/*
 * Tests the update download against a local HTTP server. The server's update endpoint returns the
 * signed manifest, and each download request is logged with its Range and If-Range headers and
 * answered by the next scripted handler. The checks cover the path: resuming a partial file,
 * following redirects, restarting on 416 or a foreign range, and backing off 5 s and then 10 s
 * after broken transfers.
 */
package club.calvavel.android.update

import club.calvavel.stubs.host.Phone
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The download: resume, 206 / 200 / 416, redirects, broken transfers and their back-off. */
@RunWith(RobolectricTestRunner::class)
class DownloadTest {
  private val phone = Phone()
  private val apk = Phone.nextRelease().apk().readBytes()
  /**
   * Partial files are named after this hash, and the stored ETag quotes it.
   */
  private val sha = Updater.sha256(Phone.nextRelease().apk())
  private var http: HttpServer? = null

  @After
  fun stop() { http?.stop(0) }

  /** A server whose check answers with the stand-in's signed manifest and whose downloads follow [answers]. */
  private fun scripted(vararg answers: HttpExchange.() -> Unit): List<String> {
    val signed = phone.updateServer(false)
    val seen = java.util.Collections.synchronizedList(mutableListOf<String>())
    http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
      createContext("/") { h ->
        if (h.requestURI.path.endsWith("/update")) {
          val b = JSONObject().put("manifest", signed.manifestText()).put("signature", signed.signatureBase64()).toString().toByteArray()
          h.sendResponseHeaders(200, b.size.toLong())
          h.responseBody.write(b)
        } else {
          // Logs "file Range If-Range" for each download request, then calls the handler whose
          // index matches the request count, so the handlers are used strictly in order.
          seen.add("${h.requestURI.path.substringAfterLast('/')} ${h.requestHeaders.getFirst("Range")} ${h.requestHeaders.getFirst("If-Range")}")
          answers[seen.size - 1](h)
        }
        h.close()
      }
      start()
    }
    // Points the updater at this server's random port, with the key that checks the signature.
    phone.updater("http://localhost:${http!!.address.port}", Base64.getDecoder().decode(signed.publicKeyBase64()))
    return seen
  }

  /**
   * For 206 the declared length is what remains from "from" on, otherwise it is "length". Writing
   * only from..to makes a transfer break off: send(200, 0, 4000) declares the full size but sends
   * 4000 bytes.
   */
  private fun HttpExchange.send(code: Int, from: Int, to: Int, length: Int = apk.size) {
    sendResponseHeaders(code, (if (code == 206) apk.size - from else length).toLong())
    responseBody.write(apk, from, to - from)
  }

  /**
   * Waits, then gives the updater up to 10 s to finish whatever that wait set off.
   */
  private fun retryAfter(seconds: Double) {
    phone.waitSeconds(seconds)

    phone.until({ !phone.updaterBusy() }, 10.0)
  }

  @Test
  fun resumesAPartialFileWithRangeAndIfRange() {
    val server = phone.updateServer(false)
    // 3000 bytes already on disk plus a stored ETag, so the launch must resume with Range
    // bytes=3000- and If-Range set to that ETag, and the server answers 206.
    File(phone.app.noBackupFilesDir, "updates").apply { mkdirs() }.resolve("$sha.part").writeBytes(apk.copyOf(3000))
    phone.prefs().edit().putString("manifest", server.manifestText()).putString("signature", server.signatureBase64())
      .putString("etag", "\"$sha\"").commit()
    phone.launch()
    assertEquals(Updater.Phase.READY, state().phase)
    assertTrue(server.requests().toString(), server.requests().any { it.endsWith(" Range=bytes=3000- If-Range=\"$sha\" -> 206") })
  }

  @Test
  fun followsRedirectsAndStartsOverOn416AndAForeignRange() {
    val n = apk.size
    // A 302 to moved.apk, which sends 4000 bytes and breaks. The resume from 4000 gets 416, so the
    // download starts over and breaks at 5000. The resume from 5000 gets a 206 whose range starts
    // at 4000, so it starts over once more and this time finishes.
    val seen = scripted(
      { responseHeaders.set("Location", "/api/desktop/download/moved.apk"); sendResponseHeaders(302, -1) },
      { responseHeaders.set("ETag", "\"e\""); send(200, 0, 4000) }, // broken off
      { sendResponseHeaders(416, -1) },
      { send(200, 0, 5000) }, // broken off again
      { responseHeaders.set("Content-Range", "bytes 4000-${n - 1}/$n"); send(206, 4000, 4000) },
      { send(200, 0, n) },
    )
    phone.launch()
    assertEquals(Updater.Phase.AVAILABLE, state().phase)
    assertEquals(Wait.RETRY, state().wait) // backing off 5 s
    // Second by second, so that the next back-off is timed from the failure that starts it.
    for (s in 1..10) if (seen.size < 4) retryAfter(1.0)
    assertEquals(4, seen.size)
    // After the fourth request the back-off is 10 s, so nothing new arrives within 8 s, and the
    // last two requests come within the next 3 s.
    retryAfter(8.0)
    assertEquals(4, seen.size) // then 10 s
    retryAfter(3.0)
    assertEquals(listOf("CalvaVel-0.1.4-android-universal.apk null null", "moved.apk null null",
      "CalvaVel-0.1.4-android-universal.apk bytes=4000- \"e\"", "CalvaVel-0.1.4-android-universal.apk null null",
      "CalvaVel-0.1.4-android-universal.apk bytes=5000- \"e\"", "CalvaVel-0.1.4-android-universal.apk null null"), seen)
    assertEquals(Updater.Phase.READY, state().phase)
  }

  @Test
  fun refusesForeignRedirectsAndAWrongLength() {
    // localhost on port 1 is a different origin from the server, so the redirect is refused. A 200
    // that declares one byte more than it sends fails too.
    val seen = scripted(
      { responseHeaders.set("Location", "http://localhost:1/x.apk"); sendResponseHeaders(302, -1) },
      { send(200, 0, apk.size, apk.size + 1) },
    )
    phone.launch()
    assertTrue(logs().any { it.contains("redirect to another origin refused: http://localhost:1/x.apk") })
    // After the second failure the phase is FAILED.
    retryAfter(6.0)
    assertEquals(2, seen.size)
    assertEquals(Updater.Phase.FAILED, state().phase)
    assertEquals(Updater.Msg.DOWNLOAD_FAILED, state().message)
    retryAfter(60.0)
    assertEquals(2, seen.size) // not fetched again before the next check
  }
}
