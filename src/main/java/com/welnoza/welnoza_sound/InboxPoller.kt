/*
 * Fetches notification items newer than a stored cursor from a configured server and posts the
 * unread ones as Android system notifications. saveServer stores the server base URL and optional
 * API key in a private preferences file. poll reads them, together with the auth token and enable
 * flag that share preferences with Flutter, makes one HTTP request, advances the cursor and hands
 * each chosen item to show. Calls to poll are synchronized on one lock, so overlapping polls run
 * one at a time and never read the same cursor.
 */
package com.welnoza.welnoza_sound

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONException
import org.json.JSONObject

/**
 * يستطلع /v1/me/notifications ويعرض الإشعارات الجديدة كإشعارات نظام.
 */
object InboxPoller {
    /**
     * Flutter's preferences file: poll reads the token and enable flag from it and also writes the
     * cursor there.
     */
    private const val PREFS = "FlutterSharedPreferences"
    private const val KEY_TOKEN = "flutter.welnoza_auth_token"
    private const val KEY_ENABLED = "flutter.welnoza_notifications_enabled"
    // flutter.* prefix لأن shared_preferences يخزّن كـ "flutter.<key>".
    private const val KEY_LAST_SHOWN = "flutter.welnoza_notif_last_shown_id"
    /**
     * Private file written only by saveServer and read by poll.
     */
    private const val SERVER_PREFS = "welnoza_inbox"
    private const val KEY_SERVER = "server_url"
    private const val KEY_API_KEY = "api_key"
    private const val CHANNEL_ID = "welnoza_social"

    // سقف عرض إشعارات لكل دورة.
    private const val MAX_SHOWN_PER_POLL = 5

    // قفل يمنع polls متداخلة.
    private val lock = Any()

    fun saveServer(context: Context, serverUrl: String?, apiKey: String?) {
        val url = serverUrl?.trim()?.trimEnd('/') ?: ""
        if (url.isEmpty()) return
        context.getSharedPreferences(SERVER_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_SERVER, url)
            .putString(KEY_API_KEY, apiKey?.trim() ?: "")
            .apply()
    }

    @Throws(IOException::class, JSONException::class)
    fun poll(context: Context): Int {
        synchronized(lock) {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val token = prefs.getString(KEY_TOKEN, null)?.trim()
            // With no token, or notifications turned off (the flag counts as enabled when absent),
            // nothing is fetched and 0 is returned.
            if (token.isNullOrEmpty()) return 0
            if (!prefs.getBoolean(KEY_ENABLED, true)) return 0

            val server = context.getSharedPreferences(SERVER_PREFS, Context.MODE_PRIVATE)
                .getString(KEY_SERVER, null)
            // saveServer must have stored a URL first, or poll does nothing.
            if (server.isNullOrEmpty()) return 0
            val apiKey = context.getSharedPreferences(SERVER_PREFS, Context.MODE_PRIVATE)
                .getString(KEY_API_KEY, null) ?: ""

            // The cursor is the largest id seen, not the largest shown; 0 means none yet.
            val lastShown = readLong(prefs, KEY_LAST_SHOWN)

            val url = URL("$server/v1/me/notifications?since_id=$lastShown&limit=20")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000
                readTimeout = 15_000
                setRequestProperty("Authorization", "Bearer $token")
                if (apiKey.isNotEmpty()) {
                    setRequestProperty("X-API-Key", apiKey)
                }
            }
            try {
                // A non-200 response or missing items leaves the cursor unchanged, so the same
                // range is requested again next time; IO and JSON errors propagate after
                // disconnect.
                if (conn.responseCode != 200) return 0
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(body)
                val items = json.optJSONArray("items") ?: return 0

                var maxId = lastShown
                val newItems = mutableListOf<JSONObject>()
                for (i in 0 until items.length()) {
                    val item = items.optJSONObject(i) ?: continue
                    val id = item.optLong("id", 0L)
                    // Read items and unshown items still advance maxId, so they are skipped for
                    // good.
                    if (id > maxId) maxId = id
                    if (id > lastShown) {
                        // نتخطى الإشعارات المقروءة.
                        val isRead = item.optBoolean("read", false)
                        if (!isRead) newItems.add(item)
                    }
                }
                var shown = 0
                // On the first poll the backlog is absorbed silently: ids 3, 7 and 9 set the
                // cursor to 9 and show nothing.
                if (lastShown == 0L) {
                    // أول دورة: نحفظ المؤشر من غير ما نعرض.
                } else {
                    // Only the newest five are kept: unread ids 11 to 18 show 14 to 18, and 11 to
                    // 13 are lost because the cursor moves to 18.
                    val toShow = newItems.sortedBy { it.optLong("id") }
                        .takeLast(MAX_SHOWN_PER_POLL)
                    for (item in toShow) {
                        if (show(context, item)) shown++
                    }
                }

                // Saved even when show returned false, so items blocked by a missing permission
                // are not retried.
                if (maxId > lastShown) {
                    prefs.edit().putLong(KEY_LAST_SHOWN, maxId).apply()
                }
                return shown
            } finally {
                conn.disconnect()
            }
        }
    }

    /**
     * Falls back to 0 when the stored value is not a long.
     */
    private fun readLong(prefs: SharedPreferences, key: String): Long =
        try {
            prefs.getLong(key, 0L)
        } catch (e: ClassCastException) {
            0L
        }

    private fun show(context: Context, item: JSONObject): Boolean {
        // From API 33 posting needs a runtime grant; without it show returns false and poll does
        // not count the item.
        if (Build.VERSION.SDK_INT >= 33) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) {
                // المستخدم ما منح POST_NOTIFICATIONS — نتجاهل بهدوء.
                return false
            }
        }
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= 26) {
            // The channel is created on the first show, and later calls reuse it.
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(
                        CHANNEL_ID,
                        "Welnoza",
                        NotificationManager.IMPORTANCE_DEFAULT,
                    ).apply {
                        description = "إشعارات الشات والأحداث الأخرى"
                    },
                )
            }
        }
        val id = item.optLong("id")
        val link = item.optString("link")
        // A blank link falls back to the inbox deep link; setClass pins the intent to
        // MainActivity, so the URI is only data.
        val deepLink = if (link.isNullOrEmpty()) "welnoza://open/inbox" else link
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(deepLink)).apply {
            setClass(context, MainActivity::class.java)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // The request code comes from the id, so each item gets its own PendingIntent; for example
        // id 2147483648 maps to 1.
        val pending = PendingIntent.getActivity(
            context,
            (id % Int.MAX_VALUE).toInt(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val title = item.optString("title").ifEmpty { "Welnoza Sound" }
        val body = item.optString("body")
        val notif = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_welnoza)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        // The same tag and id-derived number means a repeated id replaces its notification instead
        // of adding another.
        nm.notify("welnoza_inbox", (id % Int.MAX_VALUE).toInt(), notif)
        return true
    }
}
