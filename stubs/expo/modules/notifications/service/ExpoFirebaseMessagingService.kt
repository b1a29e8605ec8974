/*
 * Stand-in for expo-notifications' push service, which needs the Expo host. Its onMessageReceived
 * stands for Expo's own push handling and logs the message's data, so a hand-off can be seen.
 */
package expo.modules.notifications.service

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

open class ExpoFirebaseMessagingService : FirebaseMessagingService() {
  override fun onMessageReceived(remoteMessage: RemoteMessage) {
    Log.i("ExpoFirebaseMessaging", "handled by Expo: ${remoteMessage.data}")
  }
}
