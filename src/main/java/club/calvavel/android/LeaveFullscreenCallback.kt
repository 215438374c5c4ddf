package club.calvavel.android

import android.webkit.WebView

internal class LeaveFullscreenCallback(
    private val finish: (reason: String) -> Unit,
    private val tApplied: Long,
) : WebView.VisualStateCallback() {

    override fun onComplete(requestId: Long) {
        // Runs once the page has drawn after leaving fullscreen. tApplied is reported in
        // milliseconds.
        finish("page uncovered in $tApplied ms, drawn")
    }
}
