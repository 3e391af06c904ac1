/*
 * Robolectric tests for the mail sender (both its builder and its DSL), the vector-to-bitmap cache
 * and the rich-content edit field, each run against local fakes. Construction picks a free port
 * and builds a GreenMail SMTPS server on it. The @Before step sets mail system properties pointing
 * at that port, and @After clears them and stops the server. Mail results come back through
 * callbacks that run on the main looper, so each mail test polls with await, which sleeps and
 * idles until the callback has stored a result. Connections are refused until a test calls
 * startServer, and the DSL test relies on that for its failure case.
 */
package com.talvovo.myapplication.library

import android.content.ClipDescription
import android.net.Uri
import android.view.ContextThemeWrapper
import android.view.inputmethod.EditorInfo
import androidx.core.view.inputmethod.InputConnectionCompat
import androidx.core.view.inputmethod.InputContentInfoCompat
import co.garterel.maildroidx.MaildroidX
import co.garterel.maildroidx.MaildroidXType
import co.garterel.maildroidx.callback
import co.garterel.maildroidx.sendEmail
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.GreenMailUtil
import com.icegreen.greenmail.util.ServerSetup
import com.talvovo.myapplication.AppTest
import com.talvovo.myapplication.R
import com.talvovo.myapplication.common.VectorToBitmap
import com.talvovo.myapplication.widgets.GifEditText
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.ConscryptMode
import java.net.ServerSocket
import javax.mail.internet.InternetAddress

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS, which GreenMail's SMTPS server is built for
class LibraryTest : AppTest() {
    /**
     * Binding port 0 lets the OS choose a free port. The socket closes at once so GreenMail can
     * bind the same number.
     */
    private val smtpPort = ServerSocket(0).use { it.localPort }
    /**
     * The server is only built here. Until startServer runs, nothing listens on the port.
     */
    private val server = GreenMail(ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS))
    /**
     * The tests configure smtp.gmail.com as the host, yet they expect the mail to reach GreenMail,
     * so these properties must win. A trust value of * lets JavaMail accept the local server's
     * certificate.
     */
    private val props = mapOf("mail.smtp.host" to "127.0.0.1", "mail.smtp.port" to "$smtpPort", "mail.smtp.ssl.trust" to "*")

    @Before
    fun pointMailHere() = props.forEach { (k, v) -> System.setProperty(k, v) }

    @After
    fun clearMail() {
        // System properties are global to the JVM. Clearing them stops later test classes from
        // sending to a port that is gone.
        props.keys.forEach { System.clearProperty(it) }
        server.stop()
    }

    private fun startServer() {
        server.start()
        // Registers the account the tests log in with, so the SMTP login succeeds.
        server.setUser("noreply@app.example", "secret")
    }

    /** Waits for the mail thread's result, posted to the main looper. */
    private fun await(result: () -> String?): String? {
        // Tries up to 600 times, sleeping 50 ms each time, so about 30 s, and idles the looper so
        // posted callbacks can run. After that it returns whatever is stored, which may still be
        // null.
        repeat(600) { if (result() == null) { Thread.sleep(50); idle() } }
        return result()
    }

    @Test
    fun builderMailReachesServerAndRunsOnSuccess() {
        startServer()
        var result: String? = null
        MaildroidX.Builder().smtp("smtp.gmail.com").smtpUsername("noreply@app.example").smtpPassword("secret")
            .port("465").type(MaildroidXType.HTML).subject("New chat").from("ann@app.example").to("bea@app.example")
            .body("<b>Hi Bea</b>")
            .onCompleteCallback(object : MaildroidX.onCompleteCallback {
                override val timeout = 5000L
                override fun onSuccess() { result = "sent" }
                override fun onFail(errorMessage: String) { result = errorMessage }
            }).mail()
        // The result is set only by onSuccess or onFail, so a failure shows up here as its error
        // message.
        assertEquals("sent", await { result })
        val mail = server.receivedMessages.single()
        assertEquals("New chat", mail.subject)
        assertEquals("ann@app.example", (mail.from.single() as InternetAddress).address)
        assertEquals("bea@app.example", (mail.allRecipients.single() as InternetAddress).address)
        assertTrue(mail.contentType.startsWith("text/html"))
        assertEquals("<b>Hi Bea</b>", GreenMailUtil.getBody(mail))
    }

    @Test
    fun dslSendsWithItsPropertiesAndRefusedConnectionRunsOnFail() {
        var result: String? = null
        val send = {
            sendEmail {
                smtp = "smtp.gmail.com"; port = "465"; smtpUsername = "noreply@app.example"; smtpPassword = "secret"
                from = "ann@app.example"; to = "bea@app.example"; subject = "Plain"; body = "Hi"
                callback { timeout = 5000; onSuccess { result = "sent" }; onFail { result = "failed: $it" } }
            }
        }
        send() // nothing listens on the port yet
        // The server has not started yet, so the connection is refused and onFail runs with the
        // prefixed message.
        assertTrue(await { result }!!.startsWith("failed: Couldn't connect"))
        startServer()
        // Resets the result, otherwise await would return the first send's failure at once.
        result = null
        send()
        assertEquals("sent", await { result })
        val mail = server.receivedMessages.single()
        assertEquals("Plain", mail.subject)
        assertTrue(mail.contentType.startsWith("text/plain"))
        assertEquals("Hi", GreenMailUtil.getBody(mail))
    }

    @Test
    fun vectorToBitmapCachesEachPair() {
        val bitmaps = VectorToBitmap(RuntimeEnvironment.getApplication(), 4)
        val orange = bitmaps.getBitmap(R.drawable.ic_footer_chat, R.color.orange)!!
        // Asking again for the same drawable and colour pair must give back the very same Bitmap
        // object.
        assertSame(orange, bitmaps.getBitmap(R.drawable.ic_footer_chat, R.color.orange))
        assertNotSame(orange, bitmaps.getBitmap(R.drawable.ic_footer_chat, R.color.white))
        // (d + 1, c - 31) gave the same Int key as (d, c) when the key was a hash
        assertNotSame(orange, bitmaps.getBitmap(R.drawable.ic_footer_chat + 1, R.color.orange - 31))
    }

    @Test
    fun gifEditTextHandsCommittedImageToListener() {
        val field = GifEditText(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme))
        var got: Uri? = null
        field.setOnRichContentListener(object : GifEditText.OnRichContentListener {
            override fun onRichContent(contentUri: Uri?, description: ClipDescription) { got = contentUri }
        })
        val info = EditorInfo()
        // The same EditorInfo filled in here is passed to commitContent, which checks the
        // content's MIME type against it.
        val connection = field.onCreateInputConnection(info)
        val link = Uri.parse("https://gifs.example/a.gif")
        // The content Uri and the link Uri differ, so the assertions below show that the listener
        // and richUri get the link.
        val content = InputContentInfoCompat(Uri.parse("content://gifs/a"), ClipDescription("gif", arrayOf("image/gif")), link)
        // A true result means the field's input connection accepted the committed content.
        assertTrue(InputConnectionCompat.commitContent(connection, info, content, 0, null))
        assertEquals(link, got)
        assertEquals(link, field.richUri)
    }
}
