/*
 * Checks once which video decoders the device has in hardware. It scans the codec list lazily on
 * first access to caps and reports whether a non-secure hardware decoder handles H.264 or HEVC at
 * 1920x1080, and whether such an HEVC decoder offers a Main10 profile. Every matching AVC or HEVC
 * entry is also recorded as a label. If reading the list throws, the error is logged and the flags
 * gathered so far are returned.
 */
package club.calvavel.android

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.os.Build
import android.util.Log

object DeviceVideo {
    data class Caps(
        val avc1080: Boolean,
        val hevc1080: Boolean,
        val hevcMain10: Boolean,
        val decoders: List<String>,
    )

    /**
     * Kotlin's default lazy is synchronized, so probe runs at most once even with concurrent first
     * reads.
     */
    val caps by lazy { probe() }

    private fun probe(): Caps {
        var avc = false
        var hevc = false
        var hdr = false
        val dec = mutableListOf<String>()
        try {
            for (info in MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos) {
                if (info.isEncoder || info.name.endsWith(".secure")) continue
                // Only hardware decoders count.
                val sw = if (Build.VERSION.SDK_INT >= 29) info.isSoftwareOnly
                    else info.name.startsWith("OMX.google.") || info.name.startsWith("c2.android.")
                if (sw) continue
                for (mime in info.supportedTypes) {
                    val m = mime.lowercase()
                    if (m != "video/avc" && m != "video/hevc") continue
                    val caps = info.getCapabilitiesForType(mime)
                    val vc = caps.videoCapabilities
                    val ok1080 = vc?.isSizeSupported(1920, 1080) == true
                    // Main10 is detected regardless of size support, but it sets hdr only when the
                    // decoder also supports 1080p.
                    val main10 = m == "video/hevc" && caps.profileLevels.any {
                        it.profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10 ||
                            it.profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10
                    }
                    if (m == "video/avc" && ok1080) avc = true
                    if (m == "video/hevc" && ok1080) {
                        hevc = true
                        if (main10) hdr = true
                    }
                    // Labels read like name[video/hevc 1080p main10] and are added even for
                    // decoders lacking 1080p.
                    dec += "${info.name}[$m${if (ok1080) " 1080p" else ""}${if (main10) " main10" else ""}]"
                }
            }
        } catch (e: Exception) {
            Log.w("ahd", "MediaCodecList: $e")
        }
        return Caps(avc, hevc, hdr, dec)
    }
}
