/*
 * Tests the inbox poll against a stub server run as a separate Java process, started with the
 * token tok and the path of a temp JSON-lines file. Before each test, setup empties that file,
 * logs in with tok and saves the server URL. Each test then either drives the worker that
 * MainActivity scheduled through WorkManager's test driver, or calls InboxPoller.poll directly and
 * inspects the notifications Robolectric recorded. The first poll posts nothing. Tests therefore
 * poll once before adding the items they expect to see.
 */
package com.welnoza.welnoza_sound

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class InboxTest {
    companion object {
        /**
         * Shared by every test and emptied in setUp. The stub reads items from it.
         */
        private val items = File.createTempFile("inbox", ".jsonl")
        private lateinit var server: Process
        private lateinit var url: String

        @BeforeClass @JvmStatic
        fun startStub() {
            val java = File(System.getProperty("java.home"), "bin/java").path
            // Runs the stub's source file directly with the running JDK's java launcher.
            server = ProcessBuilder(java, "stubs/InboxServer.java", "0", "tok", items.path).start()
            // Blocks until the stub prints its first line, so no test starts before the address is
            // known.
            url = server.inputStream.bufferedReader().readLine().substringAfter("Listening on ")
        }

        @AfterClass @JvmStatic
        fun stopStub() {
            server.destroy()
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private val titles get() = notifications.mapNotNull { it.extras.getString(Notification.EXTRA_TITLE) }.sorted()

    @Before
    fun setUp() {
        // With a synchronous executor, enqueued work and its state are settled by the time each
        // call returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Granted up front so that posting is not held back by the permission check.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The file outlives single tests, so it is emptied here.
        items.writeText("")
        login("tok")
        InboxPoller.saveServer(app, url, null)
    }

    /**
     * A null token removes the key. commit makes the change visible before the next poll.
     */
    private fun login(token: String?) = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
        .putString("flutter.welnoza_auth_token", token).commit()

    /**
     * Appends one JSON line per id. For example, add(3, link = ...) writes id 3, title "Item 3",
     * body "Body 3", that link and read false.
     */
    private fun add(vararg ids: Int, read: Boolean = false, link: String? = null) = ids.forEach {
        items.appendText("{\"id\":$it,\"title\":\"Item $it\",\"body\":\"Body $it\"" +
            (if (link != null) ",\"link\":\"$link\"" else "") + ",\"read\":$read}\n")
    }

    @Test
    fun workerScheduledByMainActivityPostsNewItemsAfterTheFirstPoll() {
        add(1, 2)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // single() also checks that the launch enqueued exactly one work item under that name.
        val id = WorkManager.getInstance(app).getWorkInfosForUniqueWork("welnoza_inbox_poll").get().single().id
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        // Each run ends the scheduler's record of met conditions, so every run needs both again.
        val runWork = { driver.setAllConstraintsMet(id); driver.setPeriodDelayMet(id) }
        // This first run only sets the cursor, so items 1 and 2 are never posted.
        runWork()
        assertTrue(notifications.isEmpty())

        add(3, link = "welnoza://track/9")
        add(4)
        runWork()
        assertEquals(listOf("Item 3", "Item 4"), titles)
        // An item with a link opens MainActivity with an ACTION_VIEW intent carrying that link.
        // Item 4, which has no link, opens the inbox link instead.
        val n3 = notifications.first { it.extras.getString(Notification.EXTRA_TITLE) == "Item 3" }
        assertEquals("Body 3", n3.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(R.drawable.ic_stat_welnoza, n3.smallIcon.resId)
        assertEquals("welnoza_social", n3.channelId)
        val tap = shadowOf(n3.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals(Intent.ACTION_VIEW, tap.action)
        assertEquals("welnoza://track/9", tap.dataString)
        val n4 = notifications.first { it.extras.getString(Notification.EXTRA_TITLE) == "Item 4" }
        assertEquals("welnoza://open/inbox", shadowOf(n4.contentIntent).savedIntent.dataString)
    }

    @Test
    fun readItemsAreSkippedAndAtMostFiveNewestShown() {
        add(1)
        // Item 1 is there before the first poll, so that poll posts nothing and returns 0.
        assertEquals(0, InboxPoller.poll(app))
        add(2, 3, 4, 5, 6, 7, 8)
        add(9, read = true)
        // Seven new unread items and one read item: only the five newest unread, 4 to 8, are
        // posted, and 5 is returned.
        assertEquals(5, InboxPoller.poll(app))
        assertEquals((4..8).map { "Item $it" }, titles)
        // With nothing added since, a further poll posts nothing.
        assertEquals(0, InboxPoller.poll(app))
    }

    @Test
    fun failedReplyLeavesTheCursor() {
        add(1)
        InboxPoller.poll(app)
        add(2)
        login("wrong")
        // The wrong token gets a failed reply, so nothing is posted. Item 2 still counts as new on
        // the next good poll.
        assertEquals(0, InboxPoller.poll(app))
        login("tok")
        assertEquals(1, InboxPoller.poll(app))
    }

    @Test
    fun missingTokenServerOrFlagGiveNothing() {
        add(1)
        InboxPoller.poll(app)
        add(2)
        login(null)
        assertEquals(0, InboxPoller.poll(app))
        login("tok")
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putBoolean("flutter.welnoza_notifications_enabled", false).commit()
        assertEquals(0, InboxPoller.poll(app))
        // Clearing the inbox preferences removes the saved server, the third case in the test's
        // name.
        app.getSharedPreferences("welnoza_inbox", Context.MODE_PRIVATE).edit().clear().commit()
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putBoolean("flutter.welnoza_notifications_enabled", true).commit()
        assertEquals(0, InboxPoller.poll(app))
        // Trailing slashes are trimmed, and a blank URL keeps the saved one.
        InboxPoller.saveServer(app, "$url///", null)
        InboxPoller.saveServer(app, "  ", null)
        // Item 2 was held back through the three empty polls, so it comes through now.
        assertEquals(1, InboxPoller.poll(app))
    }

    @Test
    fun workerFailsOnAnExceptionAndCancelRemovesTheSchedule() {
        // A URL with no scheme makes the poll throw, which the worker reports as failure.
        InboxPoller.saveServer(app, "no scheme", null)
        val worker = TestWorkerBuilder<WelnozaInboxWorker>(app, Executors.newSingleThreadExecutor()).build()
        assertEquals(ListenableWorker.Result.failure(), worker.doWork())

        // Scheduling and then cancelling under the unique name leaves one record, in state
        // CANCELLED.
        WelnozaInboxWorker.schedule(app)
        WelnozaInboxWorker.cancel(app)
        val info = WorkManager.getInstance(app).getWorkInfosForUniqueWork("welnoza_inbox_poll").get().single()
        assertEquals(WorkInfo.State.CANCELLED, info.state)
    }
}
