/*
 * Records a voice note into one fixed cache file, using AMR-NB at 8000 Hz and 12200 bit/s. A
 * non-null recorder is the recording state. start sets it up, and stop or drop end it and clear
 * the file. stop reads the file back as an attachment together with the measured length. Because
 * the file is shared, each instance holds at most one recording.
 */
package org.velneto.foomms

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File

//Recording a voice note into a 3gp file in the cache.
class Voice(private val context: Context) {

    private var recorder: MediaRecorder? = null
    private var started = 0L
    private val file = File(context.cacheDir, "voice").apply { mkdirs() }.let { File(it, "voice.3gp") }

    val recording get() = recorder != null
    /**
     * Time elapsed since start succeeded, in milliseconds.
     */
    val millis    get() = if (recorder == null) 0L else System.currentTimeMillis() - started

    //most caps the file size in bytes
    fun start(most: Int): Boolean {
        // Already recording: returns true without restarting.
        if (recorder != null) return true
        file.delete()
        // A recorder that fails to prepare or start is released at once.
        var made: MediaRecorder? = null
        // recorder and started are set only after start() succeeds, so recording stays false on
        // failure.
        return runCatching {
            val one = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
            made = one
            one.setAudioSource(MediaRecorder.AudioSource.MIC)
            one.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
            one.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
            one.setAudioSamplingRate(8000)
            one.setAudioEncodingBitRate(12200)
            // The recorder stops writing once the file reaches most bytes.
            one.setMaxFileSize(most.toLong())
            one.setOutputFile(file.absolutePath)
            one.prepare()
            one.start()
            recorder = one
            started = System.currentTimeMillis()
        }.onFailure { made?.release() }.isSuccess
    }

    //recordings shorter than SHORTEST milliseconds are dropped
    fun stop(): Media.Attachment? {
        val one = recorder ?: return null
        // Cleared first, so the state is not recording even if stop throws.
        recorder = null
        val took = System.currentTimeMillis() - started
        val stopped = runCatching { one.stop() }.isSuccess
        one.release()
        // For example, a 450 ms recording is below 600 and gives null.
        if (!stopped || took < SHORTEST) { file.delete(); return null }
        val bytes = runCatching { file.readBytes() }.getOrNull() ?: return null
        file.delete()
        return Media.Attachment("audio/3gpp", "voice.3gp", bytes, took)
    }

    fun drop() {
        // Errors from stop are ignored, and the recorder is always released.
        recorder?.apply { runCatching { stop() }; release() }
        recorder = null
        file.delete()
    }

    private companion object {
        const val SHORTEST = 600L
    }
}
