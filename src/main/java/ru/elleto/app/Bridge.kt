package ru.elleto.app

import android.net.Uri
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.Executors

/**
 * Native bridge. Message-based: the page posts
 * `{id, method, params}`, we answer `{id, ok, result|error}` through the
 * listener's reply proxy. `unsupported` is the answer where a provider
 * is absent (push tokens).
 */
class Bridge(
    private val activity: MainActivity,
    private val webView: WebView,
    private val origin: String
) : WebViewCompat.WebMessageListener {

    /**
     * Reply channel of the current document. Replaced by every main-frame message and cleared on
     * page start; while null, emit() parks events.
     */
    private var proxy: JavaScriptReplyProxy? = null
    /**
     * Touched only inside runOnUiThread blocks (emit and onPostMessage), so the list needs no
     * locking.
     */
    private val parked = ArrayList<String>()
    /**
     * One worker thread, so saveFile, shareFile and saveInBackground downloads run one at a time
     * in submission order.
     */
    private val io = Executors.newSingleThreadExecutor()

    fun install(): Boolean {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return false
        // Only pages from this origin can post to the ElletoNative object.
        WebViewCompat.addWebMessageListener(webView, "ElletoNative", setOf(origin), this)
        return true
    }

    /** A fresh document is being loaded — its proxy is gone. */
    fun onPageStarted() {
        proxy = null
    }

    /** Push an event into the page; parked until the page reports ready if there is no proxy yet. */
    fun emit(event: String, data: Map<String, String>) {
        val json = JSONObject().put("event", event).put("data", JSONObject(data)).toString()
        activity.runOnUiThread {
            val replyProxy = proxy
            if (replyProxy != null) replyProxy.postMessage(json) else parked.add(json)
        }
    }

    override fun onPostMessage(
        view: WebView,
        message: WebMessageCompat,
        sourceOrigin: Uri,
        isMainFrame: Boolean,
        replyProxy: JavaScriptReplyProxy
    ) {
        // Subframes are ignored, even from the allowed origin.
        if (!isMainFrame) return
        val data = message.data ?: return
        val json = try {
            JSONObject(data)
        } catch (_: JSONException) {
            return
        }
        activity.runOnUiThread {
            // Any valid message refreshes the proxy, so emit() targets the document that spoke
            // last.
            proxy = replyProxy
            // "ready" flushes parked events in their original order and gets no reply, so it needs
            // no id.
            if (json.optString("event") == "ready") {
                parked.forEach(replyProxy::postMessage)
                parked.clear()
                return@runOnUiThread
            }
            handle(json, replyProxy)
        }
    }

    private fun handle(message: JSONObject, reply: JavaScriptReplyProxy) {
        val id = message.optString("id")
        // Without an id a reply could not be matched to its request, so none is sent.
        if (id.isEmpty()) return
        val params = message.optJSONObject("params") ?: JSONObject()
        val url = params.optString("url")
        // An empty or missing name falls back to "elleto"; Files sanitises it further.
        val name = params.optString("name").ifEmpty { "elleto" }

        when (message.optString("method")) {

            // Info — always answered.
            "info" -> ok(reply, id, JSONObject()
                .put("os", "android")
                .put("appVersion", "0.1.0")
                .put("pushProvider", JSONObject.NULL))

            // http(s) links open outside the app.
            "openExternal" -> {
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    fail(reply, id, "bad_url"); return
                }
                activity.openExternal(Uri.parse(url))
                ok(reply, id)
            }

            // No push provider: always reported as unsupported.
            "pushToken" -> fail(reply, id, "unsupported")

            // Straight to MediaStore → Pictures/Elleto (video → Movies/Elleto).
            "saveFile" -> {
                if (!url.startsWith("https://")) { fail(reply, id, "bad_url"); return }
                io.execute {
                    try {
                        Files.saveToGallery(activity, url, name)
                        ok(reply, id)
                    } catch (_: Exception) {
                        fail(reply, id, "io")
                    }
                }
            }

            // Download into cache/, then open the system share sheet.
            "shareFile" -> {
                if (!url.startsWith("https://")) { fail(reply, id, "bad_url"); return }
                val text = params.optString("text").ifEmpty { null }
                io.execute {
                    try {
                        val fetched = Files.download(activity, url, name)
                        // The share sheet must start on the UI thread. ok() also goes through
                        // runOnUiThread, so it is queued after this block.
                        activity.runOnUiThread {
                            activity.shareFile(fetched.file, fetched.mime, text)
                        }
                        ok(reply, id)
                    } catch (_: Exception) {
                        fail(reply, id, "io")
                    }
                }
            }

            else -> fail(reply, id, "unknown_method")
        }
    }

    /** Save a file straight to the gallery (no callback, errors ignored). */
    fun saveInBackground(url: String, name: String) {
        io.execute { runCatching { Files.saveToGallery(activity, url, name) } }
    }

    /**
     * An empty result object is sent when the caller supplies none.
     */
    private fun ok(reply: JavaScriptReplyProxy, id: String, result: JSONObject = JSONObject()) =
        post(reply, JSONObject().put("id", id).put("ok", true).put("result", result))

    private fun fail(reply: JavaScriptReplyProxy, id: String, error: String) =
        post(reply, JSONObject().put("id", id).put("ok", false).put("error", error))

    private fun post(reply: JavaScriptReplyProxy, message: JSONObject) {
        // Replies come from both the UI thread and the io thread, so posting is moved to the UI
        // thread. Any exception from postMessage is swallowed.
        activity.runOnUiThread { runCatching { reply.postMessage(message.toString()) } }
    }
}
