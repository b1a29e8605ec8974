package ge.mwork.callalert

import unnamed.dr2
import unnamed.jn4
import unnamed.rw1

/**
 * Supplies the type for the callerName argument of showIncoming.
 */
internal object ArgTypeProvider2 : rw1 {
  override fun invoke(): dr2 {
    return jn4.d(String::class.java)
  }
}
