package ar.drarovik.descargas

import android.os.Looper
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import java.util.Collections
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** Keeps every script that the app evaluates in its WebView (robolectric.properties installs it). */
@Implements(WebView::class)
class SombraWebView : ShadowWebView() {
    /**
     * The test thread reads this list while the app adds to it.
     */
    val scripts: MutableList<String> = Collections.synchronizedList(ArrayList())

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        // Calling super keeps ShadowWebView's own record and callback handling.
        super.evaluateJavascript(script, callback)
    }
}

/** The page's side of MainActivity under Robolectric: the bridge, and the calls that reach the page. */
class Pagina(activity: MainActivity, private val alLlegar: (String) -> Unit = {}) {
    // This expects the WebView to be the first child of the content view.
    val web = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    val puente = shadowOf(web).getJavascriptInterface("Android") as MainActivity.Puente
    val llamadas: List<String> = Shadow.extract<SombraWebView>(web).scripts
    // This is the index of the next call not yet handed on. Each call is seen by only one esperar,
    // so a later wait never sees calls an earlier one passed.
    private var vistas = 0

    /** Runs the main looper until a call that [fin] accepts reaches the page, and gives it; null after [ms]. */
    fun esperar(ms: Long = 120_000, fin: (String) -> Boolean = { false }): String? {
        val limite = System.currentTimeMillis() + ms
        // do-while means a wait of 0 ms still idles the looper and drains the calls once.
        do {
            shadowOf(Looper.getMainLooper()).idle()
            while (vistas < llamadas.size) {
                val js = llamadas[vistas++]
                alLlegar(js)
                if (fin(js)) return js
            }
            Thread.sleep(10)
        } while (System.currentTimeMillis() < limite)
        return null
    }

    /** Waits for the call to [funcion] that answers [id] and that [final] accepts; gives its object. */
    fun respuesta(funcion: String, id: String, final: (JSONObject) -> Boolean = { true }) = esperar {
        it.startsWith("$funcion(") && (argumento(it) as JSONObject).let { o -> o.getString("id") == id && final(o) }
    }?.let { argumento(it) as JSONObject }

    companion object {
        /** The argument of a call such as vista({...}): a JSONObject or a String. */
        fun argumento(js: String): Any = JSONArray("[" + js.substringAfter('(').dropLast(1) + "]").get(0)
    }
}
