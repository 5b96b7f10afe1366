// Stand-in for youtubedl-android's FFmpeg module, whose Android build can't run here: init checks
// that Debian's ffmpeg program answers, since yt-dlp merges video and audio with it.
package com.yausername.ffmpeg

import android.content.Context
import com.yausername.youtubedl_android.YoutubeDLException

class FFmpeg private constructor() {

    fun init(context: Context) {
        val p = ProcessBuilder("ffmpeg", "-version").redirectErrorStream(true).start()
        p.inputStream.readBytes()
        if (p.waitFor() != 0) throw YoutubeDLException("ffmpeg no responde")
    }

    companion object {
        private val instancia = FFmpeg()

        @JvmStatic fun getInstance() = instancia
    }
}
