/*
 * Runnable posted by the foreground listener; always calls showOverLockScreen with true.
 */
package ge.mwork.callalert

import android.app.Activity

internal class ShowOverLockOnForegroundRunnable(private val module: CallAlertModule, private val activity: Activity) : Runnable {
    override fun run() {
      module.showOverLockScreen(this.activity, true)
    }
  }
