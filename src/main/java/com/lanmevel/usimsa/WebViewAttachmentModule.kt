/*
 * Connects a WebView file-chooser request to the system content picker. getIntentChooser stores
 * the WebView's callback and builds the picker intent. The caller then starts that intent and
 * passes the activity result to handleResult, which answers the stored callback and clears it.
 */
package com.lanmevel.usimsa

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import android.webkit.ValueCallback

class WebViewAttachmentModule() {
    private val WEB_VIEW_FILE_UPLOAD_REQUEST_CODE = 777

    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    fun getIntentChooser(
        filePathCallback: ValueCallback<Array<Uri>>,
        acceptTypes: Array<String>
    ): Intent {
        // Any earlier pending callback is answered with null first, so each callback gets exactly
        // one reply.
        this.filePathCallback?.onReceiveValue(null)
        this.filePathCallback = filePathCallback
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
            putExtra(Intent.EXTRA_MIME_TYPES, getMimeTypesFromAcceptTypes(acceptTypes))
        }

        return intent

    }

    fun handleResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val results = data?.data

        // Only a result carrying this module's request code, RESULT_OK and a Uri is forwarded.
        // Anything else, including cancelling the picker, sends null.
        if (requestCode == WEB_VIEW_FILE_UPLOAD_REQUEST_CODE && resultCode == RESULT_OK && results != null) {
            filePathCallback?.onReceiveValue(arrayOf(results))
        } else {
            filePathCallback?.onReceiveValue(null)
        }

        filePathCallback = null
    }



    private fun getMimeTypesFromAcceptTypes(acceptTypes: Array<String>): Array<String> {
        return acceptTypes
            .mapNotNull { acceptType ->
                if (acceptType.startsWith(".")) {
                    MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(acceptType.substring(1))
                } else {
                    acceptType
                }
            }
            .filter { it.isNotBlank() }
            .ifEmpty { listOf("*/*") }
            .toTypedArray()
    }
}
