package ru.elleto.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.webkit.URLUtil
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.content.FileProvider
import java.io.File

/** The app's start: the site in a WebView, talking to native code through [Bridge]. */
class MainActivity : Activity() {

    /** Kept reachable, so native code can emit() events into the page. */
    lateinit var bridge: Bridge
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        // The page posts to ElletoNative from script.
        webView.settings.javaScriptEnabled = true
        bridge = Bridge(this, webView, ORIGIN)
        bridge.install()
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                bridge.onPageStarted()
            }
        }
        // Files the page links for download go straight to the gallery.
        webView.setDownloadListener { url, _, disposition, mime, _ ->
            bridge.saveInBackground(url, URLUtil.guessFileName(url, disposition, mime))
        }
        setContentView(webView)
        webView.loadUrl(ORIGIN)
    }

    fun openExternal(uri: Uri) {
        startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    /** A file in cache/dl reaches another app only as a content URI with a read grant. */
    fun shareFile(file: File, mime: String, text: String?) {
        val uri = FileProvider.getUriForFile(this, FILES_AUTHORITY, file)
        val send = Intent(Intent.ACTION_SEND)
            .setType(mime)
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (text != null) send.putExtra(Intent.EXTRA_TEXT, text)
        startActivity(Intent.createChooser(send, null))
    }

    private companion object {
        const val ORIGIN = "https://elleto.ru"
        const val FILES_AUTHORITY = "ru.elleto.app.files"
    }
}
