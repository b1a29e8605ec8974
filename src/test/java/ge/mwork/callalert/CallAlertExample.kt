/*
 * Runs the module once as a printed walkthrough with no assertions. hostDefinition builds it
 * against a real Robolectric activity, then each function is called by name with arguments shaped
 * as JavaScript sends them, and both activity events are fired. Each print reads state that the
 * call just before it changed, so the calls must stay in this order.
 */
package ge.mwork.callalert

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.wc1

/**
 * The start: does the Expo host's part, then calls each function of the module by name with
 * JavaScript's arguments and fires both events, printing what each produced.
 * Run: mvn -B test -Dtest=CallAlertExample
 */
@RunWith(RobolectricTestRunner::class)
class CallAlertExample {
  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    val nm = app.getSystemService(NotificationManager::class.java)!!
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val callAlert = hostDefinition(app, activity)
    // Titles of the notifications still active, so a dismiss shows up as a title gone from the
    // list.
    fun held() = nm.activeNotifications.map { it.notification.extras.getString(Notification.EXTRA_TITLE) }
    fun overLockScreen() = "showWhenLocked=${shadowOf(activity).showWhenLocked} turnScreenOn=${shadowOf(activity).turnScreenOn}"

    println("module ${callAlert.name}: ${callAlert.functions.keys}")
    // The timeout goes in as a Double, the form a JavaScript number arrives in; null fills the
    // nullable appName argument.
    callAlert.call("showIncoming", "c1", "Nino", true, null, 30.0)
    println("showIncoming(c1, Nino): notifications held ${held()}")
    callAlert.call("showIncoming", "c2", "Giorgi", false, null, 45.0)
    println("showIncoming(c2, Giorgi): notifications held ${held()}")
    callAlert.call("dismiss", "c1")
    println("dismiss(c1): notifications held ${held()}")
    callAlert.call("startOngoing", "c2", "Giorgi", false)
    // nextStartedService takes the oldest recorded start off Robolectric's queue, so each read
    // sees one start only.
    println("startOngoing(c2): started ${shadowOf(app).nextStartedService.component?.shortClassName}")
    callAlert.call("stopOngoing")
    println("stopOngoing(): stopped ${shadowOf(app).nextStoppedService.component?.shortClassName}")
    println("canUseFullScreenIntent(): ${callAlert.call("canUseFullScreenIntent")}")
    callAlert.call("openFullScreenIntentSettings")
    println("openFullScreenIntentSettings(): opened ${shadowOf(app).nextStartedActivity.action}")
    callAlert.call("setShowOverLockScreen", true)
    println("setShowOverLockScreen(true): ${overLockScreen()}")
    callAlert.call("setShowOverLockScreen", false)
    println("setShowOverLockScreen(false): ${overLockScreen()}")
    // The foreground listener is fired with a null payload, so the link it should act on has to be
    // on the activity's intent beforehand.
    activity.intent = Intent(Intent.ACTION_VIEW, Uri.parse("mwork://calls/c2"))
    callAlert.listeners.getValue(wc1.ACTIVITY_ENTERS_FOREGROUND)(null)
    println("activity enters foreground on mwork://calls/c2: ${overLockScreen()}")
    // Clears both flags first, so the next print shows only what the new intent turned on.
    callAlert.call("setShowOverLockScreen", false)
    callAlert.listeners.getValue(wc1.ON_NEW_INTENT)(Intent(Intent.ACTION_VIEW, Uri.parse("mwork://calls/c3")))
    println("new intent mwork://calls/c3: ${overLockScreen()}")
  }
}
