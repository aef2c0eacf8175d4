/*
 * Draws the home-screen player widget from state kept in private SharedPreferences and routes its
 * buttons back to the player. saveAndRefresh writes the title, artist, playing flag and art path,
 * then redraws every placed widget. onUpdate redraws from the same stored state, so both paths
 * show whatever was last saved. Button taps come back as broadcasts to this provider, which hands
 * the action word to MainActivity.dispatchOverlayAction.
 */
package com.welnoza.welnoza_sound

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.widget.RemoteViews
import java.io.File

/**
 * Home-screen widget for the music player.
 * Supports hot-updates via SharedPreferences and PendingIntent routing.
 */
class WelnozaWidgetProvider : AppWidgetProvider() {

    companion object {
        const val ACTION_WIDGET_CONTROL = "com.welnoza.welnoza_sound.WIDGET_ACTION"
        const val EXTRA_ACTION = "widget_action"
        private const val PREFS_NAME = "welnoza_widget_prefs"
        private const val KEY_TITLE = "title"
        private const val KEY_ARTIST = "artist"
        private const val KEY_PLAYING = "is_playing"
        private const val KEY_ART_PATH = "art_path"

        fun saveAndRefresh(
            context: Context,
            title: String,
            artist: String,
            isPlaying: Boolean,
            artPath: String?
        ) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            prefs.edit()
                .putString(KEY_TITLE, title)
                .putString(KEY_ARTIST, artist)
                .putBoolean(KEY_PLAYING, isPlaying)
                .putString(KEY_ART_PATH, artPath ?: "")
                .apply()

            val appWidgetManager = AppWidgetManager.getInstance(context)
            // Redraws every instance of this widget currently placed; with none placed, the id
            // array is empty and nothing happens.
            val ids = appWidgetManager.getAppWidgetIds(ComponentName(context, WelnozaWidgetProvider::class.java))
            for (id in ids) {
                updateSingleWidget(context, appWidgetManager, id)
            }
        }

        fun updateSingleWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // These fallbacks only show before saveAndRefresh has stored anything.
            val title = prefs.getString(KEY_TITLE, "Welnoza Sound") ?: "Welnoza Sound"
            val artist = prefs.getString(KEY_ARTIST, "Tap to open player") ?: "Tap to open player"
            val isPlaying = prefs.getBoolean(KEY_PLAYING, false)
            val artPath = prefs.getString(KEY_ART_PATH, "") ?: ""

            val views = RemoteViews(context.packageName, R.layout.widget_welnoza_player)
            views.setTextViewText(R.id.widget_title, title)
            views.setTextViewText(R.id.widget_artist, artist)
            views.setImageViewResource(
                R.id.widget_play_pause,
                if (isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play
            )

            // Load artwork, falling back to the launcher icon
            var artLoaded = false
            if (artPath.isNotBlank()) {
                try {
                    val file = File(artPath)
                    if (file.exists() && file.length() > 0) {
                        val options = BitmapFactory.Options().apply {
                            // Decodes at half width and half height, a quarter of the pixels,
                            // which keeps the bitmap carried by RemoteViews smaller.
                            inSampleSize = 2
                        }
                        val bitmap = BitmapFactory.decodeFile(artPath, options)
                        if (bitmap != null) {
                            views.setImageViewBitmap(R.id.widget_art, bitmap)
                            artLoaded = true
                        }
                    }
                } catch (e: Exception) {
                    // Ignore
                }
            }
            // A missing, empty or undecodable file, or an exception while reading it, leaves
            // artLoaded false, so the launcher icon is shown.
            if (!artLoaded) {
                views.setImageViewResource(R.id.widget_art, R.mipmap.ic_launcher)
            }

            val openIntent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            // Request codes 900 to 903 are distinct because the three button broadcasts differ
            // only in extras, which intent matching ignores. With a shared code,
            // FLAG_UPDATE_CURRENT would merge them into one PendingIntent carrying the last action
            // set.
            val openPi = PendingIntent.getActivity(context, 900, openIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            views.setOnClickPendingIntent(R.id.widget_root, openPi)

            views.setOnClickPendingIntent(R.id.widget_prev, buildActionPendingIntent(context, "prev", 901))
            views.setOnClickPendingIntent(R.id.widget_play_pause, buildActionPendingIntent(context, "toggle", 902))
            views.setOnClickPendingIntent(R.id.widget_next, buildActionPendingIntent(context, "next", 903))

            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        /**
         * Builds an explicit broadcast back to this provider with the button's word (prev, toggle
         * or next) under EXTRA_ACTION, which onReceive reads.
         */
        private fun buildActionPendingIntent(context: Context, action: String, requestCode: Int): PendingIntent {
            val intent = Intent(context, WelnozaWidgetProvider::class.java).apply {
                this.action = ACTION_WIDGET_CONTROL
                putExtra(EXTRA_ACTION, action)
            }
            return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base call still routes standard widget broadcasts, such as update requests, to
        // onUpdate before the custom action is checked.
        super.onReceive(context, intent)
        if (intent.action == ACTION_WIDGET_CONTROL) {
            val action = intent.getStringExtra(EXTRA_ACTION)
            // A control broadcast without the extra is ignored.
            if (action != null) {
                MainActivity.dispatchOverlayAction(action)
            }
        }
    }

    /**
     * Called when the system asks for a redraw, such as when a widget is newly placed; it shows
     * the last saved state rather than querying the player.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (id in appWidgetIds) {
            updateSingleWidget(context, appWidgetManager, id)
        }
    }
}
