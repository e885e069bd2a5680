/*
 * Holds the saved references, lists, result and resume label of a suspended xmlParserUtils call.
 * When the call resumes, invokeSuspend records the incoming result, flags the label and re-enters
 * xmlParserUtils with this object, so the call continues from the saved fields.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package net.almenex.renderer.internal

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.jvm.internal.Ref

/** Saved locals and resume state of a suspended [xmlParserUtils] call. */
internal class SuspendStateContinuation(completion: Continuation<Any?>?) : ContinuationImpl(completion) {
    @JvmField
    var firstRef: Ref.ObjectRef<Any?>? = null
    @JvmField
    var secondRef: Ref.ObjectRef<Any?>? = null
    @JvmField
    var firstList: ArrayList<Any?>? = null
    @JvmField
    var secondList: ArrayList<Any?>? = null
    @JvmField
    var thirdList: ArrayList<Any?>? = null
    @JvmField
    var fourthList: ArrayList<Any?>? = null
    @JvmField
    var result: Any? = null
    @JvmField
    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        // The whole Result wrapper is stored, not its unwrapped value.
        this.result = result
        // marks the call as a resumption so it continues from the saved state
        label = label or Int.MIN_VALUE
        // The first argument is null because a resumed call reads its state from this object.
        return xmlParserUtils(null, this)
    }
}
