/*
 * Starts the app from its launcher intent under Robolectric and checks the splash flow. That flow
 * covers the TedPermission notification prompt, a notice when eSIM is off, a timed hand-off to
 * MainActivity and the dialog shown on refusal. launch() builds the splash activity and then the
 * prompt activity it started, answers the prompt, and returns both. Tests then advance the main
 * looper's clock to see what the splash does next. Started activities queue on the application
 * shadow, so the tests read and clear that queue.
 */
package com.lanmevel.usimsa

import android.Manifest
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.os.Looper
import android.telephony.euicc.EuiccManager
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.gun0912.tedpermission.TedPermissionActivity
import com.gun0912.tedpermission.provider.TedPermissionProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Sends log output to standard out so the app's logs appear with test results.
        ShadowLog.stream = System.out
        // Android creates the manifest's providers; Robolectric leaves it to the test.
        Robolectric.setupContentProvider(TedPermissionProvider::class.java)
    }

    /** Starts the app as a launcher does and answers TedPermission's notification prompt. */
    private fun launch(allow: Boolean): Pair<SplashActivity, TedPermissionActivity> {
        // Builds whatever activity the launcher intent names, so the test follows the manifest;
        // the cast requires that activity to be SplashActivity.
        val launchIntent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val splashClass = Class.forName(launchIntent.component!!.className) as Class<SplashActivity>
        val splash = Robolectric.buildActivity(splashClass, launchIntent).setup().get()
        // Building the prompt from the intent the splash started lets it make its own permission
        // request, which is then checked to be exactly POST_NOTIFICATIONS.
        val prompt = Robolectric.buildActivity(TedPermissionActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val permissions = arrayOf(Manifest.permission.POST_NOTIFICATIONS)
        assertTrue(shadowOf(prompt).lastRequestedPermission.requestedPermissions.contentEquals(permissions))
        // Cleared so later checks see only what starts after the prompt is answered.
        shadowOf(app).clearNextStartedActivities()
        // Granting on the app shadow makes later permission checks agree with the result passed to
        // onRequestPermissionsResult.
        if (allow) shadowOf(app).grantPermissions(*permissions)
        val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        prompt.onRequestPermissionsResult(TedPermissionActivity.REQ_CODE_PERMISSION_REQUEST, permissions, intArrayOf(result))
        return splash to prompt
    }

    @Test
    fun launch() {
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        for (esimEnabled in listOf(true, false)) {
            // Reset to denied on each pass so the prompt appears again.
            shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
            shadowOf(app.getSystemService(EuiccManager::class.java)).setIsEnabled(esimEnabled)
            val (splash) = launch(allow = true)

            // With eSIM enabled no notification is posted; otherwise exactly one appears on the
            // channel id, and sending its content intent opens the channel page.
            if (esimEnabled) {
                assertEquals(0, notifications.size())
            } else {
                val notice = notifications.allNotifications.single()
                assertEquals("usimsa_channel_id", notice.channelId)
                notice.contentIntent.send()
                assertEquals("https://usimsa.channel.io", shadowOf(app).nextStartedActivity.dataString)
            }

            // The hand-off waits 1500 ms: nothing has started at 1499 ms, and one more millisecond
            // starts MainActivity and finishes the splash.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1499))
            assertNull(shadowOf(app).peekNextStartedActivity())
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
            val next = shadowOf(app).nextStartedActivity
            assertTrue(splash.isFinishing)

            // MainActivity is built from the intent the splash started and loads the home URL in
            // both passes.
            val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
            val home = shadowOf(main.findViewById<WebView>(R.id.web_view)).lastLoadedUrl
            println("eSIM enabled: $esimEnabled; MainActivity loads $home")
            assertEquals("https://usimsa.com/", home)
        }
    }

    @Test
    fun permissionRefused() {
        val (splash, prompt) = launch(allow = false)
        // Refusing shows an alert dialog whose message text must match; the negative button is
        // clicked and the looper idled so queued work runs.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(
            "권한을 거부하면 이 서비스를 사용할 수 없습니다 [설정] > [권한]에서 권한을 설정 하십시오",
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        )
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // After the dialog, a toast appears and the prompt finishes. Five more seconds start
        // nothing, and the splash stays open.
        assertEquals("알림 권한을 허용 해주시기 바랍니다", ShadowToast.getTextOfLatestToast())
        assertTrue(prompt.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(splash.isFinishing)
    }
}
