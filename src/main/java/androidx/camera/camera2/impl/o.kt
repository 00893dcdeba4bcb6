/*
 * Packs many single-method callbacks into one class. Each instance holds a target i and a kind
 * code h, both fixed by a constructor. Most interface methods cast i to the one type they expect,
 * and a method shared by several callbacks branches on h. A kind must therefore be paired with a
 * target of the right type, or the cast fails only when the callback runs. The callbacks cover
 * camera screen flash, futures, FLAC seeking, graph lookups, reflective construction, Play
 * services task listeners, a sensors method channel, view search and commons-io helpers.
 */
package androidx.camera.camera2.impl

import android.view.View

import androidx.camera.core.ImageCapture
import androidx.camera.core.Logger
import androidx.camera.core.impl.utils.executor.CameraXExecutors
import androidx.camera.core.impl.utils.futures.Futures
import androidx.camera.core.internal.ScreenFlashWrapper
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.media3.common.util.ListenerSet
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.extractor.BinarySearchSeeker
import androidx.media3.extractor.FlacStreamMetadata

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.common.base.Function
import com.google.common.graph.EndpointPair
import com.google.common.graph.Network
import com.google.common.graph.ValueGraph
import com.google.common.util.concurrent.ListenableFuture
import com.google.gson.internal.ConstructorConstructor
import com.google.gson.internal.ObjectConstructor
import com.google.mlkit.vision.barcode.BarcodeScanner

import dev.fluttercommunity.plus.sensors.SensorsPlugin
import dev.fluttercommunity.plus.sensors.StreamHandlerImpl
import dev.steenbakker.mobile_scanner.MobileScanner

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.util.ViewUtils

import java.io.IOException
import java.lang.reflect.Constructor
import java.util.Objects

import kotlinx.coroutines.CompletableDeferred

import org.apache.commons.io.IOUtils
import org.apache.commons.io.function.IOBiFunction
import org.apache.commons.io.function.IOConsumer
import org.apache.commons.io.function.IOFunction
import org.apache.commons.io.input.ObservableInputStream
import org.apache.commons.io.input.XmlStreamReader
import org.apache.commons.io.output.ThresholdingOutputStream
import org.apache.commons.io.output.UnsynchronizedByteArrayOutputStream

// The value of h selects which callback body runs for the shared target i.
class o : ImageCapture.ScreenFlashListener, CallbackToFutureAdapter.Resolver<Any?>,
    ListenerSet.Event<AnalyticsListener>, BinarySearchSeeker.SeekTimestampConverter, Function<Any?, Any?>,
    ObjectConstructor<Any?>, OnSuccessListener<Any?>, OnFailureListener, OnCompleteListener<Any?>,
    MethodChannel.MethodCallHandler, ViewUtils.ViewVisitor, IOFunction<Any?, Any?>,
    IOBiFunction<Any?, Any?, Any?>, IOConsumer<Any?> {
    /**
     * Kind code. The shown branches test 0, 5, 7, 9, 10 and 18, and every other value falls to the
     * else branch of the method being run.
     */
    @JvmField
    val h: Int

    /**
     * Target object whose type depends on the kind; each callback casts it on every call.
     */
    @JvmField
    val i: Any?

    constructor(eventTime: AnalyticsListener.EventTime, list: List<*>) {
        // Fixes kind 3 and keeps only the list as the target; the event time is dropped.
        this.h = 3
        this.i = list
    }

    /**
     * Returns the stored byte-array stream whatever stream is passed in.
     */
    override fun a(stream: ThresholdingOutputStream): Any? {
        val outputStream = i as UnsynchronizedByteArrayOutputStream
        val bytes = IOUtils.a
        return outputStream
    }

    /**
     * Kind 18 rethrows the stored IOException. Any other kind appends the string and one space to
     * the stored builder, so the inputs "a" and then "b" leave "a b " in it.
     */
    override fun accept(value: Any?) {
        when (h) {
            18 -> {
                val ioException = i as IOException
                val observer = value as ObservableInputStream.Observer
                val ignored = ObservableInputStream.h
                throw ioException
            }
            else -> {
                val builder = i as StringBuilder
                val text = value as String
                val ignored = XmlStreamReader.j
                builder.append(text).append(' ')
            }
        }
    }

    override fun apply(input: Any?): Any? {
        when (h) {
            // Kind 5 returns what the target Network's i gives for the input.
            5 -> return (i as Network<Any?, Any?>).i(input)
            else -> {
                // Other kinds call the ValueGraph's e with the pair's h and i. A null result ends
                // in a NullPointerException from requireNonNull instead of being returned.
                val graph = i as ValueGraph<Any?, Any?>
                val pair = input as EndpointPair<Any?>
                val edgeValue = graph.e(pair.h, pair.i)
                Objects.requireNonNull(edgeValue)
                return edgeValue
            }
        }
    }

    /**
     * Multiplying before dividing keeps fractions of a second. For example, timeUs 2,000,000 with
     * e 44100 gives 88200, which goes to Util.k with 0 and j minus 1.
     */
    override fun timeUsToTargetTime(timeUs: Long): Long {
        val metadata = i as FlacStreamMetadata
        return Util.k(
            timeUs * metadata.e / 1000000L,
            0L,
            metadata.j - 1L
        )
    }

    /**
     * Kind 7 expects a Class target and passes it to ConstructorConstructor.k. Every other kind
     * expects a Constructor and passes it to l.
     */
    override fun construct(): Any? {
        return when (h) {
            7 -> ConstructorConstructor.k(i as Class<*>)
            else -> ConstructorConstructor.l(i as Constructor<*>)
        }
    }

    /**
     * Passes false, the target future and the completer to Futures.i, running on the executor from
     * CameraXExecutors.a. The returned string becomes the adapter's label for the future.
     */
    override fun attachCompleter(completer: CallbackToFutureAdapter.Completer<Any?>): Any? {
        val future = i as ListenableFuture<Any?>
        Futures.i(
            false,
            future,
            completer,
            CameraXExecutors.a()
        )
        return "nonCancellationPropagating[" + future + "]"
    }

    override fun onCompleted() {
        // Kind 0 passes Unit to the target deferred's c0. Any other kind treats the target as a
        // ScreenFlashWrapper.
        when (h) {
            0 -> {
                (i as CompletableDeferred<Unit>).c0(Unit)
            }
            else -> {
                val screenFlashWrapper = i as ScreenFlashWrapper
                // Holding the wrapper's b lock makes the check of d and the call to c one step for
                // others that use the same lock. A null d is only logged, and c still runs.
                synchronized(screenFlashWrapper.b) {
                    if (screenFlashWrapper.d == null) {
                        Logger.k("ScreenFlashWrapper", "apply: pendingListener is null!")
                    }
                    screenFlashWrapper.c()
                }
            }
        }
    }

    // Only the non-null check on the listener happens here.
    override fun invoke(listener: AnalyticsListener) {
    }

    /**
     * Closes the target barcode scanner once the task completes, on success and on failure alike.
     */
    override fun onComplete(task: Task<Any?>) {
        (i as BarcodeScanner).close()
    }

    /**
     * Reports the failure's localized message, or the exception's toString when that message is
     * null. Kind 10 sends it to the scanner's d callback, and other kinds send it to the target.
     */
    override fun onFailure(e: Exception) {
        when (h) {
            10 -> {
                val mobileScanner = i as MobileScanner
                val errorCallback = mobileScanner.d
                val localizedMessage = e.localizedMessage
                errorCallback.invoke(localizedMessage ?: e.toString())
            }
            else -> {
                val errorCallback = i as dev.steenbakker.mobile_scanner.d
                val localizedMessage = e.localizedMessage
                errorCallback.invoke(localizedMessage ?: e.toString())
            }
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val plugin = i as SensorsPlugin
        // Maps each sampling-period method name to one of the plugin's stream handlers. An unknown
        // name gets null and is answered with notImplemented.
        val streamHandler: StreamHandlerImpl? = when (call.method) {
            "setAccelerationSamplingPeriod" -> plugin.n
            "setUserAccelerometerSamplingPeriod" -> plugin.o
            "setGyroscopeSamplingPeriod" -> plugin.p
            "setMagnetometerSamplingPeriod" -> plugin.q
            "setBarometerSamplingPeriod" -> plugin.r
            else -> null
        }

        if (streamHandler != null) {
            // The cast throws if the argument is not an Int. The new period is stored in f, and a
            // handler with no listener only stores it.
            streamHandler.f = call.arguments as Int
            val manager = streamHandler.a
            val listener = streamHandler.c_2
            if (listener != null) {
                // Unregisters the listener and registers it again so that the manager is given the
                // new period f.
                manager.unregisterListener(listener)
                manager.registerListener(
                    streamHandler.c_2,
                    streamHandler.d,
                    streamHandler.f
                )
            }
        }

        if (streamHandler != null) {
            result.success(null)
        } else {
            result.notImplemented()
        }
    }

    /**
     * Kind 9 forwards the value to an a_2 callback from mobile_scanner, and any other kind
     * forwards it to an s callback.
     */
    override fun onSuccess(value: Any?) {
        when (h) {
            9 -> (i as dev.steenbakker.mobile_scanner.a_2).invoke(value)
            else -> (i as s).invoke(value)
        }
    }

    /**
     * Returns ViewUtils.b's answer for the target class array and the visited view.
     */
    override fun run(view: View): Boolean {
        return ViewUtils.b(i as Array<Class<*>>, view)
    }

    /**
     * The kind must match the type of the target, as each callback that will run expects it.
     */
    constructor(target: Any?, kind: Int) {
        this.h = kind
        this.i = target
    }
}
