/*
 * Handles a session-config error for a MeteringRepeating. It builds M from the stored surface
 * size, calls k on the result and passes a one-element list of that to J, then calls u.
 */
package androidx.camera.camera2.impl

import android.util.Size

import androidx.camera.core.impl.SessionConfig

class q : SessionConfig.ErrorListener {
    @JvmField
    val a: MeteringRepeating

    @JvmField
    val b: Size

    constructor(meteringRepeating: MeteringRepeating, surfaceSize: Size) {
        this.a = meteringRepeating
        this.b = surfaceSize
    }

    override fun onError(sessionConfig: SessionConfig, error: SessionConfig.SessionError) {
        val meteringRepeating = this.a
        meteringRepeating.J(
            listOf(
                meteringRepeating.M(
                    b
                ).k()
            )
        )
        meteringRepeating.u()
    }
}
