/*
 * Supplies one of two values from a UseCaseGraphContext, chosen by the kind given at construction.
 * Kind 0 returns the CameraGraph held by the context's a field. Any other kind builds a map from
 * each DeferrableSurface to the StreamId of the stream the graph holds for that surface's stream
 * config.
 */
package androidx.camera.camera2.config

import androidx.camera.camera2.pipe.CameraGraph
import androidx.camera.camera2.pipe.CameraStream
import androidx.camera.camera2.pipe.StreamId
import androidx.camera.core.impl.DeferrableSurface

import java.util.LinkedHashMap

public class c(
    graphContext: UseCaseGraphContext,
    kind: Int
) : Function0<Any> {
    @JvmField
    public val h: Int = kind

    @JvmField
    public val i: UseCaseGraphContext = graphContext

    // Kind 0 supplies the camera graph; any other kind maps each surface to its stream id.
    override fun invoke(): Any {
        when (h) {
            0 -> {
                return this.i.a.get() as CameraGraph
            }
            else -> {
                val linkedHashMap = LinkedHashMap<DeferrableSurface, StreamId>()
                val graphContext = this.i
                val deferrableSurfaceMap = graphContext.d.get() as Map<*, *>
                for ((key, value) in deferrableSurfaceMap) {
                    // Configs for which the lookup yields null are skipped, so their surfaces are
                    // left out of the result.
                    graphContext.a().e().f(key as CameraStream.Config)?.let { cameraStream ->
                        linkedHashMap.put(value as DeferrableSurface, StreamId(cameraStream.a))
                    }
                }
                // Entries keep the source map's iteration order because a LinkedHashMap keeps
                // insertion order and toMap copies it in that order.
                return linkedHashMap.toMap()
            }
        }
    }
}
