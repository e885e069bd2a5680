/*
 * Holds the suspended state of VastXmlReader.readItems; invokeSuspend stores the resumed result,
 * sets the label's high bit and re-enters readItems with this object as its state.
 */
package unnamed

import java.util.ArrayList

/** Continuation state for [VastXmlReader.readItems]. */
class ListContinuation4 {
    var list: ArrayList<*>? = null
    var result: Any? = null
    var stateLabel: Int = 0
    fun invokeSuspend  (result: Any?): Any? {
        this.result  = result
        stateLabel = stateLabel or Int.MIN_VALUE
        return VastXmlReader.readItems(null, this)
    }
}
