/*
 * Robolectric tests run MainActivity against a spied FakeAppUpdateManager, which the mocked
 * AppUpdateManagerFactory returns. Each test launches through the launch intent, sets the fake's
 * update state, and checks for an immediate flow, a toast or a permission request.
 */
package com.mivonix.hair119

import android.Manifest
import android.app.Activity
import android.os.Looper
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import io.mockk.clearMocks
import io.mockk.every
import io.mockk.mockkStatic
import io.mockk.spyk
import io.mockk.unmockkAll
import io.mockk.verify
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var play: FakeAppUpdateManager

    @Before
    fun standInForPlay() {
        play = spyk(FakeAppUpdateManager(app))
        mockkStatic(AppUpdateManagerFactory::class)
        // The answers lambda reads the play field on each call, so reassigning play later changes
        // what the next activity receives.
        every { AppUpdateManagerFactory.create(any()) } answers { play }
    }

    @After
    fun tearDown() = unmockkAll()

    private fun start(): ActivityController<MainActivity> {
        val launch = app.packageManager.getLaunchIntentForPackage("com.mivonix.hair119")!!
        // Confirms the launch intent resolves to MainActivity, so tests start it the way the
        // system would.
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, launch).setup()
    }

    private fun ActivityController<MainActivity>.awayAndBack() {
        pause().resume()
        // Idling the main looper delivers queued callbacks before the assertions run.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun updateAtStart() {
        play.setUpdateAvailable(2, AppUpdateType.IMMEDIATE)
        start()
        assertTrue(play.isImmediateFlowVisible)

        play = spyk(FakeAppUpdateManager(app))
        // A flexible-only update is expected to leave the immediate flow hidden and show the
        // up-to-date toast instead.
        play.setUpdateAvailable(2, AppUpdateType.FLEXIBLE)
        start()
        assertFalse(play.isImmediateFlowVisible)
        assertEquals("최신 버전입니다", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun updateOnResume() {
        val activity = start()
        play.setUpdateAvailable(2, AppUpdateType.IMMEDIATE)
        activity.awayAndBack()
        assertTrue(play.isImmediateFlowVisible)

        play.userAcceptsUpdate()
        play.downloadStarts()
        // Clears recorded calls but keeps stubbed answers, so the verify below counts only calls
        // made after resuming.
        clearMocks(play, answers = false)
        activity.awayAndBack()
        // While the download runs, the resume check is expected to start the immediate flow again
        // exactly once.
        verify(exactly = 1) { play.startUpdateFlowForResult(any(), AppUpdateType.IMMEDIATE, any<Activity>(), any()) }
    }

    @Test
    fun notificationPermission() {
        val activity = start().get()
        val permission = Manifest.permission.POST_NOTIFICATIONS
        assertEquals(permission, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())

        // With a rationale due, requesting again should show the permission toast.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(permission, true)
        activity.requestPushNotificationPermission()
        assertEquals("알림 권한을 허용해주세요", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun carriesOnWithoutGooglePlay() {
        // Removes the factory mock, so the real manager runs without Google Play and the activity
        // should still report that it is up to date.
        unmockkAll()
        start()
        assertEquals("최신 버전입니다", ShadowToast.getTextOfLatestToast())
    }
}
