/*
 * A bound foreground service that owns the camera and microphone for one recording session at a
 * time and reports progress to a single listener. startRecording reads the role, creates a session
 * id, output directory and manifest, optionally starts a whole-session audio recorder, and then,
 * unless the role is audio only, replaces any preview-only CameraSliceRecorder with one that
 * writes slices and appends each to the manifest. Slice size, slice duration, match and match
 * start time are frozen while recording, because their setters ignore calls then. A video session
 * ends through the recorder's onStopped callback, which clears the flag and restarts the preview;
 * an audio-only session ends directly in stopRecording.
 */
package com.zalsanix.shipinluzhi

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.view.Surface
import androidx.core.app.NotificationCompat
import java.io.File

class RecordService : Service() {

    /**
     * Snapshot of the service fields handed to listeners; match is reported only while recording.
     */
    data class RecState(
        val recording: Boolean = false,
        val sessionId: String = "",
        val court: Int? = null,
        val startedAtMs: Long = 0L,
        val segCount: Int = 0,
        val bytes: Long = 0L,
        val dir: String = "",
        val sliceMb: Int = Config.DEFAULT_SLICE_MB,
        val match: Store.MatchCtx? = null,
        val role: Config.Role = Config.Role.BOTH,
    )

    /**
     * Each call from this service reaches the listener through main.post, so it runs on the main
     * thread.
     */
    interface StateListener {
        fun onState(s: RecState)
        fun onSliceDone(seq: Int, file: File)
        fun onStopped(totalSegs: Int)
        fun onError(msg: String)
    }

    /**
     * Same-process binder: clients get the service instance itself and set listener on it.
     */
    inner class LocalBinder : Binder() { fun service(): RecordService = this@RecordService }
    private val binder = LocalBinder()
    val main = Handler(Looper.getMainLooper())

    /**
     * Holds either a preview-only recorder built with PreviewCallback or the recording one; every
     * replacement releases the previous one first.
     */
    private var recorder: CameraSliceRecorder? = null
    private var audioRec: AudioOnlyRecorder? = null
    private var recording = false
    private var sessionId = ""
    private var role: Config.Role = Config.Role.BOTH
    private var court: Int? = null
    private var startedAtMs = 0L
    private var segCount = 0
    private var bytes = 0L
    private var manifest: File? = null
    private var outDir: File? = null
    private var sliceMaxBytes = Config.optionOf(Config.DEFAULT_SLICE_MB).bytes   // 启动时按当前设置，录制中不变
    /**
     * Passed to recorder.start along with the byte limit; setSliceMs changes it only while idle.
     */
    private var sliceMaxMs = 0L
    private var matchStartMs = 0L                            // 比赛占位时间
    private var match: Store.MatchCtx? = null
    private var previewSurface: Surface? = null

    var listener: StateListener? = null

    override fun onCreate() {
        // The role is read again in each startRecording, so a settings change applies from the
        // next session.
        role = Config.role(this)
        super.onCreate()
        createChannel()
        sliceMaxBytes = Config.optionOf(Config.sliceMb(this)).bytes
        startForegroundCompat(buildNotification("待命"))
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The notification is reposted for the current state, and START_STICKY asks the system to
        // recreate the service if it is killed.
        startForegroundCompat(buildNotification(if (recording) "录制中" else "待命"))
        return START_STICKY
    }

    fun isRecording() = recording

    /**
     * The slice size is shown in whole megabytes by integer division, so 1572864 bytes becomes 1.
     */
    fun state() = RecState(recording, sessionId, court, startedAtMs, segCount, bytes,
        outDir?.absolutePath ?: "", (sliceMaxBytes / 1024 / 1024).toInt(),
        if (recording) match else null, role)

    /**
     * The court goes into the manifest at start, so a change made while recording shows only in
     * state().
     */
    fun setCourt(c: Int?) { court = c }

    /** 本场比赛占位时间。录制中不可变。 */
    fun setMatchStartMs(ms: Long) { if (!recording) matchStartMs = ms }

    /** 录制中不可改；停止后改才生效 */
    fun setMatch(m: Store.MatchCtx?) { if (!recording) match = m }
    fun currentMatch(): Store.MatchCtx? = match
    fun setSliceBytes(bytes: Long) { if (!recording) sliceMaxBytes = bytes }
    fun currentSliceBytes(): Long = sliceMaxBytes
    fun setSliceMs(ms: Long) { if (!recording) sliceMaxMs = ms }
    fun currentSliceMs(): Long = sliceMaxMs
    /**
     * Forwarded to whichever recorder exists, preview or recording; with no recorder the score is
     * dropped.
     */
    fun setScore(d: ScoreBurner.ScoreData) { recorder?.setScore(d) }

    fun startRecording() {
        // Duplicate starts are ignored.
        if (recording) return
        role = Config.role(this)
        sessionId = Store.newSessionId()
        startedAtMs = System.currentTimeMillis()
        segCount = 0; bytes = 0L
        outDir = Store.outDir(this, startedAtMs, match)
        manifest = Store.ensureManifest(
            outDir!!, sessionId, court, startedAtMs,
            Config.VIDEO_WIDTH, Config.VIDEO_HEIGHT, Config.VIDEO_FPS, Config.VIDEO_BITRATE, match,
            matchStartMs, role.name, Config.clockOffsetMs(this)
        )
        if (Config.wantsStandaloneAudio(role)) {   // 独立录一段整场音轨
            // The manifest is captured now, so a late audio callback writes into this session's
            // manifest even after a new session has begun.
            val mf = manifest
            val audio = AudioOnlyRecorder(object : AudioOnlyRecorder.Callback {
                override fun onAudioDone(file: File, startMs: Long, endMs: Long, size: Long) {
                    if (mf != null) Store.appendAudio(mf, file, startMs, endMs, size)
                    Log.i("reclite-svc", "audio done ${file.name} ${size}B")
                }
                override fun onAudioError(e: Exception) {
                    Log.e("reclite-svc", "audio error", e)
                    main.post { listener?.onError("录音失败：${e.message}") }
                }
            })
            audio.start(File(outDir!!, Store.audioName(sessionId, match, startedAtMs)))
            audioRec = audio
        }
        // No camera recorder is created for this role; stopRecording ends the session on the spot
        // when recorder is null.
        if (!Config.wantsVideo(role)) {            // 纯音模式：不录视频，只音轨
            recording = true
            main.post { pushState() }
            refreshNotify()
            return
        }
        runCatching { recorder?.release() }   // 先放掉只做预览的那个，摄像头和预览 Surface 才能给录制用
        recorder = CameraSliceRecorder(object : CameraSliceRecorder.Callback {
            override fun onSlice(file: File, seq: Int, startMs: Long, endMs: Long, size: Long) {
                // Counters are updated on the recorder's callback thread, and the listener is
                // notified afterwards via the main handler.
                segCount++; bytes += size
                Store.appendSegment(manifest ?: return, file, seq, startMs, endMs, size)
                main.post { listener?.onSliceDone(seq, file); pushState() }
                refreshNotify()
            }
            override fun onError(e: Exception) {
                Log.e("reclite-svc", "rec error", e)
                main.post { listener?.onError(e.message ?: "录制错误") }
            }
            override fun onStopped(totalSegs: Int) {
                // 视频收尾后兜底结束音频
                audioRec?.stop(); audioRec = null
                // recording is cleared only here for video sessions, so isRecording stays true
                // until the recorder has finished.
                recording = false
                main.post {
                    listener?.onStopped(totalSegs); pushState()
                    // restartPreview releases the finished recorder and, if a surface is still
                    // attached, builds a new preview one.
                    if (Config.wantsVideo(role)) restartPreview()
                }
                refreshNotify()
            }
        })
        // Set before prepare so that a posted ensurePreviewRecorder does not build a second
        // recorder; the catch block rolls it back.
        recording = true
        try {
            recorder!!.setAudioEnabled(Config.sliceEmbedsAudio(role))
            recorder!!.prepare(this)
            previewSurface?.let { recorder!!.setPreview(it) }
            recorder!!.start(requireNotNull(outDir), sessionId, sliceMaxBytes, match, sliceMaxMs)
            main.post { pushState() }
            refreshNotify()
        } catch (e: Exception) {
            recording = false
            runCatching { audioRec?.stop() }; audioRec = null  // 视频没起来就别留孤儿音频
            main.post {
                listener?.onError("启动失败：${e.message}")
                // The failed recorder is still assigned, and restartPreview releases it before any
                // new preview starts.
                if (Config.wantsVideo(role)) restartPreview()
            }
        }
    }

    fun stopRecording() {
        if (!recording) return
        // Audio is handed off first, so the onStopped callback normally finds audioRec already
        // null.
        stopAudioInBackground()
        val r = recorder
        if (r != null) {
            r.stop()                  // 收尾后经 onStopped 回调
        } else {                      // 纯音录制：视频为空，当场收尾
            recording = false
            main.post {
                listener?.onStopped(0); pushState()
            }
            refreshNotify()
        }
    }

    // ---- 预览 Surface 管理 ----
    fun setPreview(surface: Surface?) {
        // Kept so that recorders created later can attach the same surface.
        previewSurface = surface
        recorder?.setPreview(surface)
        // 录制中预览由现有 recorder 驱动；空闲时才新建
        if (surface != null && !recording && Config.wantsVideo(role))
            // The recorder is built on the main thread after this call returns.
            main.post { ensurePreviewRecorder() }
    }

    private fun ensurePreviewRecorder() {
        // Also stops posted calls that arrive after recording has started or a preview recorder
        // already exists.
        if (recorder != null || recording) return
        val r = CameraSliceRecorder(PreviewCallback())
        recorder = r
        try {
            r.prepare(this)
            previewSurface?.let { r.setPreview(it) }
            r.startPreview()
        } catch (e: Exception) {
            Log.w("reclite-svc", "preview start failed", e)
            // If the preview fails, recorder is left null so a later resumePreview can try again.
            runCatching { r.release() }
            recorder = null
        }
    }

    private fun restartPreview() {
        runCatching { recorder?.release() }
        recorder = null
        // Without a surface, the camera stays released until setPreview supplies one.
        if (previewSurface != null) ensurePreviewRecorder()
    }

    /** 空闲时关预览释放摄像头；录制中无操作（录制继续） */
    fun releasePreviewIdle() {
        // Releasing here would kill the active recording, so idle is required.
        if (recording) return
        runCatching { recorder?.release() }
        recorder = null
    }

    /** 若有 surface 且空闲，恢复预览 */
    fun resumePreview() {
        if (recording || previewSurface == null) return
        main.post { ensurePreviewRecorder() }
    }

    /**
     * Preview-only recorders ignore slices and stop, and only log errors, so they never produce
     * listener events.
     */
    private class PreviewCallback : CameraSliceRecorder.Callback {
        override fun onSlice(file: File, seq: Int, startMs: Long, endMs: Long, size: Long) {}
        override fun onStopped(totalSegs: Int) {}
        override fun onError(e: Exception) { Log.w("reclite-svc", "preview error", e) }
    }

    // ---- 通知 ----
    private fun createChannel() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating the channel again is skipped.
        if (nm.getNotificationChannel(Config.CHANNEL_ID) != null) return
        nm.createNotificationChannel(
            NotificationChannel(Config.CHANNEL_ID, "录制状态", NotificationManager.IMPORTANCE_LOW).apply {
                setSound(null, null); enableVibration(false)
            })
    }

    private fun startForegroundCompat(n: Notification) {
        // From Q onward the foreground type declares both the microphone and the camera.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(Config.NOTIFY_ID, n,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                    or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA)
        } else startForeground(Config.NOTIFY_ID, n)
    }

    private fun buildNotification(title: String): Notification {
        // The size uses integer megabytes, so 5242879 bytes shows as 4MB.
        val text = if (recording) "场次 $sessionId · 已录 ${formatDur(startedAtMs)} · 第 $segCount 片 · ${bytes / 1024 / 1024}MB"
                   else "点开始即录，整场单文件（约 10 分钟）"
        return NotificationCompat.Builder(this, Config.CHANNEL_ID)
            .setContentTitle(title).setContentText(text)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setOngoing(true).setOnlyAlertOnce(true).build()
    }

    private fun refreshNotify() {
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .notify(Config.NOTIFY_ID, buildNotification(if (recording) "录制中" else "已停止"))
    }

    private fun pushState() { listener?.onState(state()) }
    private fun formatDur(startMs: Long): String {
        // Minutes do not wrap at an hour: 3700 seconds formats as "61:40", and 125 seconds as
        // "02:05".
        val s = (System.currentTimeMillis() - startMs) / 1000
        return String.format("%02d:%02d", s / 60, s % 60)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The recorder is released without any onStopped callback, so the listener gets no final
        // stop event.
        runCatching { recorder?.release() }; recorder = null
        // A standalone audio track is finished too, so the microphone is freed and the file closed.
        stopAudioInBackground()
        recording = false
    }

    private fun stopAudioInBackground() {
        // audioRec is cleared before stopping, so a second call finds nothing, and stop errors on
        // the worker thread are swallowed.
        val ar = audioRec; audioRec = null
        // 音频停止放后台线程，防 ANR
        ar?.let { Thread({ runCatching { it.stop() } }, "reclite-audio-stop").start() }
    }
}
