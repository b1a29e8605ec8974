/*
 * Runnable posted to the UI thread that calls showOverLockScreen with the stored flag.
 */
package ge.mwork.callalert

import android.app.Activity

internal class SetOverLockScreenRunnable(private val module: CallAlertModule, private val activity: Activity, private val on: Boolean) : Runnable {
    override fun run() {
      module.showOverLockScreen(this.activity, this.on)
    }
  }
