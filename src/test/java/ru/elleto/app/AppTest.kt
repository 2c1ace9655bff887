/*
 * Robolectric tests that drive the activity's own Bridge the way page script would, sending
 * messages through onPostMessage with a Page proxy that records every reply string. Files are
 * fetched from a local HTTPS MockWebServer that the process-wide default socket factory is made to
 * trust. Replies made off the main thread only arrive when the main looper runs, so waitFor idles
 * it while polling. Saved files are checked by reading MediaStore rows back as path, name and
 * pending-state keys. Each test gets a fresh activity, page and server, and stop closes the server
 * afterwards.
 */
package ru.elleto.app

import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.Headers.Companion.headersOf
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import javax.net.ssl.HttpsURLConnection

/** Plays the page against the activity's own bridge, as the WebView would. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * setup() runs create, start and resume, so onCreate has already built the bridge and loaded
     * the origin before any test body runs.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * The content view is the WebView built in onCreate, and its shadow exposes the client and
     * download listener set there.
     */
    private val webView = shadowOf(activity).contentView as WebView
    private val page = Page()
    private val server = MockWebServer()

    /** The page's end of the channel: keeps every message the bridge posts. */
    class Page : JavaScriptReplyProxy() {
        val received = ArrayList<String>()
        override fun postMessage(message: String) { received.add(message) }
        // Replies must be strings, so any binary message fails the test at once.
        override fun postMessage(message: ByteArray) = throw AssertionError("binary message")
    }

    @After fun stop() = server.close()

    private fun post(message: String, isMainFrame: Boolean = true) = activity.bridge.onPostMessage(
        webView, WebMessageCompat(message), Uri.parse("https://elleto.ru"), isMainFrame, page)

    /**
     * The id is always "1", so tests match replies by their content, and params is spliced in raw,
     * so it must already be JSON.
     */
    private fun call(method: String, params: String = "{}") =
        post("""{"id":"1","method":"$method","params":$params}""")

    /** Idles the main looper until [done], since io-thread replies arrive through it. */
    private fun waitFor(done: () -> Boolean) {
        // After ten seconds the assertTrue fails with "timed out" instead of looping forever.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun reply(): JSONObject {
        waitFor { page.received.isNotEmpty() }
        // single() throws if more than one reply arrived, so tests clear page.received before each
        // call whose reply they read.
        return JSONObject(page.received.single())
    }

    /** Queues one response on a local HTTPS server that only this test trusts; returns its url. */
    private fun serve(code: Int, type: String, body: String = "bytes"): String {
        // The server starts lazily on the first serve, so tests without network never open a
        // socket, and later calls only enqueue.
        if (!server.started) {
            val localhost = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
            server.useHttps(HandshakeCertificates.Builder().heldCertificate(localhost).build().sslSocketFactory())
            server.start()
            // Replacing the default factory makes HttpsURLConnection trust the certificate made
            // for localhost.
            HttpsURLConnection.setDefaultSSLSocketFactory(HandshakeCertificates.Builder()
                .addTrustedCertificate(localhost.certificate).build().sslSocketFactory())
        }
        // Every url points to the same /f path, and responses go out in queue order, one per
        // request.
        server.enqueue(MockResponse(code, headersOf("Content-Type", type), body))
        return "https://localhost:${server.port}/f"
    }

    /** Gallery rows, images and videos, as "path/name pending=n" mapped to their content URIs. */
    private fun gallery(): Map<String, Uri> {
        val collection = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val columns = arrayOf(MediaColumns._ID, MediaColumns.RELATIVE_PATH, MediaColumns.DISPLAY_NAME, MediaColumns.IS_PENDING)
        val rows = HashMap<String, Uri>()
        activity.contentResolver.query(collection, columns, null, null, null)?.use {
            // For example, RELATIVE_PATH "Pictures/Elleto/", name "p.png" and IS_PENDING 0 give
            // the key "Pictures/Elleto/p.png pending=0", because trimEnd drops the trailing slash.
            while (it.moveToNext()) rows["${it.getString(1).trimEnd('/')}/${it.getString(2)} pending=${it.getInt(3)}"] =
                ContentUris.withAppendedId(collection, it.getLong(0))
        }
        return rows
    }

    private fun read(uri: Uri) = activity.contentResolver.openInputStream(uri)!!.use { String(it.readBytes()) }

    // Start and bridge.

    @Test fun startShowsTheSiteWithTheBridge() {
        assertEquals("https://elleto.ru", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertNotNull(activity.bridge)
    }

    @Test fun infoDescribesTheApp() {
        // The expected reply is compared as exact text, so field order and the null pushProvider
        // both matter.
        call("info")
        assertEquals("""{"id":"1","ok":true,"result":{"os":"android","appVersion":"0.1.0","pushProvider":null}}""",
            page.received.single())
    }

    @Test fun openExternalStartsViewForWebLinksOnly() {
        call("openExternal", """{"url":"https://example.org/a"}""")
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://example.org/a", view.dataString)
        assertTrue(reply().getBoolean("ok"))
        // Schemes other than https are answered with bad_url, and the null check on the last line
        // shows that no view was started for them.
        for (url in listOf("javascript:alert(1)", "ftp://example.org/a")) {
            page.received.clear()
            call("openExternal", """{"url":"$url"}""")
            assertEquals("bad_url", reply().getString("error"))
        }
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test fun pushTokenIsUnsupported() {
        call("pushToken")
        assertEquals("unsupported", reply().getString("error"))
    }

    @Test fun eventsAreParkedFromPageStartUntilReady() {
        // Posting ready before the page starts lets event a through at once, while b and c,
        // emitted after onPageStarted, are held until the next ready and then arrive in order.
        post("""{"event":"ready"}""")
        activity.bridge.emit("a", mapOf("n" to "1"))
        shadowOf(webView).webViewClient.onPageStarted(webView, "https://elleto.ru", null)
        activity.bridge.emit("b", mapOf())
        activity.bridge.emit("c", mapOf())
        assertEquals(listOf("""{"event":"a","data":{"n":"1"}}"""), page.received)
        post("""{"event":"ready"}""")
        assertEquals(listOf("a", "b", "c"), page.received.map { JSONObject(it).getString("event") })
    }

    @Test fun messagesWithoutIdOrJsonOrFromSubframesGetNoReply() {
        post("""{"method":"info"}""")
        post("not json")
        post("""{"id":"1","method":"info"}""", isMainFrame = false)
        assertTrue(page.received.isEmpty())
        call("nope")
        assertEquals("unknown_method", reply().getString("error"))
    }

    // Saving and sharing files.

    @Test fun saveFilePutsAnImageInPicturesAndDropsTheCacheCopy() {
        call("saveFile", """{"url":"${serve(200, "image/png", "png bytes")}","name":"my photo!.png"}""")
        assertTrue(reply().getBoolean("ok"))
        // The space and the "!" in the requested name have become underscores, and pending=0 shows
        // the row was finished.
        val uri = gallery().getValue("Pictures/Elleto/my_photo_.png pending=0")
        assertEquals("png bytes", read(uri))
        // The list is empty, so the cache/dl copy was removed after the save.
        assertEquals(0, File(activity.cacheDir, "dl").list()!!.size)
    }

    @Test fun saveFilePutsAVideoInMovies() {
        call("saveFile", """{"url":"${serve(200, "video/mp4")}","name":"clip"}""")
        assertTrue(reply().getBoolean("ok"))
        // The name has no extension, so video/mp4 chooses both the .mp4 suffix and the Movies
        // folder.
        assertEquals(setOf("Movies/Elleto/clip.mp4 pending=0"), gallery().keys)
    }

    @Test fun shareFileOffersTheDownloadWithItsTypeAndText() {
        call("shareFile", """{"url":"${serve(200, "image/png", "shared")}","name":"a.png","text":"look"}""")
        assertTrue(reply().getBoolean("ok"))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/png", send.type)
        assertEquals("look", send.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("shared", read(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!))
    }

    @Test fun pageDownloadsGoToTheGalleryWithoutReply() {
        val url = serve(200, "image/png")
        // The file name "p.png" comes from the Content-Disposition header through
        // URLUtil.guessFileName, and this path sends nothing to the page because no request id is
        // involved.
        shadowOf(webView).downloadListener.onDownloadStart(url, "", "attachment; filename=\"p.png\"", "image/png", 5)
        waitFor { gallery().keys == setOf("Pictures/Elleto/p.png pending=0") }
        assertTrue(page.received.isEmpty())
    }

    @Test fun plainHttpIsRefusedUnfetched() {
        // The same server url with an http scheme must be rejected, and a requestCount of 0 shows
        // the check runs before any fetch.
        val url = serve(200, "image/png").replace("https:", "http:")
        for (method in listOf("saveFile", "shareFile")) {
            page.received.clear()
            call(method, """{"url":"$url"}""")
            assertEquals("bad_url", reply().getString("error"))
        }
        assertEquals(0, server.requestCount)
    }

    @Test fun anAnswerOtherThan200FailsWithoutGalleryRow() {
        // 204 fails with io just as 404 does, so only a 200 answer is saved.
        for (code in listOf(404, 204)) {
            page.received.clear()
            call("saveFile", """{"url":"${serve(code, "image/png")}"}""")
            assertEquals("io", reply().getString("error"))
        }
        assertTrue(gallery().isEmpty())
    }

    @Test fun otherTypesFallBackToTheExtensionThenJpeg() {
        // For text/plain, the name's .mp4 extension sends the file to Movies, and a name with no
        // extension becomes blob.jpg in Pictures.
        call("saveFile", """{"url":"${serve(200, "text/plain")}","name":"v.mp4"}""")
        call("saveFile", """{"url":"${serve(200, "text/plain")}","name":"blob"}""")
        // Both calls run at the same time, so the test waits for two replies instead of using
        // reply().
        waitFor { page.received.size == 2 }
        assertEquals(setOf("Movies/Elleto/v.mp4 pending=0", "Pictures/Elleto/blob.jpg pending=0"), gallery().keys)
    }
}
