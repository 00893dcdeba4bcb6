/*
 * Resolves a VideoEncoderInfo for a MIME type. Both lookup calls sit in one try, so an
 * InvalidConfigException from either one is logged and turned into a null result.
 */
package androidx.camera.video.internal.encoder

import androidx.camera.core.Logger
import androidx.camera.video.internal.utils.CodecUtil
import androidx.camera.video.internal.workaround.VideoEncoderInfoWrapper

/** A [VideoEncoderInfo.Finder] for [VideoEncoderInfoImpl].  */
class n : VideoEncoderInfo.Finder {
    override fun a(mimeType: String): VideoEncoderInfo? {
        try {
            val codecInfo = CodecUtil.a(mimeType)
            return VideoEncoderInfoWrapper.a(VideoEncoderInfoImpl(codecInfo, mimeType), null)
        } catch (e: InvalidConfigException) {
            Logger.l("VideoEncoderInfoImpl", "Unable to find a VideoEncoderInfoImpl", e)
            // Null means no encoder info for this MIME type, and callers must handle it.
            return null
        }
    }
}
