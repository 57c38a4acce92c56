/*
 * Records microphone audio as 16-bit mono PCM, encodes it to AAC and writes it into an MP4 file,
 * then reports the file or an error through the callback. start() builds the AudioRecord, the
 * encoder and the muxer in that order, releasing what it already made if a later step fails, then
 * launches a pump thread that reads PCM and passes it to feed(). feed() queues each chunk with an
 * elapsed-time timestamp and calls drain(), which moves encoded frames into the muxer once the
 * output format is known. stop() is the only shutdown path: it ends the pump, sends end-of-stream,
 * drains, releases everything and reports the result.
 */
package com.zalsanix.shipinluzhi

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.MediaRecorder
import android.util.Log
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 纯音频录制器（MP4 容器 + AAC）
 *
 * 本方案不涉及 Surface/屏幕捕获，只录麦克风。
 */
class AudioOnlyRecorder(private val callback: Callback) {

    /**
     * onAudioError can arrive from the caller's thread during start() or stop(), or from the pump
     * thread when the watchdog cannot restart the microphone.
     */
    interface Callback {
        fun onAudioDone(file: File, startEpochMs: Long, endEpochMs: Long, bytes: Long)
        fun onAudioError(e: Exception)
    }

    private val TAG = "AudioOnly"
    private val SR = Config.AUDIO_SAMPLE_RATE

    /**
     * Gates start() and stop() against repeated calls, and is the loop condition that ends the
     * pump thread.
     */
    private val running = AtomicBoolean(false)
    private var audioRecord: AudioRecord? = null
    private var encoder: MediaCodec? = null
    private var muxer: MediaMuxer? = null
    /**
     * Becomes true only after the encoder reports its output format; encoded frames drained before
     * that are released without being written, and stop() calls muxer.stop() only when this is
     * true.
     */
    private var muxerStarted = false
    private var trackIdx = -1
    private var pump: Thread? = null
    private var outFile: File? = null
    private var startEpochMs = 0L
    private var startNs = 0L
    private var dropCount = 0 // 编码器丢弃计数（音频时间戳用墙钟，天然连续）

    fun start(file: File) {
        if (running.get()) return
        outFile = file
        try { if (file.exists()) file.delete() } catch (_: Throwable) {}
        try { file.parentFile?.mkdirs() } catch (_: Throwable) {}

        // The AudioRecord gets four times this minimum, while each read uses a buffer of exactly
        // this size; for example, a minimum of 3840 bytes gives a 15360-byte record buffer and
        // reads of up to 1920 samples.
        val bufSize = AudioRecord.getMinBufferSize(SR, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (bufSize <= 0) { callback.onAudioError(RuntimeException("麦克风不支持 ${SR}Hz 单声道 PCM16")); return }

        val rec = AudioRecord(
            MediaRecorder.AudioSource.MIC, SR,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize * 4
        )
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            try { rec.release() } catch (_: Throwable) {}
            callback.onAudioError(RuntimeException("麦克风初始化失败（可能被占用或无权限）")); return
        }
        audioRecord = rec

        val fmt = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SR, 1).apply {
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            setInteger(MediaFormat.KEY_BIT_RATE, Config.AUDIO_BITRATE)
        }
        try {
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC).apply {
                configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            }
        } catch (e: Exception) {
            try { rec.release() } catch (_: Throwable) {}
            callback.onAudioError(RuntimeException("AAC 编码器创建失败：${e.message}")); return
        }

        try {
            muxer = MediaMuxer(file.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        } catch (e: Exception) {
            // running is still false, so stop() would skip them: the AudioRecord and encoder
            // created above are released here.
            try { rec.release() } catch (_: Throwable) {}
            try { encoder?.release() } catch (_: Throwable) {}
            audioRecord = null; encoder = null
            callback.onAudioError(RuntimeException("无法写音频文件 ${file.name}：${e.message}")); return
        }

        // Both clocks are sampled just before recording starts, so the timestamps computed from
        // startNs and the reported startEpochMs begin at the same moment.
        startNs = System.nanoTime()
        startEpochMs = System.currentTimeMillis()
        rec.startRecording()
        encoder!!.start()
        running.set(true)

        pump = Thread({
            val buf = ByteArray(bufSize)
            var idleReads = 0
            while (running.get()) {
                // A thrown read is logged and counted as -1, so it feeds the same idle counter as
                // an empty read.
                val n = try { rec.read(buf, 0, buf.size) } catch (e: Exception) { Log.w(TAG, "audio read failed", e); -1 }
                if (n > 0) {
                    idleReads = 0
                    feed(buf, n)
                } else {
                    idleReads++
                    if (idleReads >= 200) { // 连续约 1 秒无数据，看门狗重启麦克风
                        val ok = runCatching { rec.stop(); rec.startRecording() }.isSuccess
                        Log.w(TAG, "audio watchdog: $idleReads 次无数据，重启麦克风 -> $ok")
                        App.logDiag("音频看门狗：连续无数据，重启麦克风 ${if (ok) "OK" else "失败"}")
                        if (!ok) {
                            callback.onAudioError(RuntimeException("麦克风中断且无法恢复，本段声音可能缺失（画面不受影响）"))
                        }
                        idleReads = 0
                    } else {
                        // Each empty read sleeps 5 ms, so 200 of them add up to about 1000 ms,
                        // plus the time spent in the reads themselves.
                        Thread.sleep(5)
                    }
                }
            }
        }, "reclite-audio-only").apply { start() }

        Log.i(TAG, "start -> ${file.name}")
    }

    /**
     * The timestamp is the elapsed nanoTime in microseconds, so a chunk read 2.5 s after start
     * gets 2,500,000. The input wait tries 51 times, at waited = 0, 10,000 … 500,000, each with a
     * 10 ms timeout, so a chunk waits up to about 510 ms before it is dropped.
     */
    private fun feed(data: ByteArray, n: Int) {
        val enc = encoder ?: return
        val ptsUs = (System.nanoTime() - startNs) / 1000  // 墙钟，无漂移
        var inIdx = -1
        var waited = 0L
        while (waited <= 500_000 /* 0.5s */) {
            inIdx = try { enc.dequeueInputBuffer(10_000) } catch (_: Exception) { -1 }
            if (inIdx >= 0) break
            waited += 10_000
        }
        // drain() still runs after a drop so that finished output buffers are freed and the next
        // chunk can get an input buffer.
        if (inIdx < 0) { dropCount++; Log.w(TAG, "编码器 0.5s 无空闲缓冲，丢 $n 字节（累计 $dropCount 次）"); App.logDiag("音频编码器超时丢帧：累计 $dropCount 次"); drain(); return }
        val ib = enc.getInputBuffer(inIdx)
        if (ib != null) {
            ib.clear()
            ib.put(data, 0, n)
            try { enc.queueInputBuffer(inIdx, 0, n, ptsUs, 0) } catch (e: Exception) { Log.w(TAG, "queue input failed", e) }
        }
        drain()
    }

    /**
     * Runs on the pump thread via feed(), and in stop() after the pump has been joined. With
     * untilEos false it returns at the first empty poll.
     */
    private fun drain(untilEos: Boolean = false) {
        val enc = encoder ?: return
        val mx = muxer ?: return
        val info = MediaCodec.BufferInfo()
        var waits = 0
        while (true) {
            val outIdx = try { enc.dequeueOutputBuffer(info, 10_000) } catch (_: Exception) { break }
            when {
                // Returns as soon as no output is ready within 10 ms, so each call writes only
                // what is already encoded; after end-of-stream it waits up to about 1 s for the
                // encoder's last frames.
                outIdx == MediaCodec.INFO_TRY_AGAIN_LATER -> if (!untilEos || ++waits > 100) return
                outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    // The track is added and the muxer started only once; any later format change
                    // is ignored.
                    if (!muxerStarted) { trackIdx = mx.addTrack(enc.outputFormat); mx.start(); muxerStarted = true }
                }
                outIdx < 0 -> { /* ignore */ }
                else -> {
                    val ob = enc.getOutputBuffer(outIdx) ?: continue
                    val isConfig = (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0
                    val isEos = (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                    // Codec-config buffers and empty buffers are released without being written.
                    if (muxerStarted && info.size > 0 && !isConfig) {
                        runCatching { mx.writeSampleData(trackIdx, ob, info) }.onFailure { Log.w(TAG, "write sample failed", it) }
                    }
                    enc.releaseOutputBuffer(outIdx, false)
                    if (isEos) return
                }
            }
        }
    }

    /**
     * The end time is taken before shutdown begins. The pump is joined for up to 2 s before
     * end-of-stream is queued, and drain waits for the final frames only when the end-of-stream
     * buffer was actually queued.
     */
    fun stop() {
        if (!running.get()) return
        val endMs = System.currentTimeMillis()
        running.set(false)
        try { pump?.join(2000) } catch (_: Throwable) {}
        pump = null
        try { audioRecord?.stop() } catch (_: Throwable) {}
        try { audioRecord?.release() } catch (_: Throwable) {}
        audioRecord = null
        encoder?.let { enc ->
            val inIdx = try { enc.dequeueInputBuffer(10_000) } catch (e: Throwable) { -1 }
            if (inIdx >= 0) try { enc.queueInputBuffer(inIdx, 0, 0, (System.nanoTime() - startNs) / 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM) } catch (_: Throwable) {}
            drain(untilEos = inIdx >= 0)
        }
        try { encoder?.stop() } catch (_: Throwable) {}
        try { encoder?.release() } catch (_: Throwable) {}
        encoder = null
        if (muxerStarted) { try { muxer?.stop() } catch (_: Throwable) {} }
        try { muxer?.release() } catch (_: Throwable) {}
        muxer = null
        muxerStarted = false; trackIdx = -1

        val f = outFile
        // Success depends only on the file existing with a nonzero length, not on how many samples
        // were written.
        if (f != null && f.exists() && f.length() > 0L) {
            Log.i(TAG, "stop -> ${f.name} ${f.length()}B ${(endMs - startEpochMs) / 1000}s")
            callback.onAudioDone(f, startEpochMs, endMs, f.length())
        } else {
            callback.onAudioError(RuntimeException("音频文件为空，可能被系统回收"))
        }
        outFile = null
    }

    /**
     * Reads the same atomic flag that the pump loop checks, so it is readable from any thread.
     */
    val isRunning: Boolean get() = running.get()
}
