/*
 * Drives MainActivity under Robolectric and checks its WebView settings, link routing, popup
 * windows, back-button handling, file chooser, JavaScript bridge and SSL error handling. The
 * fields take the WebView client and chrome client from the WebView's shadow, so tests can call
 * them the way the web engine would. The helpers fake a top-level navigation, open a child window
 * through the transport message of onCreateWindow, and read the next ACTION_VIEW intent the
 * activity started. Another helper registers a fake external activity so that intent: links can
 * resolve. Started intents queue on the activity's shadow, and each startedView call consumes one.
 */
package com.lanmevel.usimsa

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.CookieSyncManager
import android.webkit.MimeTypeMap
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new test class instance for every test method, so each test gets its own
     * activity, WebView and started-intent queue.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = activity.findViewById<WebView>(R.id.web_view)
    /**
     * Read after setup(), so these are the clients the activity installed while it was created.
     */
    private val client = shadowOf(webView).webViewClient
    private val chrome = shadowOf(webView).webChromeClient

    /** Asks the app's WebViewClient, as the web engine does, whether it takes this navigation. */
    private fun navigate(url: String, view: WebView = webView) = client.shouldOverrideUrlLoading(view, object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        // Main frame and gesture are true, so the request looks like a tap on a top-level link. A
        // true result means the app handled the URL itself, and false means the WebView should
        // load it.
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })

    /**
     * Wraps a WebViewTransport in a Message aimed at the main looper, as the engine does for
     * window.open. The chrome client must return true and put its new WebView into the transport,
     * and this helper returns that WebView.
     */
    private fun openPopup(): WebView {
        val transport = webView.WebViewTransport()
        assertTrue(chrome.onCreateWindow(webView, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport)))
        return transport.webView
    }

    /**
     * Fails with a NullPointerException if nothing was started, because nextStartedActivity is
     * then null.
     */
    private fun startedView() = shadowOf(activity).nextStartedActivity.let { assertEquals(Intent.ACTION_VIEW, it.action); it.dataString }

    /**
     * The DEFAULT category is added because implicit intents passed to startActivity only match
     * filters that carry it. The class name ends in the filter's first action, so each action gets
     * its own component.
     */
    private fun installActivity(filter: IntentFilter) {
        filter.addCategory(Intent.CATEGORY_DEFAULT)
        val component = ComponentName("com.example", "com.example.Handler${filter.getAction(0)}")
        shadowOf(activity.packageManager).addActivityIfNotPresent(component)
        shadowOf(activity.packageManager).addIntentFilterForActivity(component, filter)
    }

    @Test
    fun homePage() {
        // Multiple-window support must be on for the chrome client's onCreateWindow to be used by
        // popups.
        assertEquals("https://usimsa.com/", shadowOf(webView).lastLoadedUrl)
        with(webView.settings) {
            assertTrue(javaScriptEnabled && domStorageEnabled && supportMultipleWindows())
            assertTrue(userAgentString.endsWith("APP_USIMSA"))
            assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, mixedContentMode)
        }
        // The CookieSyncManager singleton exists before the page-finished callback runs; the test
        // only requires onPageFinished to complete without throwing.
        CookieSyncManager.createInstance(activity)
        client.onPageFinished(webView, "https://usimsa.com/")
    }

    @Test
    fun linkRouting() {
        // Returning false keeps both the site's own host and the login host inside the WebView.
        assertFalse(navigate("https://usimsa.com/esim"))
        assertFalse(navigate("https://nid.naver.com/login"))

        // An outside https host is handed to an external viewer, and the main WebView is not
        // destroyed along the way.
        assertTrue(navigate("https://example.com/page"))
        assertEquals("https://example.com/page", startedView())
        assertFalse(shadowOf(webView).wasDestroyCalled())
        // While a popup is open, routing the same outside link also removes the popup, leaving the
        // main WebView with no children.
        openPopup()
        assertTrue(navigate("https://example.com/page"))
        assertEquals("https://example.com/page", startedView())
        assertEquals(0, webView.childCount)

        assertTrue(navigate("tel:0212345678"))
        assertEquals("tel:0212345678", startedView())

        // From here, Robolectric only starts intents that the package manager can resolve and
        // throws ActivityNotFoundException for others, which exercises the app's fallback paths.
        shadowOf(activity.application).checkActivities(true)
        installActivity(IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("market") })
        // The intent: URL names a package with no installed activity, so the app opens that
        // package's market details page instead. That market: intent resolves only because of the
        // handler installed just above.
        assertTrue(navigate("intent://scan/#Intent;scheme=zxing;package=com.example.scan;end"))
        assertEquals("market://details?id=com.example.scan", startedView())
        // An action with no handler and no browser_fallback_url gives false, leaving the URL to
        // the WebView.
        assertFalse(navigate("intent:#Intent;action=com.kakao.talk.intent.action.CAPRI_LOGGED_IN_ACTIVITY;end"))

        val kakao = "intent:#Intent;action=com.kakao.talk.intent.action.CAPRI_LOGGED_IN_ACTIVITY;" +
            "S.browser_fallback_url=https%3A%2F%2Faccounts.kakao.com%2Flogin;end"
        assertTrue(navigate(kakao))
        assertEquals("https://accounts.kakao.com/login", shadowOf(webView).lastLoadedUrl)
        // Once an activity answers this action, the same URL starts that action instead of loading
        // the fallback.
        installActivity(IntentFilter("com.kakao.talk.intent.action.CAPRI_LOGGED_IN_ACTIVITY"))
        assertTrue(navigate(kakao))
        assertEquals("com.kakao.talk.intent.action.CAPRI_LOGGED_IN_ACTIVITY", shadowOf(activity).nextStartedActivity.action)

        // Resolution checks are off again, so any intent can be started. The app still opens the
        // decoded fallback URL in an external viewer, not the intent's own target.
        shadowOf(activity.application).checkActivities(false)
        val forms = "intent://forms.gle/fKj6EGXa7wS9SHrDA#Intent;package=com.google.android.gms;scheme=https;" +
            "S.browser_fallback_url=https%3A%2F%2Fforms.gle%2FfKj6EGXa7wS9SHrDA;end"
        assertTrue(navigate(forms))
        assertEquals("https://forms.gle/fKj6EGXa7wS9SHrDA", startedView())
        assertFalse(shadowOf(webView).wasDestroyCalled())
        // Routed from inside the popup itself, the external open also removes that popup from the
        // main WebView.
        val popup = openPopup()
        assertTrue(navigate(forms, popup))
        assertEquals("https://forms.gle/fKj6EGXa7wS9SHrDA", startedView())
        assertEquals(0, webView.childCount)
    }

    @Test
    fun popups() {
        // The popup becomes the main WebView's first child with the same mixed-content rule, and
        // onCloseWindow takes it out again.
        val popup = openPopup()
        assertSame(popup, webView.getChildAt(0))
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, popup.settings.mixedContentMode)
        chrome.onCloseWindow(popup)
        assertEquals(0, webView.childCount)

        val second = openPopup()
        // With two history entries, the first back press calls goBack on the popup. The second
        // press, with no history left, closes the popup, and the activity keeps running.
        listOf("https://usimsa.com/a", "https://usimsa.com/b").forEach(shadowOf(second)::pushEntryToHistory)
        activity.onBackPressed()
        assertEquals(1, shadowOf(second).goBackInvocations)
        assertSame(second, webView.getChildAt(0))
        activity.onBackPressed()
        assertEquals(0, webView.childCount)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun backOnMainPage() {
        // Two entries let the first press go back inside the WebView; later presses have no
        // history and fall to the exit check.
        listOf("https://usimsa.com/", "https://usimsa.com/esim").forEach(shadowOf(webView)::pushEntryToHistory)
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)

        // The first press with no history shows the exit toast and records the press time in
        // mBackWait.
        activity.onBackPressed()
        assertEquals("뒤로가기 버튼을 한번 더 누르면 종료됩니다.", ShadowToast.getTextOfLatestToast())
        activity.mBackWait -= 2000 // the press is 2 s old
        // This press counts as late, so it shows a second toast and restarts the wait instead of
        // finishing.
        activity.onBackPressed()
        assertEquals(2, ShadowToast.shownToastCount())
        assertFalse(activity.isFinishing)
        // Pressed right after the previous one, inside the wait, so the activity finishes.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun fileUpload() {
        // Maps pdf so the chooser can turn the .pdf accept entry into application/pdf.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf")
        val answers = mutableListOf<List<Uri>?>()
        // answers collects every value given to the page's callback; null means the pick ended
        // with no file.
        fun choose(vararg accept: String) = chrome.onShowFileChooser(webView, ValueCallback { answers.add(it?.toList()) },
            object : WebChromeClient.FileChooserParams() {
                override fun getMode() = MODE_OPEN
                override fun getAcceptTypes() = arrayOf(*accept)
                override fun isCaptureEnabled() = false
                override fun getTitle() = null
                override fun getFilenameHint() = null
                override fun createIntent() = Intent()
            })
        fun chooser() = shadowOf(activity).nextStartedActivityForResult

        assertTrue(choose(".pdf", "image/*"))
        chooser().let {
            assertEquals(Intent.ACTION_GET_CONTENT, it.intent.action)
            assertArrayEquals(arrayOf("application/pdf", "image/*"), it.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        }
        choose(".unknown", "")
        val request = chooser()
        assertArrayEquals(arrayOf("*/*"), request.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        assertEquals(listOf(null), answers)

        // A RESULT_OK reply's data URI reaches the pending callback as a one-item list.
        val file = Uri.parse("content://files/1.pdf")
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(file))
        assertEquals(listOf(file), answers.last())

        // A cancelled pick gives the callback null, making three answers in all.
        choose("image/*")
        shadowOf(activity).receiveResult(chooser().intent, Activity.RESULT_CANCELED, null)
        assertEquals(3, answers.size)
        assertNull(answers.last())
    }

    @Test
    fun javascriptBridge() {
        (shadowOf(webView).getJavascriptInterface("Android") as WebAppInterface).showToast("안녕하세요")
        assertEquals("안녕하세요", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun sslError() {
        var cancelled = false
        // The handler only records cancel(), so the test passes only if the client cancels the
        // untrusted-certificate error.
        client.onReceivedSslError(webView, object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }, SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, "https://usimsa.com/"))
        assertTrue(cancelled)
    }
}
