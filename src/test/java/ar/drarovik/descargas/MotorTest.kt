/*
 * Before each test, a server on a free local port serves a small fixed site, and a fresh activity
 * and Pagina are built; after each test the server stops. Each test calls one bridge method with a
 * request id. It then waits, through respuesta, for the page call that answers that id and checks
 * its fields.
 */
package ar.drarovik.descargas

import android.net.Uri
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Preview, the videos of a page and the download, through the bridge, yt-dlp and pages served on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class MotorTest {
    private lateinit var server: HttpServer
    private lateinit var base: String
    private lateinit var activity: MainActivity
    private lateinit var pagina: Pagina
    /**
     * The bytes change with the index, so the gallery copy can be compared byte for byte. At
     * 300,000 bytes the size is expected to read 0.3 MB.
     */
    private val video = ByteArray(300_000) { (it * 31 % 251).toByte() }
    private val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())

    @Before
    fun servir() {
        // Port 0 lets the system pick a free port, which base then carries.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        base = "http://127.0.0.1:${server.address.port}"
        // Each body closes head and opens body itself, since the wrapper adds only the outer tags.
        val html = { cuerpo: String -> "text/html" to "<html><head>$cuerpo</body></html>".toByteArray() }
        val sitio = mapOf(
            "/una" to html("<meta property=\"og:title\" content=\"Mi video\"></head><body><video src=\"/v.mp4\" poster=\"/t.png\"></video>"),
            "/varias" to html("<title>Varias</title></head><body><video src=\"/v.mp4\"></video><video src=\"/w.mp4\"></video>"),
            // only the HTML scan finds these: a JSON-escaped protocol-relative link and a plain one
            "/enlaces" to html("<title>Enlaces</title></head><body><script>var v = {\"a\": \"\\/\\/127.0.0.1:${server.address.port}\\/a.mp4\"};</script>" +
                "<p>$base/b.mp4</p>"),
            "/login" to html("</head><body>nada"),
            "/t.png" to ("image/png" to png),
            "/v.mp4" to ("video/mp4" to video),
        )
        server.createContext("/") { x ->
            val (tipo, cuerpo) = sitio[x.requestURI.path] ?: ("text/plain" to ByteArray(0))
            x.responseHeaders.add("Content-Type", tipo)
            // A length of -1 tells HttpServer that no body follows.
            x.sendResponseHeaders(if (cuerpo.isEmpty()) 404 else 200, if (cuerpo.isEmpty()) -1 else cuerpo.size.toLong())
            x.responseBody.use { it.write(cuerpo) }
        }
        server.start()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        pagina = Pagina(activity)
    }

    @After
    fun parar() = server.stop(0)

    /**
     * The !! turns a timeout into a failed test; esperar gives null after its default two minutes.
     */
    private fun respuesta(funcion: String, id: String, final: (JSONObject) -> Boolean = { true }) = pagina.respuesta(funcion, id, final)!!

    @Test
    fun vistaPrevia() {
        pagina.puente.info("1", "$base/una")
        val o = respuesta("vista", "1")
        // The expected titles carry a number in parentheses, as "Varias (2)" below does for the
        // second video.
        assertEquals("Mi video (1)", o.getString("titulo"))
        assertEquals("data:image/png;base64,iVBORw==", o.getString("thumb"))
    }

    @Test
    fun vistaPreviaConErrores() {
        // yt-dlp's "Unsupported URL: …/login" mentions login: the fixed notice
        pagina.puente.info("1", "$base/login")
        assertEquals("La red social pidió iniciar sesión: el video es privado o se superó el límite.", respuesta("vista", "1").getString("error"))
        pagina.puente.info("2", "$base/nada")
        val error = respuesta("vista", "2").getString("error")
        assertTrue(error, error.startsWith("[generic] ") && "HTTP Error 404" in error)
    }

    @Test
    fun videosDeLaPagina() {
        pagina.puente.pagina("1", "$base/varias")
        val items = respuesta("listaPagina", "1").getJSONArray("items")
        assertEquals(listOf("$base/v.mp4", "$base/w.mp4"), List(items.length()) { items.getJSONObject(it).getString("url") })
        assertEquals("Varias (2)", items.getJSONObject(1).getString("titulo"))

        pagina.puente.pagina("2", "$base/enlaces")
        val html = respuesta("listaPagina", "2").getJSONArray("items")
        // The escaped protocol-relative link is expected back with http and the server's address.
        // Titles of plain links join the page title and the file name.
        assertEquals(listOf("$base/a.mp4" to "Enlaces · a.mp4", "$base/b.mp4" to "Enlaces · b.mp4"),
            List(html.length()) { html.getJSONObject(it).run { getString("url") to getString("titulo") } })
    }

    @Test
    fun descargaALaGaleria() {
        pagina.puente.descargar("1", "$base/una", "127")
        val o = respuesta("actualizar", "1") { it.getString("estado") in setOf("listo", "error") }
        // distinct() folds the repeated updates of one state, so this checks the order in which
        // the states first appear.
        val estados = pagina.llamadas.filter { it.startsWith("actualizar(") }.map { (Pagina.argumento(it) as JSONObject).getString("estado") }.distinct()
        assertEquals(listOf("buscando", "bajando", "guardando", "listo"), estados)
        assertEquals("0.3", o.getString("mb"))
        // Only the end of the file name is fixed by the test.
        assertTrue(o.getString("archivo").endsWith("[una-1].mp4"))
        assertArrayEquals(video, activity.contentResolver.openInputStream(Uri.parse(o.getString("uri")))!!.use { it.readBytes() })
        // dl_1, named after the request id, must not remain in the cache folder once the video is
        // saved.
        assertFalse(File(activity.cacheDir, "dl_1").exists())

        // A page that answers 404 must end the download in the error state, carrying yt-dlp's
        // message.
        pagina.puente.descargar("2", "$base/nada", "127")
        val error = respuesta("actualizar", "2") { it.getString("estado") == "error" }.getString("error")
        assertTrue(error, "HTTP Error 404" in error)
    }
}
