package club.calvavel.android

import android.webkit.WebView

internal class LeaveFullscreenCallback(
    private val finish: (reason: String) -> Unit,
    private val answeredMs: Long,
) : WebView.VisualStateCallback() {

    override fun onComplete(requestId: Long) {
        // Runs once the page has drawn after leaving fullscreen. answeredMs is reported in
        // milliseconds.
        finish("page uncovered in $answeredMs ms, drawn")
    }
}
