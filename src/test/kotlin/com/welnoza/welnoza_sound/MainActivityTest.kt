/*
 * Launches MainActivity twice under Robolectric with a synchronous test WorkManager. The first
 * launch must request POST_NOTIFICATIONS and enqueue the inbox work. Once the permission is
 * granted, the second launch must request nothing and keep the same work item, still enqueued with
 * a 30-minute period, rather than adding another.
 */
package com.welnoza.welnoza_sound

import android.Manifest
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun launchSchedulesOneInboxCheckAndAsksForNotificationsOnce() {
        // Set up before the first launch so that the activity's schedule call reaches the test
        // WorkManager.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("Welnoza Sound", activity.title)
        assertTrue(activity.actionBar!!.isShowing)
        // Holds only when the emulated SDK is 33 or higher, since MainActivity asks for the
        // permission only from that level.
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions)
        val first = WorkManager.getInstance(app).getWorkInfosForUniqueWork("welnoza_inbox_poll").get().single()

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNull(shadowOf(again).lastRequestedPermission)
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("welnoza_inbox_poll").get().single()
        // The same id shows that the second schedule call kept the existing unique work.
        assertEquals(first.id, work.id)
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        assertEquals(30 * 60_000L, work.periodicityInfo!!.repeatIntervalMillis)
    }
}
