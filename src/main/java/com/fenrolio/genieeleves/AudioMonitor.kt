/*
 * Captures mono 16 kHz 16-bit PCM from the microphone on a background thread, turns each read
 * chunk into an RMS level and reports sound, silence or talking to a listener on the main thread.
 * start() checks the permission, buffer size and recorder state before handing the recorder to the
 * loop thread. The volatile audioRecord and monitoring fields are the shared state: stop() clears
 * them from the caller's thread, and the loop checks them after every blocking read to know
 * whether it still owns the session.
 */
package com.fenrolio.genieeleves

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import kotlin.math.sqrt

/**
 * Écoute le microphone et détecte la parole.
 */
class AudioMonitor(
    private val context: Context,
    private val listener: AudioMonitorListener
) {
    /** Also read by the audio thread, which listens only while its own recorder is this one. */
    @Volatile
    private var audioRecord: AudioRecord? = null
    /**
     * Only start() sets this and only stop() clears it; the loop thread ends on its own through
     * its ownership check.
     */
    private var audioThread: Thread? = null
    @Volatile
    private var monitoring = false

    /**
     * Counts consecutive chunks at or above SOUND_THRESHOLD; written by the audio thread and reset
     * by start(), stop(), any quiet chunk and each talking report.
     */
    private var soundCounter = 0
    /**
     * Every listener call made off the main thread goes through this handler, and stop() clears
     * its whole queue.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    companion object {
        private const val SAMPLE_RATE = 16000
        private const val SOUND_THRESHOLD = 300
        // Four loud chunks in a row raise onTalkingDetected; the counter then restarts, so steady
        // speech fires it on every fourth chunk.
        private const val TALKING_THRESHOLD = 4
    }

    interface AudioMonitorListener {
        fun onSoundDetected(level: Int)
        fun onSilence(level: Int)
        fun onTalkingDetected(level: Int)
        fun onError(message: String)
    }

    fun start() {
        // A second start() during a live session does nothing.
        if (monitoring) return

        val permission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.RECORD_AUDIO
        )
        if (permission != PackageManager.PERMISSION_GRANTED) {
            envoyerErreur("Permission microphone non accordée")
            return
        }

        val minBufferSize = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        // getMinBufferSize reports failure as a negative error code, so any value up to zero
        // aborts before a recorder is built.
        if (minBufferSize <= 0) {
            envoyerErreur("Buffer microphone invalide : $minBufferSize")
            return
        }

        try {
            val record = AudioRecord(
                MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                minBufferSize * 2
            )

            if (record.state != AudioRecord.STATE_INITIALIZED) {
                record.release()
                envoyerErreur("Impossible d'initialiser le microphone")
                return
            }

            // Stored before startRecording so that the catch block's libererAudioRecord can find
            // and release it.
            audioRecord = record
            record.startRecording()

            // startRecording can fail without throwing, for example when another app holds the
            // microphone, so the state is checked afterwards.
            if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                record.release()
                audioRecord = null
                envoyerErreur("Le microphone ne démarre pas")
                return
            }

            // Set before the thread starts so that the loop's first ownership check passes.
            monitoring = true
            soundCounter = 0

            audioThread = Thread(
                { boucleAudio(record, minBufferSize) },
                "GenieEleve-AudioMonitor"
            ).also { it.start() }
        } catch (e: Exception) {
            monitoring = false
            libererAudioRecord()
            envoyerErreur(e.message ?: "Erreur microphone")
        }
    }

    private fun boucleAudio(recorder: AudioRecord, bufferSize: Int) {
        // The recorder's buffer is twice minBufferSize in bytes, which is exactly minBufferSize
        // shorts, so one read can fill the whole array; for example 1280 samples at 16000 Hz is 80
        // ms per chunk.
        val buffer = ShortArray(bufferSize)
        // A stop() followed at once by a start() hands the session to a new recorder and thread,
        // so this thread stops as soon as its recorder is no longer the current one.
        val enCours = { monitoring && audioRecord === recorder }

        try {
            while (enCours()) {
                val read = recorder.read(buffer, 0, buffer.size)

                // stop() may have run during the blocking read, so a chunk that arrives after that
                // is dropped.
                if (!enCours()) return

                if (read > 0) {
                    val amplitude = calculerRms(buffer, read)
                    analyserNiveau(amplitude)
                } else if (read < 0) {
                    envoyerErreur("Erreur lecture microphone : $read")
                    return
                }
            }
        } catch (e: Exception) {
            // An exception caused by stop() releasing the recorder mid-read is expected and is not
            // reported.
            if (enCours()) {
                envoyerErreur(e.message ?: "Erreur pendant la surveillance audio")
            }
        } finally {
            // Runs on every exit of the current session, so isMonitoring() turns false and the
            // recorder is released after a read error too; a later session is left alone.
            if (audioRecord === recorder) {
                monitoring = false
                libererAudioRecord()
            }
        }
    }

    /**
     * Sums squares in Double so that long buffers of full-scale samples cannot overflow; samples
     * 300, -300, 300, -300 give a mean square of 90000 and a result of 300, which meets the
     * threshold.
     */
    private fun calculerRms(buffer: ShortArray, taille: Int): Int {
        if (taille <= 0) return 0

        var somme = 0.0
        for (i in 0 until taille) {
            val valeur = buffer[i].toDouble()
            somme += valeur * valeur
        }

        return sqrt(somme / taille).toInt()
    }

    private fun analyserNiveau(amplitude: Int) {
        if (amplitude >= SOUND_THRESHOLD) {
            soundCounter++
            envoyerSurThreadPrincipal { listener.onSoundDetected(amplitude) }

            // For example, four loud chunks in a row take the counter from 1 to 4, so the fourth
            // chunk sends onSoundDetected and then onTalkingDetected and resets the counter to 0.
            if (soundCounter >= TALKING_THRESHOLD) {
                envoyerSurThreadPrincipal { listener.onTalkingDetected(amplitude) }
                soundCounter = 0
            }
        } else {
            soundCounter = 0
            envoyerSurThreadPrincipal { listener.onSilence(amplitude) }
        }
    }

    private fun envoyerSurThreadPrincipal(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post {
                // Checked when the block runs rather than when it is posted, so levels queued
                // before a stop() are dropped.
                if (monitoring) block()
            }
        }
    }

    private fun envoyerErreur(message: String) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            listener.onError(message)
        } else {
            // Not gated by monitoring, because the loop's finally clears that flag right after
            // posting an error.
            mainHandler.post { listener.onError(message) }
        }
    }

    fun stop() {
        monitoring = false
        soundCounter = 0

        // Clearing the field before release makes the old thread's ownership check fail, so its
        // finally block neither releases the recorder again nor touches a newer session.
        val audioToRelease = audioRecord
        audioRecord = null

        audioToRelease?.let { record ->
            try {
                if (record.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                    record.stop()
                }
            } catch (_: Exception) {
            }

            try {
                record.release()
            } catch (_: Exception) {
            }
        }

        audioThread?.interrupt()
        audioThread = null

        // This also discards error messages that were posted but not yet delivered.
        mainHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Releases the recorder in the same way as stop() but leaves the flag, the thread and the
     * handler queue alone; start's catch block and the loop's finally block call it.
     */
    private fun libererAudioRecord() {
        val audioToRelease = audioRecord
        audioRecord = null

        audioToRelease?.let { record ->
            try {
                if (record.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                    record.stop()
                }
            } catch (_: Exception) {
            }

            try {
                record.release()
            } catch (_: Exception) {
            }
        }
    }

    fun isMonitoring(): Boolean = monitoring
}
