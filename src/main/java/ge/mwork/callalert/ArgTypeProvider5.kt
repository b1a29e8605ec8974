package ge.mwork.callalert

import unnamed.dr2
import unnamed.jn4
import unnamed.rw1

/**
 * Supplies the primitive int type for the timeoutSec argument.
 */
internal object ArgTypeProvider5 : rw1 {
  override fun invoke(): dr2 {
    return jn4.d(Int::class.javaPrimitiveType!!)
  }
}
