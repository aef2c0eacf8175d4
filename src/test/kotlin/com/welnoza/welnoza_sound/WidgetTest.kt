/*
 * Robolectric tests for the home-screen player widget, driven through the shadow AppWidgetManager.
 * place() adds a fresh widget and returns its inflated view, so a newly placed widget shows
 * whatever state was last saved. saveAndRefresh must update both widgets that are already on
 * screen and later placements. Button clicks are checked by installing MainActivity's static
 * action handler, which the @After step clears between tests.
 */
package com.welnoza.welnoza_sound

import android.appwidget.AppWidgetManager
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))

    @After
    fun clearHandler() {
        // The handler is static, so leaving it set would leak into later tests.
        MainActivity.overlayActionHandler = null
    }

    private fun place(): View = widgets.getViewFor(widgets.createWidget(WelnozaWidgetProvider::class.java, R.layout.widget_welnoza_player))
    private fun <T : View> View.find(id: Int): T = findViewById<T>(id)!!
    private fun View.text(id: Int) = find<TextView>(id).text.toString()
    /**
     * Compares the drawable by the resource id it was created from, not by bitmap content.
     */
    private fun View.imageRes(id: Int) = shadowOf(find<ImageView>(id).drawable).createdFromResId

    @Test
    fun placedWidgetShowsSavedStateAndOpensTheApp() {
        val first = place()
        assertEquals("Welnoza Sound", first.text(R.id.widget_title))
        assertEquals("Tap to open player", first.text(R.id.widget_artist))
        assertEquals(android.R.drawable.ic_media_play, first.imageRes(R.id.widget_play_pause))
        assertEquals(R.mipmap.ic_launcher, first.imageRes(R.id.widget_art))

        val art = File(app.filesDir, "art.png")
        ImageIO.write(BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", art)
        WelnozaWidgetProvider.saveAndRefresh(app, "Night Drive", "Lumen", true, art.path)
        // The first widget checks the refresh of a placed view, and the new one checks the saved
        // state.
        for (view in listOf(first, place())) {
            assertEquals("Night Drive", view.text(R.id.widget_title))
            assertEquals("Lumen", view.text(R.id.widget_artist))
            assertEquals(android.R.drawable.ic_media_pause, view.imageRes(R.id.widget_play_pause))
            // The 64-pixel source is expected at 32 pixels wide, so the art is scaled down before
            // it is shown.
            assertEquals(32, (view.find<ImageView>(R.id.widget_art).drawable as BitmapDrawable).bitmap.width)
        }
        // A path to a file that does not exist must fall back to the launcher icon.
        WelnozaWidgetProvider.saveAndRefresh(app, "Night Drive", "Lumen", false, File(app.filesDir, "gone.png").path)
        assertEquals(R.mipmap.ic_launcher, place().imageRes(R.id.widget_art))

        first.find<View>(R.id.widget_root).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun controlButtonsReachThePlayersHandler() {
        val view = place()
        // With no handler set yet, this click must not fail, and it is not recorded.
        view.find<View>(R.id.widget_next).performClick()
        ShadowLooper.idleMainLooper()
        val received = mutableListOf<String>()
        MainActivity.overlayActionHandler = { received += it }
        for (id in listOf(R.id.widget_prev, R.id.widget_play_pause, R.id.widget_next)) {
            view.find<View>(id).performClick()
            // Runs the work posted to the main thread so each action arrives before the next
            // click.
            ShadowLooper.idleMainLooper()
        }
        assertEquals(listOf("prev", "toggle", "next"), received)
    }
}
