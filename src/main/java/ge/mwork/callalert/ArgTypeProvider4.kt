package ge.mwork.callalert

import unnamed.dr2
import unnamed.jn4
import unnamed.rw1

/**
 * Uses jn4.b, unlike the others, for the nullable appName argument.
 */
internal object ArgTypeProvider4 : rw1 {
  override fun invoke(): dr2 {
    return jn4.b(String::class.java)
  }
}
