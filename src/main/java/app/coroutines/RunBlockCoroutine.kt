/*
 * Works as the same two-step state machine as ContextBlockCoroutine, but on
 * RestrictedContinuationImpl, which takes no context and runs with an empty coroutine context.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl

class RunBlockCoroutine<R>(
    @JvmField val capturedCompletion: Continuation<*>,
    completion: Continuation<Any?>,
    @JvmField val block: (R, Continuation<Any?>) -> Any?,
    @JvmField val receiver: R
) : RestrictedContinuationImpl(completion) {

    // 0: block not started, 1: block started, 2: completed
    @JvmField
    var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? =
        when (label) {
            // Label is set first, so a resume after the block suspends reaches branch 1.
            0 -> {
                label = 1
                result.getOrThrow()
                block(receiver, this)
            }
            // This branch returns the block's result, or rethrows its failure, to completion.
            1 -> {
                label = 2
                result.getOrThrow()
            }
            else -> throw IllegalStateException("This coroutine had already completed")
        }
}
