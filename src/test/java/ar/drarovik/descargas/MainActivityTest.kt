/*
 * Tests MainActivity under Robolectric through Pagina, which exposes the bridge and records every
 * script the app evaluates in its WebView. The tests cover the page and the functions it must
 * define, the engine status, links shared at launch or later, the clipboard, the view and share
 * intents, and the version. Each test builds its own activity, and only the first destroys it to
 * check that the thread pool stops.
 */
package ar.drarovik.descargas

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A null intent lets Robolectric supply a default one. setup() takes the activity through
     * create, start and resume, so the WebView and the bridge already exist.
     */
    private fun lanzar(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun enviar(texto: String) = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, texto)

    @Test
    fun arrancaLaPaginaYElMotor() {
        val control = lanzar()
        val activity = control.get()
        val pagina = Pagina(activity)
        assertEquals("file:///android_asset/index.html", shadowOf(pagina.web).lastLoadedUrl)
        val html = activity.assets.open("index.html").bufferedReader().readText()
        // The app calls these page functions by name. The check is a plain text search for
        // "function name(", so a function defined in another form fails it.
        for (f in listOf("estadoMotor", "recibirLink", "vista", "listaPagina", "actualizar")) assertTrue(f, "function $f(" in html)
        val motor = pagina.esperar { it.startsWith("estadoMotor(\"") }!!
        assertEquals("actualizando motor…", Pagina.argumento(pagina.llamadas.first()))
        // Asks the same yt-dlp program that the YoutubeDL stub runs, so the expected text follows
        // whatever version is installed.
        val ytdlp = ProcessBuilder("yt-dlp", "--version").start().inputStream.bufferedReader().readText().trim()
        assertEquals("v1.0 · motor $ytdlp", Pagina.argumento(motor))
        control.destroy()
        // pool is private, so it is read by reflection. After destroy() it must finish its tasks
        // within 5 seconds.
        val pool = MainActivity::class.java.getDeclaredField("pool").apply { isAccessible = true }.get(activity) as ExecutorService
        assertTrue(pool.awaitTermination(5, TimeUnit.SECONDS))
    }

    @Test
    fun recibeElLinkCompartido() {
        // Only the URL is expected back, without the words around it.
        val control = lanzar(enviar("Mirá este reel https://www.instagram.com/reel/abc/ buenísimo"))
        val pagina = Pagina(control.get())
        assertEquals("https://www.instagram.com/reel/abc/", pagina.puente.linkInicial())
        control.newIntent(enviar("otro: http://vm.tiktok.com/xyz"))
        assertEquals("http://vm.tiktok.com/xyz", Pagina.argumento(pagina.esperar(5000) { it.startsWith("recibirLink(") }!!))
        // esperar resumes after the calls it has already seen, so the earlier recibirLink is not
        // matched again. Text with no URL must give no recibirLink within a second.
        control.newIntent(enviar("sin enlace"))
        assertNull(pagina.esperar(1000) { it.startsWith("recibirLink(") })
    }

    @Test
    fun pegaDelPortapapeles() {
        val activity = lanzar().get()
        val puente = Pagina(activity).puente
        // An empty clipboard gives an empty string, not null.
        assertEquals("", puente.portapapeles())
        (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("link", "https://x.com/u/status/1"))
        assertEquals("https://x.com/u/status/1", puente.portapapeles())
    }

    @Test
    fun abreYComparteElVideo() {
        val activity = lanzar().get()
        val puente = Pagina(activity).puente
        val uri = Uri.parse("content://media/external/video/media/7")
        puente.abrir(uri.toString())
        val ver = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, uri, "video/mp4"), listOf(ver.action, ver.data, ver.type))
        assertTrue(ver.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        puente.compartir(uri.toString())
        val elegir = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_CHOOSER, "Compartir video"), listOf(elegir.action, elegir.getCharSequenceExtra(Intent.EXTRA_TITLE)))
        val enviar = elegir.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(listOf(Intent.ACTION_SEND, "video/mp4", uri), listOf(enviar.action, enviar.type, enviar.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)))
        assertTrue(enviar.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun daLaVersion() {
        assertEquals("1.0", Pagina(lanzar().get()).puente.version())
    }
}
