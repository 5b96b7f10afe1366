// Stand-in for youtubedl-android's YoutubeDLRequest: the URL and the options that YoutubeDL hands
// on to Debian's yt-dlp program.
package com.yausername.youtubedl_android

class YoutubeDLRequest(private val url: String) {
    private val opciones = ArrayList<String>()

    fun addOption(option: String) = apply { opciones.add(option) }

    fun addOption(option: String, argument: String) = apply { opciones.add(option); opciones.add(argument) }

    internal fun buildCommand(): List<String> = opciones + url
}
