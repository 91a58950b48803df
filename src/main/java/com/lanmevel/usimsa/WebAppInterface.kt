/*
 * Exposes showToast to JavaScript in a WebView, so page code can show a short native toast.
 */
package com.lanmevel.usimsa

import android.content.Context
import android.webkit.JavascriptInterface
import android.widget.Toast

class WebAppInterface(private val mContext: Context) {
    @JavascriptInterface
    fun showToast(toast: String) {
        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show()
    }
}
