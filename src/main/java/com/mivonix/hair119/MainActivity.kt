/*
 * Entry screen that asks for notification permission, starts the inherited update check, and shows
 * a short toast when no update is needed.
 */
package com.mivonix.hair119

import android.os.Bundle
import android.widget.Toast

class MainActivity : InAppUpdateActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestPushNotificationPermission()
        startUpdateProcess()
    }

    override fun doNotNeedUpdate() {
        Toast.makeText(this, "최신 버전입니다", Toast.LENGTH_SHORT).show()
    }
}
