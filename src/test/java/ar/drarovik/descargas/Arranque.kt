package ar.drarovik.descargas

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: Robolectric hosts the app as Android would. MainActivity is launched with ACTION_SEND
 * and the text that -Dtexto gives (or the launcher's intent), then each line of standard
 * input goes to the bridge "Android" as the page's buttons send it:
 *   ver URL | pagina URL | descargar URL | abrir URI | compartir URI | pegar | link | version
 * and, playing the other apps, copiar TEXTO (clipboard) and enviar TEXTO (share into the app).
 * Calls that reach the page, values the bridge returns and activities started are printed; videos
 * saved to the gallery are copied into the folder -Dgaleria names (./galeria by default).
 */
@RunWith(RobolectricTestRunner::class)
class Arranque {

    @Test
    fun arrancar() {
        val texto = System.getProperty("texto").orEmpty()
        // Without -Dtexto the activity starts as the launcher would start it. With it, the
        // activity starts as the target of a text shared by another app.
        val control = Robolectric.buildActivity(MainActivity::class.java, if (texto.isBlank()) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER) else enviar(texto)).setup()
        val activity = control.get()
        val pagina = Pagina(activity) { println("página ← $it") }
        val puente = pagina.puente
        val galeria = File(System.getProperty("galeria", "galeria")).absoluteFile
        // an empty line marks the end of the input; blank lines typed are skipped before
        val lineas = LinkedBlockingQueue<String>()
        // Stdin is read on its own thread so the main thread can keep idling the looper between
        // lines. Being a daemon, the reader never keeps the JVM alive.
        thread(isDaemon = true) {
            System.`in`.bufferedReader().forEachLine { if (it.isNotBlank()) lineas.put(it.trim()) }
            // Typed lines are trimmed and never blank, so this empty string can only mean the end
            // of the input.
            lineas.put("")
        }
        // Orders start only after the first estadoMotor call, or after esperar's default two
        // minutes.
        pagina.esperar { it.startsWith("estadoMotor(\"") }
        var n = 0
        while (true) {
            // A zero wait still idles the looper once and prints any calls that have reached the
            // page.
            pagina.esperar(0)
            val linea = lineas.poll(50, TimeUnit.MILLISECONDS) ?: continue
            if (linea.isEmpty()) break
            println("> $linea")
            val orden = linea.substringBefore(' ')
            // An order with no space gets an empty argument: "pegar" gives "".
            val arg = linea.substringAfter(' ', "")
            // Each line takes the next id (1, 2, 3…), even when its order uses none.
            val id = "${++n}"
            when (orden) {
                "ver" -> { puente.info(id, arg); pagina.respuesta("vista", id) }
                "pagina" -> { puente.pagina(id, arg); pagina.respuesta("listaPagina", id) }
                "descargar" -> {
                    puente.descargar(id, arg, Uri.parse(arg).host.orEmpty().split('.').dropLast(1).lastOrNull().orEmpty())
                    // This is null when neither listo nor error arrives in time, and then nothing
                    // is copied.
                    val o = pagina.respuesta("actualizar", id) { it.getString("estado") in setOf("listo", "error") }
                    if (o?.getString("estado") == "listo") {
                        val f = File(galeria.apply { mkdirs() }, o.getString("archivo"))
                        // The file is read back through the content uri the app reported; !! fails
                        // the run if no stream opens.
                        activity.contentResolver.openInputStream(Uri.parse(o.getString("uri")))!!.use { i -> f.outputStream().use { i.copyTo(it) } }
                        println("galería: $f")
                    }
                }
                "abrir" -> puente.abrir(arg)
                "compartir" -> puente.compartir(arg)
                "pegar" -> println("= " + puente.portapapeles())
                "link" -> println("= " + puente.linkInicial())
                "version" -> println("= " + puente.version())
                "copiar" -> (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("texto", arg))
                "enviar" -> { control.newIntent(enviar(arg)); pagina.esperar(500) }
                else -> println("orden desconocida: $orden")
            }
            // This drains every activity started since the last order; the sequence ends when
            // nextStartedActivity gives null.
            generateSequence { shadowOf(activity).nextStartedActivity }.forEach { println("actividad → $it ${it.extras?.apply { size() }}") }
        }
    }

    private fun enviar(texto: String) = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, texto)

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // The test runs from a plain main so that standard input and the -D properties reach
            // it.
            val r = JUnitCore.runClasses(Arranque::class.java)
            r.failures.forEach { println(it.trace) }
            // the app's pool threads end only when the activity is destroyed: stop here
            exitProcess(if (r.wasSuccessful()) 0 else 1)
        }
    }
}
