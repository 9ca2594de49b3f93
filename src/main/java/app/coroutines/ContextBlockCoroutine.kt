/*
 * Drives a suspending block with a receiver as a two-step state machine. It extends the standard
 * library's internal ContinuationImpl, so the given parent context becomes this continuation's
 * context.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.jvm.internal.ContinuationImpl

class ContextBlockCoroutine<R>(
    @JvmField val capturedCompletion: Continuation<*>,
    @JvmField val contextElement: CoroutineContext,
    completion: Continuation<Any?>,
    parentContext: CoroutineContext,
    @JvmField val block: (R, Continuation<Any?>) -> Any?,
    @JvmField val receiver: R
) : ContinuationImpl(completion, parentContext) {

    // 0: block not started, 1: block started, 2: completed
    @JvmField
    var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? =
        when (label) {
            // The first resume sets label before the block runs. If the block suspends and later
            // resumes this object, that call lands in the next branch.
            0 -> {
                label = 1
                result.getOrThrow()
                block(receiver, this)
            }
            // The second resume carries the block's outcome, returning it or rethrowing its
            // failure.
            1 -> {
                label = 2
                result.getOrThrow()
            }
            else -> throw IllegalStateException("This coroutine had already completed")
        }
}
