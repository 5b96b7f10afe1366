// Stand-in for youtubedl-android's YoutubeDL, which runs an Android-built yt-dlp from the app's
// native-library folder and can't run here: every call is handed on to Debian's yt-dlp program.
package com.yausername.youtubedl_android

import android.content.Context

class YoutubeDL private constructor() {

    enum class UpdateChannel { STABLE }

    /** Fails when the yt-dlp program does not answer. */
    fun init(context: Context) {
        correr(listOf("--version"))
    }

    /** Runs the program's own update; throws when it fails. */
    fun updateYoutubeDL(context: Context, channel: UpdateChannel) {
        // The channel is ignored here, unlike the library, which picks the release by it.
        correr(listOf("-U"))
    }

    fun version(context: Context): String? = runCatching { correr(listOf("--version")).out.trim() }.getOrNull()

    /**
     * Runs yt-dlp with the request's options and its URL. The callback gets each download
     * percentage that the program prints, with the ETA in seconds (-1 when none) and the line.
     */
    fun execute(
        request: YoutubeDLRequest,
        processId: String? = null,
        callback: ((Float, Long, String) -> Unit)? = null
    ): YoutubeDLResponse = correr(listOf("--newline") + request.buildCommand(), callback)

    private fun correr(args: List<String>, callback: ((Float, Long, String) -> Unit)? = null): YoutubeDLResponse {
        val p = ProcessBuilder(listOf("yt-dlp") + args).start()
        p.outputStream.close()
        val err = StringBuilder()
        val lectorErr = Thread { err.append(p.errorStream.bufferedReader().readText()) }.apply { start() }
        val out = StringBuilder()
        p.inputStream.bufferedReader().forEachLine { linea ->
            out.append(linea).append('\n')
            val m = PROGRESO.find(linea)
            if (callback != null && m != null) {
                val eta = m.groupValues[2].takeIf { it.isNotEmpty() }?.split(':')?.fold(0L) { s, n -> s * 60 + n.toLong() } ?: -1L
                callback(m.groupValues[1].toFloat(), eta, linea)
            }
        }
        lectorErr.join()
        val codigo = p.waitFor()
        if (codigo != 0) throw YoutubeDLException(err.toString().ifBlank { "yt-dlp terminó con el código $codigo" })
        return YoutubeDLResponse(out.toString())
    }

    companion object {
        private val PROGRESO = Regex("""^\[download]\s+(\d+(?:\.\d+)?)%(?:.*ETA ([\d:]+))?""")
        private val instancia = YoutubeDL()

        @JvmStatic fun getInstance() = instancia
    }
}

/** The program's standard output. */
class YoutubeDLResponse(val out: String)

/** Carries yt-dlp's error output. */
class YoutubeDLException(message: String) : Exception(message)
