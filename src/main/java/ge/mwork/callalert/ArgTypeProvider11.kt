package ge.mwork.callalert

import unnamed.dr2
import unnamed.jn4
import unnamed.rw1

/**
 * Supplies the primitive boolean type for isVideo in startOngoing.
 */
internal object ArgTypeProvider11 : rw1 {
  override fun invoke(): dr2 {
    return jn4.d(Boolean::class.javaPrimitiveType!!)
  }
}
