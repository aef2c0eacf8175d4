package com.welnoza.welnoza_sound

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle

/**
 * The app's start. The player screens live elsewhere; this activity sets the background inbox
 * check going and routes the widget's control buttons to the player UI's handler.
 */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WelnozaInboxWorker.schedule(this)
        // Without this permission InboxPoller shows nothing.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_NOTIFICATIONS)
        }
    }

    companion object {
        private const val REQUEST_NOTIFICATIONS = 1

        /** Set by the running player UI; receives "prev", "toggle" or "next". */
        @Volatile
        var overlayActionHandler: ((String) -> Unit)? = null

        fun dispatchOverlayAction(action: String) {
            overlayActionHandler?.invoke(action)
        }
    }
}
