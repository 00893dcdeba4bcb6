/*
 * Packs a dispatch code h and two untyped arguments i and j into one Runnable, so a single class
 * can stand for many small deferred tasks. When it runs, it switches on h and casts i and j to the
 * types that branch expects. A caller must pair each code with arguments of the matching types. A
 * mismatch shows up only as a ClassCastException when the task finally runs on whatever thread or
 * executor received it. Every code above 28 goes to the last branch.
 */
package androidx.activity

import android.content.Context
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.hardware.camera2.CameraCaptureSession
import android.media.AudioManager
import android.media.metrics.NetworkEvent
import android.media.metrics.PlaybackErrorEvent
import android.media.metrics.PlaybackMetrics
import android.media.metrics.PlaybackStateEvent
import android.media.metrics.TrackChangeEvent
import android.util.Size
import android.view.Surface

import androidx.camera.camera2.adapter.CameraUseCaseAdapter
import androidx.camera.camera2.impl.UseCaseThreads
import androidx.camera.camera2.pipe.Request
import androidx.camera.core.CameraState
import androidx.camera.core.LegacySessionConfig
import androidx.camera.core.SessionConfig
import androidx.camera.core.SurfaceOutput
import androidx.camera.core.SurfaceRequest
import androidx.camera.core.featuregroup.impl.ResolvedFeatureGroup
import androidx.camera.core.processing.concurrent.DualOpenGlRenderer
import androidx.camera.core.processing.concurrent.DualSurfaceProcessor
import androidx.camera.core.processing.util.GLUtils
import androidx.core.content.res.ResourcesCompat
import androidx.core.util.Consumer
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DispatchQueue
import androidx.media3.common.audio.AudioManagerCompat
import androidx.media3.common.util.ConditionVariable
import androidx.media3.exoplayer.analytics.MediaMetricsListener

import com.fluttercandies.flutter_image_compress.core.CompressListHandler

import dev.fluttercommunity.plus.connectivity.ConnectivityBroadcastReceiver
import dev.steenbakker.mobile_scanner.AlreadyStarted
import dev.steenbakker.mobile_scanner.BarcodeHandler
import dev.steenbakker.mobile_scanner.CameraError
import dev.steenbakker.mobile_scanner.MobileScannerHandler
import dev.steenbakker.mobile_scanner.NoCamera
import dev.steenbakker.mobile_scanner.objects.MobileScannerStartParameters

import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.webviewflutter.JavaScriptChannel

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CancellableContinuationImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineScopeKt
import kotlinx.coroutines.android.HandlerContext

import org.apache.commons.io.input.ReadAheadInputStream

import java.util.concurrent.CountDownLatch

// Runs one of several small tasks, chosen by h, on the objects i and j.
class b(
    @JvmField val h: Int,
    @JvmField val i: Any?,
    @JvmField val j: Any?,
) : Runnable {
    /**
     * Each branch reads only i and j and keeps no state in this object, so the outcome depends
     * only on the code and the two arguments.
     */
    override fun run() {
        @Suppress("UNCHECKED_CAST")
        when (h) {
            0 -> {
                val activity = i as FragmentActivity
                val dispatcher = j as OnBackPressedDispatcher
                // The c class posts code 0 here from a background thread on API 33 and later, so
                // this lifecycle call runs on the main looper rather than on the caller's thread.
                activity.lifecycle.a(d(0, dispatcher, activity))
            }
            1 -> (i as Consumer<CameraState?>).accept(j as CameraState?)
            2 -> {
                val container = i as CameraUseCaseAdapter.CaptureCallbackContainer
                val session = j as CameraCaptureSession
                container.a.onCaptureSequenceAborted(session, -1)
            }
            3 -> (i as Request.Listener).I(j as Request)
            4 -> {
                val surface = i as Surface
                val surfaceTexture = j as SurfaceTexture
                // The Surface is released before the SurfaceTexture behind it. This is the reverse
                // of how code 9 builds them, where the texture comes first and the Surface is made
                // on top of it.
                surface.release()
                surfaceTexture.release()
            }
            5 -> {
                val useCaseThreads = i as UseCaseThreads
                val runnable = j as Runnable
                // d is set to true only around runnable, and the finally removes it even if
                // runnable throws, so the marker never outlives the call on this thread.
                useCaseThreads.d.set(true)
                try {
                    runnable.run()
                } finally {
                    useCaseThreads.d.remove()
                }
            }
            6 -> {
                val firstScopeRef = i as Ref.ObjectRef<*>
                val secondScopeRef = j as Ref.ObjectRef<*>
                // Both scopes go to the same call, first then second. If the first call throws,
                // the second scope is never passed on.
                CoroutineScopeKt.b(firstScopeRef.element as CoroutineScope)
                CoroutineScopeKt.b(secondScopeRef.element as CoroutineScope)
            }
            7 -> {
                val task = i as androidx.camera.lifecycle.a_2
                val latch = j as CountDownLatch
                // countDown sits in finally so that a thread waiting on the latch is released even
                // when the task throws. Without it, the waiter could block forever.
                try {
                    task.run()
                } finally {
                    latch.countDown()
                }
            }
            8 -> {
                val processor = i as DualSurfaceProcessor
                val outputDeps = j as SurfaceOutput
                // The Surface obtained from the output is first given to the renderer h and then
                // stored in o under that output. A later lookup by output therefore finds the same
                // surface the renderer was given.
                val surface = outputDeps.A(processor.j, androidx.camera.core.internal.a_2(1, processor, outputDeps))
                processor.h.g(surface)
                processor.o.put(outputDeps, surface)
            }
            9 -> {
                val processor = i as DualSurfaceProcessor
                val request = j as SurfaceRequest
                // l goes up by one for each surface request served here.
                processor.l++
                val glRenderer: DualOpenGlRenderer = processor.h
                val isFrontInput = request.f
                val size: Size = request.b
                GLUtils.d(glRenderer.a, true)
                GLUtils.c(glRenderer.c)
                // isFrontInput picks which of the renderer's two texture names backs the new
                // SurfaceTexture. For example, f true uses n and the texture is kept in p, while f
                // false uses o and keeps it in q.
                val texName = if (isFrontInput) glRenderer.n else glRenderer.o
                val surfaceTexture1 = SurfaceTexture(texName)
                // The buffer size comes from the request's size and is set before the Surface is
                // created. For example, a 1920x1080 request gives a 1920x1080 default buffer.
                surfaceTexture1.setDefaultBufferSize(size.width, size.height)
                val surface = Surface(surfaceTexture1)
                request.a(surface, processor.j, androidx.camera.core.processing.concurrent.a_2(processor, surfaceTexture1, surface))
                if (isFrontInput) {
                    processor.p = surfaceTexture1
                } else {
                    processor.q = surfaceTexture1
                    // Only the texture kept in q gets a frame listener, with the processor as the
                    // listener and k as the handler. New frames on that input reach the
                    // processor's callback, while the texture in p gets no listener here.
                    surfaceTexture1.setOnFrameAvailableListener(processor, processor.k)
                }
            }
            10 -> {
                val resolvedFeatureGroup = i as ResolvedFeatureGroup?
                val sessionConfig: SessionConfig = j as LegacySessionConfig
                val hashSet = HashSet<Any?>()
                if (resolvedFeatureGroup != null) {
                    hashSet.addAll(resolvedFeatureGroup.a)
                }
            }
            11 -> (i as ResourcesCompat.FontCallback).b(j as Typeface)
            12 -> {
                val dispatchQueue = i as DispatchQueue
                val runnable = j as Runnable
                // This task always fails.
                throw NullPointerException()
            }
            13 -> {
                val context = i as Context
                val conditionVariable = j as ConditionVariable
                // getSystemService can return null, so the shared static field may be left null.
                // It is written before the condition variable is used.
                AudioManagerCompat.a = context.getSystemService("audio") as AudioManager?
                conditionVariable.e()
            }
            // Codes 14 to 18 each forward one media-metrics event type to its own static helper on
            // the listener, with the listener passed first.
            14 -> MediaMetricsListener.Y(i as MediaMetricsListener, j as TrackChangeEvent)
            15 -> MediaMetricsListener.X(i as MediaMetricsListener, j as NetworkEvent)
            16 -> MediaMetricsListener.V(i as MediaMetricsListener, j as PlaybackErrorEvent)
            17 -> MediaMetricsListener.W(i as MediaMetricsListener, j as PlaybackMetrics)
            18 -> MediaMetricsListener.Z(i as MediaMetricsListener, j as PlaybackStateEvent)
            19 -> {
                val connectivityBroadcastReceiver = i as ConnectivityBroadcastReceiver
                // A null list is passed to success unchanged.
                val list = j as ArrayList<*>?
                connectivityBroadcastReceiver.b.success(list)
            }
            20 -> {
                val barcodeHandler = i as BarcodeHandler
                // If a is null, the barcode data in j is dropped without any reply.
                barcodeHandler.a?.success(j)
            }
            21 -> {
                val barcodeHandler = i as BarcodeHandler
                val message = j as String?
                barcodeHandler.a?.error("MOBILE_SCANNER_BARCODE_ERROR", message, null)
            }
            22 -> {
                val handler = i as MobileScannerHandler
                val message = j as String?
                handler.n?.error("MOBILE_SCANNER_BARCODE_ERROR", message, null)
                // n is cleared right after replying, so this pending result is answered at most
                // once. A later delivery finds null and does nothing.
                handler.n = null
            }
            23 -> {
                val exception = i as Exception?
                val result = j as MethodChannel.Result
                // The exception's type is checked in this order. Anything else, including a null
                // exception, gets MOBILE_SCANNER_GENERIC_ERROR.
                if (exception is AlreadyStarted) {
                    result.error("MOBILE_SCANNER_ALREADY_STARTED_ERROR", "The scanner was already started.", null)
                } else if (exception is CameraError) {
                    result.error("MOBILE_SCANNER_CAMERA_ERROR", "An error occurred when opening the camera.", null)
                } else if (exception is NoCamera) {
                    result.error("MOBILE_SCANNER_NO_CAMERA_ERROR", "No cameras available.", null)
                } else {
                    result.error("MOBILE_SCANNER_GENERIC_ERROR", "An unknown error occurred.", null)
                }
            }
            24 -> {
                val handler = i as MobileScannerHandler
                // A null barcode list is still wrapped, so the reply becomes name barcode with
                // data null.
                val barcodes = j as List<*>?
                handler.n?.success(barcodes.let { obj ->
                    mapOf("name" to "barcode", "data" to obj)
                })
                // As in code 22, n is cleared after the reply so that a second delivery sends
                // nothing.
                handler.n = null
            }
            25 -> {
                val methodChannel = i as MethodChannel.Result
                val startParameters = j as MobileScannerStartParameters
                // The reply nests width and height under size. For example, a=1280 and b=720 give
                // size {width=1280, height=720}, next to textureId from d, torch state from c and
                // camera count from e.
                val textureId = startParameters.d
                val width = startParameters.a
                val height = startParameters.b
                val response = mapOf(
                    "textureId" to textureId,
                    "size" to mapOf("width" to width, "height" to height),
                    "currentTorchState" to startParameters.c,
                    "numberOfCameras" to startParameters.e
                )
                methodChannel.success(response)
            }
            26 -> CompressListHandler.c(i as CompressListHandler, j as Context)
            27 -> JavaScriptChannel.a(i as JavaScriptChannel, j as String)
            28 -> {
                val cancellableContinuationImpl = i as CancellableContinuationImpl<Unit>
                val handlerContext = j as HandlerContext
                cancellableContinuationImpl.B(handlerContext, Unit)
            }
            else -> ReadAheadInputStream.a(i as ReadAheadInputStream, j as ByteArray)
        }
    }

}
