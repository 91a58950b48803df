/*
 * Shows the app's site in one full-screen WebView and stacks any windows the page opens as child
 * WebViews on top of it. listChildWebView holds the root view first, then each open popup in the
 * order it was opened. isRootWebView records whether back presses go to the root or to the last
 * popup. onCreateWindow pushes onto that list, and onCloseWindow, the external-link branches and
 * onBackPressed pop from it. Link loads pass through shouldOverrideUrlLoading, which keeps the
 * site and its listed hosts in the WebView and hands everything else to other apps. File pickers
 * are launched through the attachment module, and their results come back through
 * onActivityResult.
 */
package com.lanmevel.usimsa

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.util.Log
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import android.content.ActivityNotFoundException
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import java.net.URISyntaxException

class MainActivity : AppCompatActivity() {
    /**
     * The root view, found in onCreate. Each popup is added to it as a child view, so removing a
     * popup means removing it from this view.
     */
    private lateinit var webView: WebView
    /**
     * Holds only the most recently created popup; earlier popups are reached only through
     * listChildWebView.
     */
    private lateinit var childWebView : WebView
    /**
     * Reassigned on every popup, but CookieManager.getInstance returns one shared manager, so
     * every assignment refers to the same object.
     */
    private lateinit var cookieManager : CookieManager
    /**
     * Time in milliseconds of the last back press that showed the exit toast. Starting at 0 means
     * the first press at the root always shows the toast instead of finishing.
     */
    var mBackWait:Long = 0

    /**
     * Sent with the file chooser intent; onActivityResult passes it on to the attachment module
     * together with every result.
     */
    private val WEB_VIEW_FILE_UPLOAD_REQUEST_CODE = 777

    /**
     * Index 0 is the root view, added in onCreate, so a size of 1 means no popup is open and
     * last() is the topmost popup.
     */
    private val listChildWebView = mutableListOf<WebView>()

    /**
     * Set false when a popup opens and true once the list shrinks back to the root; onBackPressed
     * branches on it.
     */
    private var isRootWebView : Boolean = false

    private val attachmentModule = WebViewAttachmentModule()

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.web_view)
        webView.apply {
            // The root must go in first so that size checks against 1 mean "only the root is
            // left".
            listChildWebView.add(this)
            with(settings) {
                javaScriptEnabled = true
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                cacheMode = WebSettings.LOAD_DEFAULT
                javaScriptCanOpenWindowsAutomatically = true
                setSupportMultipleWindows(true)
                allowContentAccess = true
                domStorageEnabled = true
                // File access from the page is allowed only on Android 10 and later.
                allowFileAccess = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                useWideViewPort = true
                // The marker is appended directly to the default user agent with no separator.
                userAgentString = this.userAgentString + "APP_USIMSA"
                textZoom = 100
            }
            cookieManager = CookieManager.getInstance().apply {
                setAcceptCookie(true)
                setAcceptThirdPartyCookies(webView, true)
            }
            // Page scripts reach WebAppInterface's exposed methods through a global object named
            // Android.
            addJavascriptInterface(WebAppInterface(this@MainActivity), "Android")

            webChromeClient = object : WebChromeClient() {
                override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
                    // Called when a page opens a new window, which setSupportMultipleWindows(true)
                    // allows.
                    isRootWebView = false

                    childWebView = WebView(view!!.context)

                    Log.d("TAG","팝업웹뷰 만듬")

                    with(childWebView.settings) {
                        javaScriptEnabled = true
                        javaScriptCanOpenWindowsAutomatically = true
                        setSupportMultipleWindows(true)
                        mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                        cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
                        domStorageEnabled = true
                        allowContentAccess = true
                        allowFileAccess = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        textZoom = 100
                        useWideViewPort = true
                    }

                    with(childWebView) {
                        // Sharing the root's layout params makes the popup cover the same area.
                        // Reusing its clients gives popups the same URL routing, and popups can
                        // open popups of their own.
                        layoutParams = view.layoutParams
                        webViewClient = view.webViewClient
                        webChromeClient = view.webChromeClient
                    }

                    listChildWebView.add(childWebView)
                    // The popup is drawn as a child of the root WebView, so it covers the page
                    // beneath it.
                    this@MainActivity.webView.addView(childWebView)

                    cookieManager = CookieManager.getInstance().apply {
                        setAcceptCookie(true)
                        setAcceptThirdPartyCookies(childWebView, true)
                    }

                    (resultMsg!!.obj as WebView.WebViewTransport).webView = childWebView
                    // Handing the new view back through the transport lets the WebView load the
                    // opened window into it. Returning true tells it a window was created.
                    resultMsg.sendToTarget()

                    return true
                }

                override fun onShowFileChooser(
                    webView: WebView,
                    filePathCallback: ValueCallback<Array<Uri>>,
                    fileChooserParams: FileChooserParams
                ): Boolean {
                    // Returning true commits to answering filePathCallback, which is passed to the
                    // attachment module so it can deliver the picked files later.
                    this@MainActivity.startActivityForResult(
                        attachmentModule.getIntentChooser(
                            filePathCallback,
                            fileChooserParams.acceptTypes
                        ), WEB_VIEW_FILE_UPLOAD_REQUEST_CODE
                    )
                    return true
                }

                // Runs when a page closes its own window.
                override fun onCloseWindow(window: WebView) {
                    super.onCloseWindow(window)

                    val parent = window.parent
                    // A window with no parent is left out of listChildWebView handling and is not
                    // destroyed.
                    if(parent != null) {
                        (parent as ViewGroup).removeView(window)
                        window.destroy()

                        listChildWebView.remove(window)
                    }

                    this@MainActivity.webView.removeView(window)

                    // The root flag is recomputed from the list size after each close.
                    isRootWebView = listChildWebView.size <= 1
                }
            }

            webViewClient = object : WebViewClient() {
				@TargetApi(Build.VERSION_CODES.N)
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean {
                    Log.d("TAG url",request.url.toString())
                    Log.d("TAG scheme",request.url.scheme.toString())

                    // The checks are plain string-prefix matches on the whole URL, not host
                    // comparisons.
                    if(
                        request.url.toString().startsWith("http://")
                        || request.url.toString().startsWith("https://")
                        || request.url.toString().startsWith("javascript:")
                    ) {
                        // Both the www and bare forms of the site stay in the current view.
                        if(
                            request.url.toString().startsWith("https://www.usimsa")
                            || request.url.toString().startsWith("https://usimsa")
                        ) {
                            Log.d("TAG","return super.shouldOverrideUrlLoading(view, request)")
                            return super.shouldOverrideUrlLoading(view, request)
                        } else if(
                            request.url.toString().startsWith("https://accounts.kakao.com")
                            || request.url.toString().startsWith("https://payment-gateway.tosspayments.com")
                            || request.url.toString().startsWith("https://logins.daum.net")
                            || request.url.toString().startsWith("https://kauth.kakao.com")
                            || request.url.toString().startsWith("https://nid.naver.com")
                            || request.url.toString().startsWith("https://appleid.apple.com")
                            || request.url.toString().startsWith("https://m.hddfs.com")
                            || request.url.toString().startsWith("https://tripsoda.com")
                            || request.url.toString().startsWith("https://bit.ly")
                            || request.url.toString().startsWith("https://www.kkday.com")
                            || request.url.toString().startsWith("https://www.djapanpass.com")
                            || request.url.toString().startsWith("https://www.shillaipark.com")
                            || request.url.toString().startsWith("https://toggle.ly")
                            || request.url.toString().startsWith("https://m.kkday.com")
                            || request.url.toString().startsWith("http://new.honeymoonresort")
                            || request.url.toString().startsWith("http://www.honeymoonresort")
                            || request.url.toString().startsWith("https://new.honeymoonresort.co.kr")
                            || request.url.toString().startsWith("https://www.airportrailroad")
                            || request.url.toString().startsWith("https://eventkiki.com")
                            || request.url.toString().startsWith("https://forms.gle/fKj6EGXa7wS9SHrDA")
                        ) {
                            // These listed hosts also load inside the WebView, so their pages can
                            // redirect back to the site within the same window.
                            Log.d("TAG","return super.shouldOverrideUrlLoading(view, request)")
                            return super.shouldOverrideUrlLoading(view, request)
                        } else {
                            // Other hosts open in an external app and the topmost popup, if any, is closed
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(request.url.toString())))

                            // Only one popup, the topmost, is removed, and only if a popup exists;
                            // the root is never removed here.
                            if(listChildWebView.size > 1) {
                                this@MainActivity.webView.removeView(listChildWebView.last())
                                listChildWebView.last().destroy()
                                listChildWebView.remove(listChildWebView.last())
                            }

                            if(listChildWebView.size <= 1) {
                                isRootWebView = true
                            }

                            return true
                        }
                    } else if (request.url.toString().startsWith("intent:#Intent;action=com.kakao.talk.intent.action.CAPRI_LOGGED_IN_ACTIVITY")) {
                        try {
                            Log.d("TAG scheme", intent?.getPackage().toString())

                            val intent: Intent? = Intent.parseUri(request.url.toString(), Intent.URI_INTENT_SCHEME)
                            intent?.apply {
                                component = null
                                selector = null
                            }
                            // resolveActivity returns null when no installed app can handle the
                            // intent; the browser fallback is tried next.
                            if (intent!!.resolveActivity(packageManager) != null) {
                                startActivity(intent)
                                Log.d("TAG", "ACTIVITY: ${intent!!.getPackage()}")

                                return true
                            }

                            val fallbackUrl = intent!!.getStringExtra("browser_fallback_url")
                            if (fallbackUrl != null) {
                                view?.loadUrl(fallbackUrl)

                                Log.d("TAG FALLBACK", "FALLBACK: $fallbackUrl")

                                return true
                            }

                            // Reaching here falls through to the generic intent handling below.
                            Log.e("TAG", "Could not parse anythings")
                        } catch (e: URISyntaxException) {
                            Log.e("TAG", "Invalid intent request", e)
                        }


                    } else if (request.url.toString().startsWith("intent://forms.gle/fKj6EGXa7wS9SHrDA#Intent;package=com.google.android.gms")) {
                        // For this intent URL, only the browser fallback is used. It opens in an
                        // external app, and the topmost popup is closed as in the external-host
                        // branch.
                        try {
                            Log.d("TAG scheme", intent?.getPackage().toString())

                            val intent: Intent? = Intent.parseUri(request.url.toString(), Intent.URI_INTENT_SCHEME)

                            val fallbackUrl = intent!!.getStringExtra("browser_fallback_url")
                            if (fallbackUrl != null) {
                                startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse(fallbackUrl)
                                    )
                                )

                                if(listChildWebView.size > 1) {
                                    this@MainActivity.webView.removeView(listChildWebView.last())
                                    listChildWebView.last().destroy()
                                    listChildWebView.remove(listChildWebView.last())
                                }

                                if(listChildWebView.size <= 1) {
                                    isRootWebView = true
                                }

                                Log.d("TAG FALLBACK", "FALLBACK: $fallbackUrl")

                                return true
                            }

                            // With no fallback extra, control falls through to the generic
                            // handling below.
                            Log.e("TAG", "Could not parse anythings")
                        } catch (e: URISyntaxException) {
                            Log.e("TAG", "Invalid intent request", e)
                        }


                    }

                    // Generic path for every other scheme. The URL is parsed as an intent URI, and
                    // its data string is opened with ACTION_VIEW.
                    var intent: Intent? = null
                    try {
                        Log.d("TEST", "shouldOverrideUrlLoading")
                        intent = Intent.parseUri(request.url.toString(), Intent.URI_INTENT_SCHEME)
                        // A URL whose parsed intent has no data string returns false and is left
                        // for the WebView to load.
                        val uri = Uri.parse(intent.dataString ?: return false)

                        startActivity(Intent(Intent.ACTION_VIEW, uri))

                        return true
                    } catch (e: URISyntaxException) {
                    } catch (e: ActivityNotFoundException) {
                        if (intent == null) return false

                        val packageName = intent.getPackage() ?: return false

                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
                        return true
                    }
                    // A URISyntaxException lands here, leaving the URL to the WebView.
                    return false
                }

                override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                    super.doUpdateVisitedHistory(view, url, isReload)

                    Log.d("url history", "$url, $isReload")
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // Pushes the current cookies to storage after every finished page.
                    CookieSyncManager.getInstance().sync()
                }

                override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {

                    // The newer callback forwards to the older overload so both paths log the same
                    // way. A null error becomes code 0.
                    onReceivedError(view, error?.errorCode ?: 0, error?.description.toString(), request?.url.toString())
                }

                override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                    Log.d("TAG", "======== $errorCode : $description ========")
                }

                override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                    Log.d("TAG", "======== ${errorResponse?.statusCode} ========")
                }

                override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                    super.onReceivedSslError(view, handler, error)
                    Log.d("TAG", "======== $error ========")
                    // The load is cancelled on any certificate error, so pages with SSL errors are
                    // not shown.
                    handler?.cancel()
                }
            }

            // The flag is set after the first load is queued, because no popup exists yet.
            loadUrl("https://usimsa.com/")
            isRootWebView = true
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every result reaches the attachment module before super, whatever its request code.
        attachmentModule.handleResult(
            requestCode,
            resultCode,
            data
        )
        super.onActivityResult(requestCode, resultCode, data)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // At the root, back first walks the WebView history and only then arms the exit.
        if(isRootWebView) {
            if(webView.canGoBack()) {
                webView.goBack()
            } else {
                // Example: with mBackWait at 10000, a press at 11500 gives 1500 < 2000 and
                // finishes the activity. A press at 12500 gives 2500, so the toast shows again and
                // mBackWait becomes 12500.
                if(System.currentTimeMillis() - mBackWait >= 2000 ) {
                    mBackWait = System.currentTimeMillis()
                    Toast.makeText(this,"뒤로가기 버튼을 한번 더 누르면 종료됩니다.",Toast.LENGTH_SHORT).show()
                } else {
                    finish()
                    super.onBackPressed()
                }
            }
        } else {
            // In a popup, back walks that popup's own history first. When it has none, the popup
            // is removed from the root, destroyed and dropped from the list.
            if(listChildWebView.last().canGoBack()) {
                    println("팝업웹에서 뒤로가기")
                    listChildWebView.last().goBack()
            } else {
                println("팝업웹뷰 제거")
                webView.removeView(listChildWebView.last())
                listChildWebView.last().destroy()
                listChildWebView.remove(listChildWebView.last())

                // The root flag is restored only when the last popup is gone.
                if(listChildWebView.size <= 1) {
                    isRootWebView = true
                }
            }
        }
    }
}
