package club.calvavel.android

import android.webkit.WebView

/** Tied to the document's first commit, purely a fade-out gate for the
 *  boot splash. The failure/offline card supersedes the splash, so the
 *  splash is left alone while it shows an error. */
internal class PageCommitVisibleCallback(
    private val view: WebView,
    private val activity: MainActivity,
) : WebView.VisualStateCallback() {
    override fun onComplete(requestId: Long) {
        // Callbacks from a WebView that has since been replaced, or from a page that failed, never
        // hide the splash.
        if (view === activity.webView && activity.pageFailed == null) {
            val splash = activity.bootSplash
            if (splash != null && splash.showingError) return
            activity.hideBootSplash("page drawn")
        }
    }
}
