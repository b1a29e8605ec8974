/*
 * Supplies the primitive Int type for showIncoming's timeoutSec argument, given in seconds.
 */
package ge.mwork.callalert

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

internal object ShowIncomingTimeoutSecTypeProvider : () -> KType {
  override fun invoke(): KType {
    return Reflection.typeOf(Int::class.javaPrimitiveType!!)
  }
}
