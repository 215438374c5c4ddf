/*
 * Routes the page's console messages to logcat and cancels every file picker request from the
 * page, so no file is ever returned to it.
 */
package club.calvavel.android

import android.net.Uri
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

/** Surfaces the page console in logcat and denies file <input> choosers. */
class PageChromeClient : WebChromeClient() {
    override fun onConsoleMessage(m: ConsoleMessage): Boolean {
        // Logs the level, the message, and only the source's last path segment with its line
        // number; returning true marks the message as handled.
        Log.i("ahd-page", "${m.messageLevel()} ${m.message()} (${m.sourceId()?.substringAfterLast('/')}:${m.lineNumber()})")
        return true
    }

    override fun onShowFileChooser(
        view: WebView,
        cb: ValueCallback<Array<Uri>>,
        p: FileChooserParams,
    ): Boolean {
        Log.i("ahd", "web: file chooser ignored (${p.acceptTypes.joinToString()})")
        // Passing null cancels the request, and returning true tells WebView that this callback
        // has been answered.
        cb.onReceiveValue(null)
        return true
    }
}
