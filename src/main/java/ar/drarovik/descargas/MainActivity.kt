/*
 * Loads a bundled HTML page in a WebView and gives it a JavaScript bridge through which it can ask
 * for link previews, page scans and video downloads. The bridge hands each request to a two-thread
 * pool where yt-dlp and FFmpeg do the work. onCreate starts engine setup on that pool and sets the
 * volatile listo or errorInit, and every worker polls these before calling the engine. Results
 * reach the page only through js, which calls page functions such as vista, listaPagina and
 * actualizar with a JSON payload tagged by the caller's id. Finished downloads are copied into the
 * shared Movies collection by guardarEnGaleria.
 */
package ar.drarovik.descargas

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.Html
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView

import com.yausername.ffmpeg.FFmpeg
import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLRequest

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONObject

class MainActivity : Activity() {

    private lateinit var web: WebView
    /**
     * Engine setup takes one of the two threads at startup, so at most two jobs run at once and
     * later requests queue.
     */
    private val pool: ExecutorService = Executors.newFixedThreadPool(2)
    @Volatile private var listo = false
    /**
     * Holds the init exception text; once non-null, waiting workers stop polling early.
     */
    @Volatile private var errorInit: String? = null
    /**
     * The link from the launching send intent, which the page reads later through linkInicial.
     */
    private var linkCompartido: String? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        // Caching is off and the cache is cleared so the bundled page and its scripts are reloaded
        // from assets each time.
        web.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        web.clearCache(true)
        // Exposes Puente's @JavascriptInterface methods to the page as the global object Android.
        web.addJavascriptInterface(Puente(), "Android")
        web.loadUrl("file:///android_asset/index.html")
        setContentView(web)

        linkCompartido = leerCompartido(intent)
        // The storage permission is requested only up to Android 9, which is where
        // guardarEnGaleria writes straight to the public folder.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
        }

        // Runs on the pool so onCreate returns at once; the workers below wait on listo until this
        // finishes.
        pool.execute {
            try {
                YoutubeDL.getInstance().init(applicationContext)
                FFmpeg.getInstance().init(applicationContext)
                listo = true
                val p = getSharedPreferences("p", MODE_PRIVATE)
                // Updates at most once per 24 hours; the timestamp is stored only after a
                // successful update, so a failed one is retried on the next launch, and the first
                // launch always updates.
                if (System.currentTimeMillis() - p.getLong("upd", 0) > 24 * 3600 * 1000L) {
                    js("estadoMotor('actualizando motor…')")
                    try {
                        YoutubeDL.getInstance().updateYoutubeDL(applicationContext, YoutubeDL.UpdateChannel.STABLE)
                        p.edit().putLong("upd", System.currentTimeMillis()).apply()
                    } catch (e: Exception) { Log.w("reels", "update", e) }
                }
                val ver = runCatching { packageManager.getPackageInfo(packageName, 0).versionName }.getOrNull() ?: ""
                // JSONObject.quote turns the text into a valid JS string literal, so quotes in the
                // version text cannot break the call.
                js("estadoMotor(" + JSONObject.quote("v$ver · motor ${YoutubeDL.getInstance().version(applicationContext) ?: ""}") + ")")
            } catch (e: Exception) {
                errorInit = e.toString()
                js("estadoMotor(" + JSONObject.quote("error: $e") + ")")
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A link shared while the activity is already running is pushed straight to the page
        // instead of going through linkInicial.
        leerCompartido(intent)?.let { js("recibirLink(" + JSONObject.quote(it) + ")") }
    }

    /**
     * shutdown lets queued and running jobs finish but accepts no new ones.
     */
    override fun onDestroy() {
        pool.shutdown()
        super.onDestroy()
    }

    private fun leerCompartido(i: Intent?): String? {
        if (i?.action != Intent.ACTION_SEND) return null
        return Regex("https?://\\S+").find(i.getStringExtra(Intent.EXTRA_TEXT) ?: "")?.value
    }

    /**
     * Every page callback goes through here because evaluateJavascript must run on the UI thread
     * and the callers are pool threads.
     */
    private fun js(code: String) = runOnUiThread { web.evaluateJavascript(code, null) }

    // ---------- API JS ----------
    inner class Puente {
        /**
         * Bridge methods are called on a WebView background thread; the slow ones hand work to the
         * pool and return at once, and their results come back later through js.
         */
        @JavascriptInterface fun version() = runCatching { packageManager.getPackageInfo(packageName, 0).versionName }.getOrNull() ?: ""
        @JavascriptInterface fun linkInicial() = linkCompartido ?: ""

        @JavascriptInterface fun portapapeles(): String {
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            // Returns the first clip item as text, or an empty string when the clipboard is empty.
            return cm.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(this@MainActivity)?.toString() ?: ""
        }

        /**
         * The page's id comes back in every result so the page can match answers to requests;
         * bajar also uses it for the yt-dlp process and the temp folder.
         */
        @JavascriptInterface fun info(id: String, url: String) = pool.execute { vistaPrevia(id, url) }
        @JavascriptInterface fun pagina(id: String, url: String) = pool.execute { escanearPagina(id, url) }
        @JavascriptInterface fun descargar(id: String, url: String, red: String) = pool.execute { bajar(id, url, red) }

        @JavascriptInterface fun abrir(uri: String) {
            // runCatching swallows failures such as no app being able to view the URI, so the page
            // call never throws.
            runCatching {
                startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(uri), "video/mp4").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
            }
        }

        @JavascriptInterface fun compartir(uri: String) {
            runCatching {
                startActivity(
                    Intent.createChooser(
                        Intent(Intent.ACTION_SEND).setType("video/mp4")
                            .putExtra(Intent.EXTRA_STREAM, Uri.parse(uri))
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                        "Compartir video"
                    )
                )
            }
        }
    }

    /**
     * Adds id, estado and pct to extra, changing it in place, and passes its JSON text to
     * actualizar as an object literal.
     */
    private fun upd(id: String, estado: String, pct: Int, extra: JSONObject = JSONObject()) {
        extra.put("id", id).put("estado", estado).put("pct", pct)
        js("actualizar($extra)")
    }

    private fun vistaPrevia(id: String, url: String) {
        val out = JSONObject().put("id", id)
        var t = 0
        // Waits up to 120 polls of 500 ms, i.e. 60 seconds, for engine init, and stops early if
        // init failed.
        while (!listo && errorInit == null && t++ < 120) Thread.sleep(500)
        if (!listo) {
            js("vista(" + out.put("error", "El motor no arrancó: ${errorInit ?: "tiempo agotado"}") + ")")
            return
        }
        try {
            val req = YoutubeDLRequest(url).apply {
                addOption("--dump-single-json")
                addOption("--skip-download")
                addOption("--no-playlist")
                addOption("--no-warnings")
            }
            // Parsing starts at the first brace because text may come before the JSON; with no
            // brace, indexOf gives -1, substring throws and the catch reports it.
            val salida = YoutubeDL.getInstance().execute(req, "info_$id").out
            var j = JSONObject(salida.substring(salida.indexOf('{')))
            // A result with entries is reduced to its first entry.
            j.optJSONArray("entries")?.optJSONObject(0)?.let { j = it }

            val title = j.optString("title").ifBlank { j.optString("description") }
            out.put("titulo", title.take(200))
            // For JSON null, optString returns the text 'null', so that string counts as absent
            // too.
            val creador = listOf("uploader", "channel", "uploader_id", "creator").map { j.optString(it) }
                .firstOrNull { it.isNotBlank() && it != "null" }
            out.put("autor", creador ?: "")
            if (j.has("duration") && !j.isNull("duration")) out.put("dur", j.optDouble("duration"))

            // Prefer the lowest https mp4 with audio at 360p or more; otherwise the tallest one below that
            val formats = j.optJSONArray("formats")
            var mejor: JSONObject? = null
            if (formats != null) for (i in 0 until formats.length()) {
                val f = formats.getJSONObject(i)
                // Only combined streams are kept: formats missing either codec, or not https, or
                // not mp4, are skipped.
                if (f.optString("vcodec", "none") == "none" || f.optString("acodec", "none") == "none") continue
                if (!f.optString("protocol").startsWith("https") || f.optString("ext") != "mp4") continue
                val h = f.optInt("height", 0)
                val hm = mejor?.optInt("height", 0) ?: -1
                // Example with heights 240, 720, 480, 144 in that order: 240 is taken, 720
                // replaces it as the first at 360 or above, 480 replaces 720 as lower but still at
                // least 360, and 144 is rejected, leaving 480.
                if (mejor == null || (h >= 360 && (hm < 360 || h < hm)) || (hm < 360 && h > hm)) mejor = f
            }
            // When no listed format qualifies, the top-level object itself is used if it has both
            // codecs over https.
            if (mejor == null && j.optString("vcodec", "none") != "none" && j.optString("acodec", "none") != "none" &&
                j.optString("protocol").startsWith("https")
            ) mejor = j
            mejor?.let { out.put("video", it.optString("url")) }

            var thumb = j.optString("thumbnail")
            if (thumb.isBlank()) j.optJSONArray("thumbnails")?.run { if (length() > 0) thumb = getJSONObject(length() - 1).optString("url") }
            // The thumbnail is downloaded with the page URL as Referer and inlined as a data URL;
            // if the fetch throws, the remote URL is sent instead.
            if (thumb.isNotBlank()) runCatching {
                val c = (URL(thumb).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 10000; readTimeout = 15000
                    setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 Chrome/124 Mobile Safari/537.36")
                    setRequestProperty("Referer", url)
                }
                val bytes = c.inputStream.use { it.readBytes() }
                // Bodies of 0 bytes or over 4,000,000 bytes are not inlined, and since that is no
                // failure, no thumb is set.
                if (bytes.size in 1..4_000_000) {
                    // A type like 'image/webp; charset=x' becomes 'image/webp'; a missing or
                    // non-image type falls back to image/jpeg.
                    val mime = c.contentType?.takeIf { it.startsWith("image/") }?.substringBefore(';') ?: "image/jpeg"
                    out.put("thumb", "data:$mime;base64," + android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP))
                }
            }.onFailure { out.put("thumb", thumb) }
        } catch (e: Exception) {
            Log.e("reels", "info $url", e)
            // yt-dlp gives its reason on the last line containing ERROR; that line without its
            // 'ERROR: ' prefix is used, else the whole message.
            val msg = (e.message ?: e.toString()).lines().lastOrNull { "ERROR" in it }
                ?.replace("ERROR: ", "") ?: e.message ?: e.toString()
            // Messages that mention login or cookies in any case are replaced by a fixed
            // explanation; every message is cut to 300 characters.
            out.put("error", (if (msg.contains("login", true) || msg.contains("cookies", true))
                "La red social pidió iniciar sesión: el video es privado o se superó el límite." else msg).take(300))
        }
        // vista is called once per request with either the preview fields or an error.
        js("vista($out)")
    }

    private fun escanearPagina(id: String, url: String) {
        val items = JSONArray()
        val vistos = HashSet<String>()
        // Adds each URL once: blank URLs are dropped, vistos.add returns false for repeats, and a
        // duration is stored only when positive.
        fun agregar(u: String, t: String, dur: Double? = null, thumb: String = "") {
            if (u.isNotBlank() && vistos.add(u)) items.put(JSONObject().put("url", u).put("titulo", t).put("thumb", thumb).also {
                if (dur != null && dur > 0) it.put("dur", dur)
            })
        }
        var t = 0
        while (!listo && errorInit == null && t++ < 120) Thread.sleep(500)
        // If init failed or timed out, yt-dlp is skipped and only the HTML scan below runs.
        if (listo) try {
            val req = YoutubeDLRequest(url).apply {
                addOption("--dump-single-json")
                // --flat-playlist lists entries without resolving each, and --playlist-end stops
                // after 60.
                addOption("--flat-playlist")
                addOption("--skip-download")
                addOption("--no-warnings")
                addOption("--playlist-end", "60")
            }
            val s = YoutubeDL.getInstance().execute(req, "pag_$id").out
            val j = JSONObject(s.substring(s.indexOf('{')))
            val entries = j.optJSONArray("entries")
            if (entries != null) for (i in 0 until entries.length()) {
                val e = entries.optJSONObject(i) ?: continue
                // Flat entries may hold a url that is not http, so webpage_url is used instead.
                val u = e.optString("url").takeIf { it.startsWith("http") } ?: e.optString("webpage_url")
                // Untitled entries are numbered from 1, e.g. the third becomes 'Video 3'.
                var titulo = e.optString("title"); if (titulo.isBlank()) titulo = "Video ${i + 1}"
                agregar(u, titulo, duracion(e), thumb(e))
            } else {
                var titulo = j.optString("title"); if (titulo.isBlank()) titulo = "Video"
                agregar(url, titulo, duracion(j), thumb(j))
            }
        } catch (e: Exception) {
            Log.w("reels", "pagina yt-dlp $url", e)
        }

        // HTML scraping runs only when yt-dlp added nothing, including when it failed or the
        // engine was not ready.
        if (items.length() == 0) try {
            val c = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10000; readTimeout = 20000; instanceFollowRedirects = true
                setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 Chrome/124 Mobile Safari/537.36")
            }
            // The body is capped at 5,000,000 bytes and decoded as UTF-8.
            val html = c.inputStream.use { var b = it.readBytes(); if (b.size > 5_000_000) b = b.copyOf(5_000_000); String(b) }
            // Read after the body, so after redirects it names the final page, which is the base
            // for relative links.
            val base = c.url
            fun abs(s: String) = runCatching { URL(base, Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY).toString().replace("\\/", "/")).toString() }.getOrDefault("")
            // Tries both attribute orders, property or name before content and content first, and
            // returns the first content value.
            fun meta(p: String) = Regex("<meta[^>]+(?:property|name)=[\"']$p[\"'][^>]*content=[\"']([^\"']+)", RegexOption.IGNORE_CASE)
                .find(html)?.groupValues?.get(1)
                ?: Regex("<meta[^>]+content=[\"']([^\"']+)[\"'][^>]*(?:property|name)=[\"']$p[\"']", RegexOption.IGNORE_CASE)
                    .find(html)?.groupValues?.get(1)
            val titulo = meta("og:title") ?: Regex("<title[^>]*>([^<]*)", RegexOption.IGNORE_CASE)
                .find(html)?.groupValues?.get(1)?.trim() ?: "Video"
            val poster = meta("og:image")?.let(::abs).orEmpty()
            val candidatos = ArrayList<String>()
            // Candidates are collected in order: Open Graph and Twitter video tags, video and
            // source src attributes, then any media-looking URL in the text.
            for (p in listOf("og:video", "og:video:url", "og:video:secure_url", "twitter:player:stream"))
                meta(p)?.let(candidatos::add)
            Regex("<(?:video|source)[^>]+src=[\"']([^\"']+)", RegexOption.IGNORE_CASE).findAll(html)
                .forEach { candidatos.add(it.groupValues[1]) }
            // Matches absolute, protocol-relative and backslash-escaped URLs ending in mp4, m3u8,
            // webm or mov, with an optional query.
            Regex("(https?:)?(?:\\\\?/){2}[^\"'\\s<>()]+?\\.(?:mp4|m3u8|webm|mov)(?:\\?[^\"'\\s<>()]*)?", RegexOption.IGNORE_CASE)
                .findAll(html).forEach { candidatos.add(it.value) }
            val posters = Regex("<video[^>]+poster=[\"']([^\"']+)", RegexOption.IGNORE_CASE).findAll(html)
                .map { abs(it.groupValues[1]) }.toList()
            // Empty results from abs are dropped by the http filter; posters are paired by index,
            // falling back to og:image.
            candidatos.map(::abs).filter { it.startsWith("http") && !it.startsWith("blob:") }.forEachIndexed { i, v ->
                val nombre = v.substringBefore('?').substringAfterLast('/')
                val tituloItem = if (candidatos.size == 1) titulo else "$titulo · $nombre"
                agregar(v, tituloItem, null, posters.getOrNull(i) ?: poster)
            }
        } catch (e: Exception) {
            Log.w("reels", "pagina html $url", e)
        }
        // listaPagina is called once per request, with an empty items array when neither method
        // found anything.
        js("listaPagina(" + JSONObject().put("id", id).put("items", items) + ")")
    }

    /**
     * Null when the key is missing or JSON null, so agregar leaves out dur.
     */
    private fun duracion(o: JSONObject) = if (o.has("duration") && !o.isNull("duration")) o.optDouble("duration") else null

    /**
     * Uses the thumbnail field, else the last thumbnails entry, else an empty string.
     */
    private fun thumb(o: JSONObject): String {
        val s = o.optString("thumbnail")
        if (s.isNotBlank()) return s
        val a = o.optJSONArray("thumbnails") ?: return ""
        return if (a.length() > 0) a.getJSONObject(a.length() - 1).optString("url") else ""
    }

    private fun bajar(id: String, url: String, red: String) {
        var t = 0
        while (!listo && errorInit == null && t++ < 120) Thread.sleep(500)
        if (!listo) {
            upd(id, "error", 0, JSONObject().put("error", "El motor no arrancó: ${errorInit ?: "tiempo agotado"}"))
            return
        }
        // The per-id folder is wiped first so files from an earlier run with the same id cannot be
        // picked up below.
        val dir = File(cacheDir, "dl_$id").apply { deleteRecursively(); mkdirs() }
        try {
            upd(id, "buscando", 0)
            val req = YoutubeDLRequest(url).apply {
                // Files are named after uploader, channel or uploader id, the title cut to 40
                // bytes and the video id; --restrict-filenames limits the characters used.
                addOption("-o", "${dir.absolutePath}/%(uploader,channel,uploader_id)s - %(title).40B [%(id)s].%(ext)s")
                // Fallbacks from left to right: H.264 video up to 1080p plus m4a audio, a combined
                // H.264 stream up to 1080p, any combined h264, combined mp4 up to 1080p, best
                // video plus audio up to 1080p, then the best single stream.
                addOption(
                    "-f",
                    "bv*[vcodec^=avc][height<=1080]+ba[ext=m4a]/" +
                        "b[vcodec^=avc][height<=1080]/b[vcodec^=h264]/" +
                        "b[ext=mp4][height<=1080]/bv*[height<=1080]+ba/b"
                )
                // Merged streams end up in mp4, the type used when saving and sharing.
                addOption("--merge-output-format", "mp4")
                addOption("--no-mtime")
                addOption("--restrict-filenames")
                addOption("--no-playlist")
            }
            YoutubeDL.getInstance().execute(req, id) { pct, _, _ ->
                if (pct > 0f) upd(id, "bajando", pct.toInt())
            }

            // The largest file that is not .part is taken as the result, so leftover fragments
            // lose to the merged video; no file at all raises an error handled below.
            val f = dir.listFiles { it.isFile && !it.name.endsWith(".part") }?.sortedByDescending { it.length() }?.firstOrNull()
                ?: throw Exception("No se generó el archivo")
            // 99 marks the copy step before the final 100.
            upd(id, "guardando", 99)
            val destino = guardarEnGaleria(f)

            // mb is the size in MiB with one decimal in the default locale, e.g. 5,767,168 bytes
            // gives 5.5.
            upd(id, "listo", 100, JSONObject().put("archivo", f.name).put("uri", destino.toString())
                .put("mb", "%.1f".format(f.length() / 1_048_576.0)))
        } catch (e: Exception) {
            Log.e("reels", "fallo $url", e)
            val msg = (e.message ?: e.toString()).lines().lastOrNull { "ERROR" in it }?.replace("ERROR: ", "")
                ?: e.message ?: e.toString()
            upd(id, "error", 0, JSONObject().put("error", (if (msg.contains("login", true) || msg.contains("cookies", true))
                "La red social pidió iniciar sesión: el video es privado o se superó el límite. Probá más tarde o con un video público." else msg).take(300)))
        } finally {
            // Runs after success and failure alike, so the copy in the cache is always removed and
            // the gallery copy is the only result.
            dir.deleteRecursively()
        }
    }

    private fun guardarEnGaleria(f: File): Uri {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val cv = ContentValues().apply {
                put(MediaStore.Video.Media.DISPLAY_NAME, f.name)
                put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/Descargas Reels")
                // IS_PENDING 1 hides the entry until the copy is written; setting it back to 0
                // afterwards publishes the video.
                put(MediaStore.Video.Media.IS_PENDING, 1)
            }
            val uri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv)!!
            contentResolver.openOutputStream(uri)!!.use { out -> f.inputStream().use { it.copyTo(out) } }
            cv.clear(); cv.put(MediaStore.Video.Media.IS_PENDING, 0)
            contentResolver.update(uri, cv, null, null)
            return uri
        } else {
            // Older versions copy straight into the public Movies folder, replacing any file with
            // the same name.
            val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Descargas Reels").apply { mkdirs() }
            val dest = File(dir, f.name)
            f.copyTo(dest, overwrite = true)
            // The media scan makes the copy show up in gallery apps.
            MediaScannerConnection.scanFile(this, arrayOf(dest.absolutePath), arrayOf("video/mp4"), null)
            // A FileProvider URI with authority packageName plus '.files' is returned so abrir and
            // compartir can grant read access to it.
            return androidx.core.content.FileProvider.getUriForFile(this, "$packageName.files", dest)
        }
    }
}
