// Stand-in for the Capacitor runtime's push-notifications plugin: it keeps what FCM hands on,
// in order, where the web app's side (a test) reads it.
package com.capacitorjs.plugins.pushnotifications

import com.getcapacitor.Plugin
import com.google.firebase.messaging.RemoteMessage

class PushNotificationsPlugin : Plugin() {
    companion object {
        val tokens = mutableListOf<String>()
        val messages = mutableListOf<RemoteMessage>()

        fun onNewToken(newToken: String) {
            tokens.add(newToken)
        }

        fun sendRemoteMessage(remoteMessage: RemoteMessage) {
            messages.add(remoteMessage)
        }
    }
}
