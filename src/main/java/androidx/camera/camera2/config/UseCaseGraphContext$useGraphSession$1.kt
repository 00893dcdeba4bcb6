@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package androidx.camera.camera2.config

import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class `UseCaseGraphContext$useGraphSession$1`<T> protected constructor() : ContinuationImpl(null) {
    @JvmField
    var h: Any? = null

    @JvmField
    var i: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        // The resume result is kept in h so the state machine can read it once it resumes.
        this.h = result
        // Flags the label so the state machine knows it is being resumed.
        this.i = i or Int.MIN_VALUE
        throw NullPointerException()
    }
}
