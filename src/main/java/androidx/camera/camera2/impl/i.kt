/*
 * Turns each frame's FrameMetadata into a CaptureResultAdapter and returns what ConvergenceUtils.a
 * gives for it and the flag fixed at construction. The adapter pairs the pipeline's n request
 * metadata with a frame-info view built from this frame and the same pipeline.
 */
package androidx.camera.camera2.impl

import androidx.camera.camera2.adapter.CaptureResultAdapter
import androidx.camera.camera2.pipe.FrameMetadata
import androidx.camera.core.impl.ConvergenceUtils

class i : Function1<FrameMetadata, Any?> {
    @JvmField
    val h: CapturePipelineImpl

    @JvmField
    val i: Boolean

    constructor(capturePipeline: CapturePipelineImpl, waitForConvergence: Boolean) {
        this.h = capturePipeline
        this.i = waitForConvergence
    }

    override fun invoke(frameMetadata: FrameMetadata): Any? {
        val capturePipeline = this.h
        val frameInfo = `CapturePipelineImpl$toCameraCaptureResult$frameInfo$1`(frameMetadata, capturePipeline)
        val emptyRequestMetadata = capturePipeline.n
        frameMetadata.H0()
        return ConvergenceUtils.a(
            CaptureResultAdapter(emptyRequestMetadata, frameInfo),
            i
        )
    }
}
