package com.zendelix.navigation

import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.annotation.StringRes

/**
 * Speaks texts one after the other through the device's text-to-speech engine. Texts given while
 * the engine starts wait and are spoken once it is ready.
 */
class TTS(private val context: Context) : TextToSpeech.OnInitListener {

    private var textToSpeech: TextToSpeech? = null
    private var ready = false
    private val waiting = ArrayList<String>()

    fun initialize() {
        if (textToSpeech == null) {
            textToSpeech = TextToSpeech(context, this)
        }
    }

    override fun onInit(status: Int) {
        ready = status == TextToSpeech.SUCCESS
        if (ready) {
            textToSpeech?.language = context.resources.configuration.locales[0]
            waiting.forEach { say(it) }
        }
        waiting.clear()
    }

    /**
     * Null or blank texts are skipped; so is all before [initialize] and after [shutdown].
     */
    fun speak(text: String?) {
        if (text.isNullOrBlank() || textToSpeech == null) return
        if (ready) say(text) else waiting.add(text)
    }

    fun speak(@StringRes resId: Int) {
        speak(context.getString(resId))
    }

    fun shutdown() {
        textToSpeech?.shutdown()
        textToSpeech = null
        ready = false
        waiting.clear()
    }

    private fun say(text: String) {
        textToSpeech?.speak(text, TextToSpeech.QUEUE_ADD, null, null)
    }
}
