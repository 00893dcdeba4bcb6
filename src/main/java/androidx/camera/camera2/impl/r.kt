/*
 * Runs when a still-capture result deferred finishes and settles the request it belongs to. Errors
 * other than the code-3 capture error complete the request's own CompletableDeferred from the
 * outcome. For code 3, a coroutine is started on the scope at the control's b.f field.
 */
package androidx.camera.camera2.impl

import androidx.camera.core.ImageCaptureException

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.JobSupport
import kotlinx.coroutines.launch

class r : Function1<Throwable?, Unit> {
    @JvmField
    val h: StillCaptureRequestControl

    @JvmField
    val i: Deferred<Void>

    @JvmField
    val j: StillCaptureRequestControl.CaptureRequest

    @JvmField
    val k: UseCaseCameraRequestControl

    constructor(
        stillCaptureRequestControl: StillCaptureRequestControl,
        result: Deferred<Void>,
        captureRequest: StillCaptureRequestControl.CaptureRequest,
        useCaseCameraRequestControl: UseCaseCameraRequestControl
    ) {
        this.h = stillCaptureRequestControl
        this.i = result
        this.j = captureRequest
        this.k = useCaseCameraRequestControl
    }

    override fun invoke(th: Throwable?) {
        val captureRequest = this.j
        // Error code 3 re-queues the request instead of completing it.
        if (th is ImageCaptureException && th.h == 3) {
            val stillCaptureRequestControl = this.h
            // The coroutine receives the control, the request control and the same request object,
            // and the request's deferred is not completed on this path.
            stillCaptureRequestControl.b.f.launch(
                block = `StillCaptureRequestControl$propagateResultOrEnqueueRequest$1$1`(
                    stillCaptureRequestControl,
                    k,
                    captureRequest,
                    null
                ) as suspend CoroutineScope.() -> Unit
            )
        } else {
            val completable: CompletableDeferred<Void> = captureRequest.d
            val deferred = this.i
            // With no throwable, the request is given d from the finished deferred. A
            // CancellationException is passed to JobSupport's b, and any other throwable goes to
            // Z.
            if (th == null) {
                completable.c0(deferred.d())
            } else if (th is CancellationException) {
                (completable as JobSupport).b(th)
            } else {
                completable.Z(th)
            }
        }
    }
}
