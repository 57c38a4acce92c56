/*
 * Runs the main screen of a recorder whose capture happens in the foreground RecordService, which
 * the activity binds in onStart and releases in onStop. Through stateListener it gets state,
 * finished slices, errors and stops, and it feeds the service a preview surface, slice limits,
 * court and match context, and score overlays. Live mode polls every five seconds for the match on
 * the chosen group and court, reports status, and may ask an on-site host for a record or stop
 * order; onLivePolled turns these into start, stop or switch actions. A game switch stops
 * recording and onStopped restarts it after a short gap. Finished slices upload in order on one
 * background thread, which also groups match slices until sealLiveGame hands a whole game over for
 * merging.
 */
package com.zalsanix.shipinluzhi

import android.Manifest
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.zalsanix.shipinluzhi.databinding.ActivityMainBinding
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.min

// 主界面：当前录制状态 + 直拍组件（按组号自动跟场录制）。
// 录制在前台服务 RecordService 里跑，界面只绑定它。
class MainActivity : AppCompatActivity() {

    companion object {
        private const val LIVE_CAM = 5           // 直拍机编号
        private const val LIVE_INTERVAL_MS = 5_000L  // 每 5 秒上报一次心跳 + 取最新对局
        /**
         * onStopped waits this long after a stop before calling ensureLiveRecording, so the next
         * game does not start in the same instant the previous recording closes.
         */
        private const val LIVE_SWITCH_GAP_MS = 500L  // 换局停录到重开的间隔
        /**
         * The court spinner holds courts 1..20, so spinner position p means court p+1, and a saved
         * court outside this range leaves the spinner on its default entry.
         */
        private const val LIVE_COURT_MAX = 20    // 场地号选项上限
    }

    private lateinit var b: ActivityMainBinding
    /**
     * Null until onServiceConnected and again after onStop or a disconnect, so every service call
     * goes through ?. and does nothing while unbound.
     */
    private var svc: RecordService? = null
    /**
     * Guards unbindService so onStop only unbinds a connection that was actually made.
     */
    private var bound = false
    /** 下载好的新版安装包，等用户在设置里开了"允许安装"再自动调起。 */
    private var pendingApk: File? = null
    /** 预览窗对应的 Surface，缓存着，服务晚连上也能立刻接上。 */
    private var previewSurf: Surface? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * Carries only the one-second timer tick, which onDestroy removes.
     */
    private val timer = Handler(Looper.getMainLooper())
    private var tick: Runnable? = null
    /**
     * Only camera and microphone are checked in the result; on API 33+ notifications are requested
     * too, but refusing them does not stop the service from being started.
     */
    private val permLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { r ->
        if (r[Manifest.permission.CAMERA] == true && r[Manifest.permission.RECORD_AUDIO] == true) {
            startSvc()
        } else toast("需要相机和录音权限才能直播")
    }

    // ---------- 直拍状态 ----------
    // 直拍 UI 状态（录制由服务跑）
    private var liveOn = false                   // 用户点"开始直播"后为 true
    /**
     * Set on the main thread before a poll thread starts and cleared in that thread's finally
     * block, so a slow request makes later ticks skip instead of piling up parallel polls.
     */
    @Volatile private var liveBusy = false       // 一次轮询中的请求（防重入）
    /**
     * Written when onLivePolled stops recording for a match change; onStopped takes it exactly
     * once and restarts with it, using liveNow when it is null.
     */
    private var livePending: LiveApi.Live? = null // 当前局结束、待切下一局
    /**
     * Needed because in free live both liveMuId and the polled id are empty, and without this flag
     * onLivePolled would treat that as "same match" and never start recording.
     */
    private var liveNeedStart = false            // 开播后第一次轮询要开录
    private var liveSuppress = false             // 现场服务器要求停（等它恢复指令再续）
    /**
     * An empty string means free live with no matchup; each poll's matchupId is compared with it
     * to detect a game change.
     */
    private var liveMuId = ""                    // 当前绑定的比赛（切换检测用）
    private var liveTourId = ""                  // 当前绑定的赛事（归档用）
    private var liveMatchNo = 0                  // 当前局号（归档用）
    /**
     * Set by every finished slice and cleared after sealing, so onStopped and ensureLiveRecording
     * only seal a game that produced at least one slice.
     */
    private var liveSawSlice = false             // 本局期间是否至少来过一片（per-game 归档用）
    /**
     * Lets enqueueLiveUpload keep accepting the final slices after stopLive has cleared liveOn;
     * only startLive resets it.
     */
    private var liveTailUpload = false           // 停播后仍上传尾片
    private val liveHandler = Handler(Looper.getMainLooper())
    private var liveTick: Runnable? = null

    // 直拍：上传队列单线程（按序，不抢主线程与拍摄）；换局归档按 matchupId 分组。
    // 上传计数跨线程读写。
    private val liveUpExec: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "live-upload")
    }
    /**
     * Upload sequence for the current live session, starting at 1 and separate from the service's
     * own slice index; it is only incremented on the main thread before the job is queued.
     */
    private var liveSeq = 0
    /**
     * Enqueued is counted on the main thread while ok and fail are counted on the upload thread;
     * setUpState derives pending as enq minus ok minus fail.
     */
    @Volatile private var liveUpEnq = 0
    @Volatile private var liveUpOk = 0
    @Volatile private var liveUpFail = 0
    /**
     * Makes the unknown-group warning appear once per live session; startLive resets it.
     */
    private var liveWarnedNoGroup = false

    /** Service 状态推送：状态、片成、错误、结束 */
    private val stateListener = object : RecordService.StateListener {
        override fun onState(s: RecordService.RecState) = render(s)

        // The service index is shown 1-based here, while the upload uses liveSeq instead of seq.
        override fun onSliceDone(seq: Int, file: File) {
            msg("第 ${seq + 1} 片 ${file.name}（${file.length() / 1024} KB）")
            // 片成立即入直拍上传队列
            enqueueLiveUpload(seq, file)
        }

        override fun onError(m: String) {
            App.logError("ui-error", RuntimeException(m))
            msg("错误：$m"); toast(m)
        }

        // Fires after every stop, whether from stopLive, a host stop order or a game switch; it
        // seals the game that just ended while liveMuId, liveTourId and liveMatchNo still describe
        // it, before any restart replaces them.
        override fun onStopped(totalSegs: Int) {
            msg("录制结束，本场共 $totalSegs 片")
            // 清掉 Service 侧的比赛绑定，停了不残留旧 matchupId
            svc?.setMatch(null)
            // 直拍：这一局真停了 → per-game 归档一次
            if (liveSawSlice) {
                sealLiveGame(liveMuId, liveTourId, liveMatchNo)
                liveSawSlice = false
            }
            if (liveOn) {                          // 直拍开播态：接着续录下一局
                // The pending match is taken and cleared here so a later stop cannot reuse the
                // same switch target.
                val nx = livePending; livePending = null
                if (liveSuppress) {
                    // 现场服务器要求停 → 保持静默，不录；它恢复指令时再续
                    App.logDiag("LIVE 现场服务器要求停录，等它恢复指令再续")
                } else {
                    // Only the last seven characters of the matchup id go into the log; no pending
                    // match is logged as free live.
                    val tag = nx?.matchupId?.takeLast(7) ?: "自由直播"
                    App.logDiag("LIVE 续录（换到 $tag）")
                    // The delayed restart checks liveOn and liveSuppress again, because stopLive
                    // or a host stop order can land during the 500 ms gap; without a pending match
                    // it uses the latest poll and does nothing if there has been none.
                    main.postDelayed({
                        val target = nx ?: liveNow
                        if (liveOn && !liveSuppress && target != null) ensureLiveRecording(target)
                    }, LIVE_SWITCH_GAP_MS)
                }
            }
        }
    }

    private fun neededPerms(): Array<String> {
        val l = mutableListOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices are not
        // asked for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) l.add(Manifest.permission.POST_NOTIFICATIONS)
        return l.toTypedArray()
    }

    /**
     * True only when every permission in perms is granted; by default neededPerms, which on API
     * 33+ includes notifications.
     */
    private fun hasPerms(perms: Array<String> = neededPerms()) = perms.all {
        ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)
        // Keeps the screen on for the whole time the activity is shown.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) // 常亮，不灭屏

        b.btnLog.setOnClickListener { onUploadLogClick() }
        b.btnUpdate.setOnClickListener { checkUpdate(manual = true) }
        b.btnVideos.setOnClickListener { startActivity(Intent(this, VideoListActivity::class.java)) }

        syncClock()   // 后台校准后端时钟偏差

        // 预览：SurfaceTexture 就绪后把 Surface 交给服务；画面用矩阵旋转缩放。
        b.preview.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            // The buffer is fixed at 1280x720 whatever the view size, and applyPreviewTransform
            // fits that frame into the view; the Surface is cached so onServiceConnected can
            // attach it if the service binds after the texture is ready.
            override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
                st.setDefaultBufferSize(Config.VIDEO_WIDTH, Config.VIDEO_HEIGHT)
                previewSurf = Surface(st)
                // 只有开启了画面的机器才接预览
                if (Config.wantsVideo(Config.role(this@MainActivity)))
                    svc?.setPreview(previewSurf)
                applyPreviewTransform()
                App.logDiag("preview SurfaceTexture available ${w}x$h -> Surface")
            }
            override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {
                // The buffer size and the same cached Surface are set again after a resize so the
                // service keeps drawing 1280x720 frames.
                st.setDefaultBufferSize(Config.VIDEO_WIDTH, Config.VIDEO_HEIGHT)
                if (Config.wantsVideo(Config.role(this@MainActivity)))
                    svc?.setPreview(previewSurf)
                applyPreviewTransform()
                App.logDiag("preview SurfaceTexture size changed ${w}x$h")
            }
            override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
                // The service is told to drop the preview before returning true, which lets
                // TextureView release the SurfaceTexture.
                previewSurf = null; svc?.setPreview(null); return true
            }
            override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
        }
        // 尺寸变了再映射一次，保证预览铺满
        b.preview.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> applyPreviewTransform() }

        // Without the permissions the launcher callback starts the service once camera and
        // microphone are granted; binding itself happens separately in onStart.
        if (hasPerms()) startSvc() else permLauncher.launch(neededPerms())
        initLiveBlock()
        startTick()   // UI：拍摄计时每秒刷一次
        checkLastCrash()
        // 进来自动悄悄查一次更新：有新版就弹，没新版/出错静默不打扰。
        checkUpdate(manual = false)
    }

    override fun onStart() {
        super.onStart()
        // Binding follows the activity's visibility and is undone in onStop, while recording keeps
        // running in the started foreground service; BIND_AUTO_CREATE creates the service if
        // needed.
        bindService(Intent(this, RecordService::class.java), conn, BIND_AUTO_CREATE)
    }

    override fun onStop() {
        super.onStop()
        if (bound) {
            // The listener is cleared before unbinding so service callbacks stop reaching this
            // activity while it is hidden.
            svc?.listener = null; unbindService(conn); bound = false
        }
        svc = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // The live poll and the upload thread belong to this instance: the poll stops (a poll in
        // flight is dropped as liveOn is false) and the upload thread ends once its queue is done.
        liveOn = false; stopLivePoll(); liveUpExec.shutdown()
        // The one-second UI tick is removed; the elvis return skips this when no tick was created.
        timer.removeCallbacks(tick ?: return)
        // 注意：不停录制——Activity 销毁了前台服务照跑
    }

    /** 确保前台服务在跑。 */
    private fun startSvc() {
        ContextCompat.startForegroundService(this, Intent(this, RecordService::class.java))
    }

    /** 预览帧 1280x720 旋转 270 度，等比缩放放进预览窗。 */
    private fun applyPreviewTransform() {
        val tv = b.preview
        val vw = tv.width.toFloat(); val vh = tv.height.toFloat()
        // Before layout the view reports 0x0, so the mapping is left to the layout-change
        // listener.
        if (vw <= 0f || vh <= 0f) return
        val bw = Config.VIDEO_WIDTH.toFloat(); val bh = Config.VIDEO_HEIGHT.toFloat()
        // Example: a 1080x1920 view gives scale = min(1080/1280, 1920/720) = 0.84375, so the frame
        // ends up about 1080x608, centred with bands above and below.
        val scale = min(vw / bw, vh / bh)
        val m = Matrix()
        m.setTranslate(vw / 2f, vh / 2f)
        m.preRotate(Config.PREVIEW_ROTATION.toFloat())
        // TextureView first stretches the buffer to the whole view; these factors undo that
        // stretch around the centre so that after the 270-degree turn the picture is scale*1280
        // wide and scale*720 tall.
        m.preScale(scale * bh / vw, scale * bw / vh)
        m.preTranslate(-vw / 2f, -vh / 2f)
        tv.setTransform(m)
        App.logDiag("preview transform rot=270 k=$scale view=${vw.toInt()}x${vh.toInt()}")
    }

    /** 后台校准本机相对后端的时钟偏差。 */
    private fun syncClock() {
        // The clock request runs on a plain thread; the offset is stored only when a value comes
        // back, and a null result only logs and leaves the stored offset as it was.
        Thread {
            val offset = MatchApi.syncClockMs()
            if (offset == null) {
                App.logDiag("CLOCK sync failed")
            } else {
                Config.setClockOffsetMs(this@MainActivity, offset)
                App.logDiag("CLOCK offset=${offset}ms")
            }
        }.start()
    }

    override fun onResume() {
        super.onResume()
        // 从"允许安装"设置页回来：之前下的新版，如果权限到手了就接着装
        val apk = pendingApk
        // The install is retried only when a downloaded package is waiting and install permission
        // is now granted; pendingApk is cleared first so a failed attempt is not repeated on every
        // resume.
        if (apk != null && UpdateChecker.canInstall(this)) {
            pendingApk = null
            runCatching { UpdateChecker.install(this, apk) }
                .onFailure { toast("无法调起安装器：${it.message}") }
        }
    }

    /** manual=true：按钮触发，等结果、明确提示；false：启动静默查，有新版才弹。 */
    private fun checkUpdate(manual: Boolean) {
        if (!manual) {
            // The silent check ignores errors and shows something only when an update exists.
            UpdateChecker.check(this) { info, _ ->
                if (info != null) showUpdateDialog(info)
            }
            return
        }
        // The button is disabled while checking and re-enabled in the callback, which keeps
        // repeated taps from starting parallel checks.
        b.btnUpdate.isEnabled = false
        b.btnUpdate.text = "检查中…"
        UpdateChecker.check(this) { info, err ->
            b.btnUpdate.isEnabled = true
            b.btnUpdate.text = "检查升级"
            when {
                info != null -> showUpdateDialog(info)
                err != null -> toast("检查失败：$err")
                else -> toast("已是最新版 ${UpdateChecker.currentName(this)}")
            }
        }
    }

    private fun showUpdateDialog(info: UpdateChecker.UpdateInfo) {
        val sb = StringBuilder()
        sb.append("当前版本：${UpdateChecker.currentName(this)}\n")
        sb.append("新版本：${info.versionName}\n")
        // Size is in bytes; for example 15728640 bytes prints as 15.0 MB, and a size of zero or
        // less omits the line.
        if (info.size > 0) sb.append("安装包：${"%.1f".format(info.size / 1024f / 1024f)} MB\n")
        if (info.note.isNotBlank()) sb.append("\n${info.note}")
        // "Later" stores this versionCode through markSkip; a forced update only turns off
        // cancelling by back press or an outside tap.
        AlertDialog.Builder(this)
            .setTitle("发现新版本")
            .setMessage(sb.toString().trimEnd())
            .setPositiveButton("下载安装") { _, _ -> doDownload(info) }
            .setNegativeButton("以后再说") { _, _ ->
                UpdateChecker.markSkip(this, info.versionCode)
            }
            .setCancelable(!info.force)
            .show()
    }

    private fun doDownload(info: UpdateChecker.UpdateInfo) {
        val tip = TextView(this).apply {
            text = "准备下载…"; setTextColor(0xFFDDDDDD.toInt()); textSize = 14f
            setPadding(40, 32, 40, 16)
        }
        val dlg = AlertDialog.Builder(this)
            .setTitle("下载新版本").setView(tip).setCancelable(false).show()
        // Both callbacks are wrapped in runOnUiThread so they can come from any thread; the
        // non-cancelable dialog stays until the final callback dismisses it.
        UpdateChecker.download(this, info,
            { pct ->
                runOnUiThread { tip.text = "下载中 $pct%" }
            },
            { apk, err ->
                runOnUiThread {
                    dlg.dismiss()
                    when {
                        apk != null -> doInstall(apk)
                        else -> toast("下载失败：$err")
                    }
                }
            })
    }

    /** 调起系统安装器；没"未知来源"权限就先引导开开关，回来 onResume 再装。 */
    internal fun doInstall(apk: File) {
        // Without install permission the package is kept in pendingApk and the user is sent to
        // settings; onResume resumes the install when they return.
        if (!UpdateChecker.canInstall(this)) {
            pendingApk = apk
            AlertDialog.Builder(this)
                .setTitle("需要授权")
                .setMessage("安卓要求先允许「来自此来源的应用」才能安装。\n"
                    + "点「去设置」打开开关，返回本页会自动继续安装。")
                .setPositiveButton("去设置") { _, _ -> UpdateChecker.openInstallSetting(this) }
                .setNegativeButton("取消", null)
                .show()
            return
        }
        // Clearing here stops onResume from installing the same package a second time.
        pendingApk = null
        runCatching { UpdateChecker.install(this, apk) }
            .onFailure { toast("无法调起安装器：${it.message}") }
    }

    // ---------- 直拍组件（按组号自动录制） ----------

    private fun initLiveBlock() {
        b.etGroup.setText(Config.groupNo(this))
        b.etHost.setText(Config.liveHost(this))

        initCourtSpinner()
        initSliceSpinner()

        b.btnQueryGroup.setOnClickListener { doQueryGroup() }
        b.btnLiveStart.setOnClickListener { startLive() }
        b.btnLiveStop.setOnClickListener { stopLive() }
        b.btnLiveStop.isEnabled = false
        // 失焦即存
        b.etGroup.setOnFocusChangeListener { _, f -> if (!f) Config.setGroupNo(this, b.etGroup.text.toString().trim()) }
        b.etHost.setOnFocusChangeListener { _, f -> if (!f) Config.setLiveHost(this, b.etHost.text.toString().trim()) }

        setLiveState("填组号、选场地，点「开始直播」", R.color.hint)
        setUpState()
    }

    private var liveCourtList: List<Int> = emptyList()

    private fun initCourtSpinner() {
        liveCourtList = (1..LIVE_COURT_MAX).toList()
        b.spLiveCourt.adapter = ArrayAdapter(
            this, R.layout.spinner_item, liveCourtList.map { "第 $it 号场" })
        val saved = Config.court(this)
        // Example: a saved court 3 selects position 2; 0 or 21 keeps the first entry.
        if (saved in 1..LIVE_COURT_MAX) b.spLiveCourt.setSelection(saved - 1)
    }

    private fun initSliceSpinner() {
        b.spLiveSlice.adapter = ArrayAdapter(
            this, R.layout.spinner_item, Config.LIVE_SLICE_SECS.map { "$it 秒" })
        // indexOf returns -1 for a saved length not in the list, which leaves the first option
        // selected.
        val idx = Config.LIVE_SLICE_SECS.indexOf(Config.liveSliceSec(this))
        if (idx >= 0) b.spLiveSlice.setSelection(idx)
        // Choosing an entry stores the seconds and sends milliseconds to a running service at
        // once; for example an entry of 30 becomes 30000.
        b.spLiveSlice.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                val sec = Config.LIVE_SLICE_SECS.getOrNull(pos) ?: return
                Config.setLiveSliceSec(this@MainActivity, sec)
                // 录制中改片长也立即生效
                svc?.setSliceMs(sec * 1000L)
            }
            override fun onNothingSelected(p: AdapterView<*>) {}
        }
    }

    /** 当前直拍选的场地号（取不到给 1）。 */
    private fun liveCourtSel(): Int = liveCourtList.getOrNull(b.spLiveCourt.selectedItemPosition) ?: 1

    /**
     * Result of the last successful group query; polling and uploads use it to fill in group name
     * and venue that a poll leaves empty.
     */
    private var liveGroup: LiveApi.GroupInfo? = null
    private var liveRooms: List<LiveApi.Room> = emptyList()

    private fun setLiveState(text: String, colorRes: Int) {
        b.tvLiveState.text = text
        b.tvLiveState.setTextColor(ContextCompat.getColor(this, colorRes))
    }

    /** 片上传进度行：已传/待传/失败。 */
    private fun setUpState() {
        // Example: 10 enqueued, 7 ok and 1 failed shows 2 pending; the line turns amber once any
        // upload has failed.
        val pending = (liveUpEnq - liveUpOk - liveUpFail).coerceAtLeast(0)
        b.tvUpState.text = "片上传：已传 $liveUpOk · 待传 $pending · 失败 $liveUpFail"
        b.tvUpState.setTextColor(ContextCompat.getColor(this,
            if (liveUpFail > 0) R.color.amber else R.color.hint))
    }

    /** 查组：这组有哪几个直播间、哪些在打、哪些在直播。 */
    private fun doQueryGroup() {
        val g = b.etGroup.text.toString().trim()
        // Any trimmed text of at least six characters is sent to the query.
        if (g.length < 6) { toast("组号是 6 位数字"); return }
        b.btnQueryGroup.isEnabled = false
        b.btnQueryGroup.text = "查询中…"
        // The request runs off the main thread, and both the success and failure paths post back
        // to restore the button.
        Thread {
            try {
                val (gi, rooms) = LiveApi.loadRooms(g)
                main.post {
                    b.btnQueryGroup.isEnabled = true
                    b.btnQueryGroup.text = "查直播"
                    liveGroup = gi; liveRooms = rooms
                    // The group number is saved only after the query returns.
                    Config.setGroupNo(this, g)
                    val head = buildString {
                        if (gi != null) {
                            append("组 ${gi.no}")
                            if (gi.name.isNotBlank()) append("（${gi.name}）")
                            if (gi.venueName.isNotBlank()) append(" · ${gi.venueName}")
                        } else append("组 $g")
                    }
                    if (rooms.isEmpty()) {
                        // 组查到了，只是没在打的比赛：可以自由直播
                        setLiveState("$head\n这个组现在没有在打的比赛 · 可以选个场地自由直播", R.color.amber)
                    } else {
                        val playing = rooms.count { it.state == "playing" }
                        val online = rooms.count { it.online }
                        // "Live" takes priority over the room state, and unknown states are shown
                        // as the server sent them.
                        val summary = rooms.joinToString("；") { rm ->
                            val live = if (rm.online) "在直播" else when (rm.state) {
                                "playing" -> "正在打"
                                "waiting" -> "等开考"
                                "closed"  -> "打完了"
                                else       -> rm.state
                            }
                            val teams = if (rm.teamA.isNotBlank() || rm.teamB.isNotBlank())
                                " ${rm.teamA} vs ${rm.teamB}" else ""
                            "第${rm.court}号场 · $live$teams"
                        }
                        // Text turns green when at least one room is broadcasting, otherwise uses
                        // the secondary text colour.
                        setLiveState("$head\n${rooms.size} 个直播间 · $playing 个正在打 · $online 个在直播\n$summary",
                            if (online > 0) R.color.green else R.color.text2)
                    }
                }
            } catch (e: Exception) {
                App.logError("live-query", e)
                main.post {
                    b.btnQueryGroup.isEnabled = true; b.btnQueryGroup.text = "查直播"
                    // After a failed query the cached group is cleared, so polls no longer borrow
                    // its name or venue.
                    liveRooms = emptyList(); liveGroup = null
                    setLiveState("查不到这个组：${e.message}\n（可以先选场地自由直播）", R.color.red)
                }
            }
        }.start()
    }

    /** 开始直拍：开轮询定时器（按组找当前在打的局，自动录/自动切局）。 */
    private fun startLive() {
        // Checks run in order: group length, service bound, then camera and microphone (refused
        // notifications don't stop live); a permission request ends here, and the user has to
        // press start again.
        val g = b.etGroup.text.toString().trim()
        if (g.length < 6) { toast("组号是 6 位数字"); return }
        if (svc == null) { toast("服务未就绪，稍等一下"); return }
        if (!hasPerms(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO))) { permLauncher.launch(neededPerms()); return }
        val court = liveCourtSel()
        // 先存配置（换局/重连后还用得上）
        Config.setGroupNo(this, g); Config.setCourt(this, court)
        Config.setLiveHost(this, b.etHost.text.toString().trim())
        // Every per-session field is reset so nothing from a previous broadcast leaks into
        // matching, sealing or upload counts.
        liveOn = true; liveSuppress = false; liveNeedStart = true
        liveReported = false; liveWarnedNoGroup = false
        liveMuId = ""; liveTourId = ""; liveMatchNo = 0; livePending = null
        liveScoreId = ""
        liveSawSlice = false; liveTailUpload = false
        liveSeq = 0; liveUpEnq = 0; liveUpOk = 0; liveUpFail = 0
        liveSession = Store.newSessionId()
        // The list is cleared on the upload thread because only that thread touches it; the clear
        // runs after any uploads still queued from before.
        liveUpExec.execute { liveGameSegs.clear() }
        b.btnLiveStart.isEnabled = false; b.btnLiveStop.isEnabled = true
        setLiveState("开播中 · 正在匹配比赛…", R.color.amber)
        setUpState()
        msg("直播开始 · 组 $g · 场地 $court · 片长 ${Config.liveSliceSec(this)} 秒")
        startLivePoll()
    }

    /** 停直拍：撤轮询、恢复按钮、上报关播，停录后把最后一局传完。 */
    private fun stopLive() {
        // liveOn is cleared first so a poll already in flight is dropped by onLivePolled and the
        // delayed restart in onStopped does not fire.
        if (!liveOn) return
        liveOn = false
        stopLivePoll()
        livePending = null
        liveSuppress = false; liveNeedStart = false
        b.btnLiveStart.isEnabled = true; b.btnLiveStop.isEnabled = false
        setLiveState("已停止直播 · 正在把最后一局传完", R.color.hint)
        msg("直播已停止")
        // 停播上报
        val did = deviceId()
        // The stop report is sent only when a device id is available and runs in the background
        // without touching the UI.
        if (did.isNotBlank()) Thread {
            val r = LiveApi.report(
                "stop", did, ""); App.logDiag("LIVE 关播上报 ok=${r.ok} ${r.error}")
        }.start()
        // 停录后尾片照常上传，onStopped 里封口这一局。
        liveTailUpload = true
        svc?.stopRecording()
    }

    // ---------- 轮询：按组取当前对局 → 自动跟场录制 ----------
    // 最近一次轮询到的对局。
    private var liveNow: LiveApi.Live? = null

    // 是否已有一次上报成功：成功前用 start，之后用 ping。
    @Volatile private var liveReported = false

    private fun startLivePoll() {
        // Cancelling first prevents two tick chains from polling at the same time.
        stopLivePoll()
        val tick = object : Runnable {
            override fun run() {
                // The tick stops rescheduling itself once liveOn is false.
                if (!liveOn) return
                // pollLive returns at once because its work runs on its own thread, so ticks fall
                // about five seconds apart however long a request takes.
                pollLive()
                liveHandler.postDelayed(this, LIVE_INTERVAL_MS)
            }
        }
        liveTick = tick
        liveHandler.post(tick)
    }

    private fun stopLivePoll() {
        liveTick?.let { liveHandler.removeCallbacks(it) }
        liveTick = null
    }

    /** 本机标识（安卓 ID）给上报用；拿不到给空串。 */
    private fun deviceId(): String =
        runCatching {
            Settings.Secure.getString(contentResolver,
                Settings.Secure.ANDROID_ID) ?: ""
        }.getOrNull().orEmpty()

    /** 后台拉一次"这组、选定场地在打哪局"，上报状态、问现场服务器指令，回主线程据此决策。 */
    private fun pollLive() {
        val g = b.etGroup.text.toString().trim()
        if (g.isBlank() || liveBusy) return
        liveBusy = true
        val court = liveCourtSel()
        val hostTmp = b.etHost.text.toString().trim()
        val did = deviceId()
        // Reports say "start" until one succeeds and "ping" afterwards, so a failed first report
        // is sent again as "start".
        val firstReport = !liveReported
        Thread {
            try {
                val lv = LiveApi.poll(g, court)
                // ① 上报本机直播状态；对局里缺的组名/场馆用查组结果补
                val groupName = lv.groupName.ifBlank { liveGroup?.name ?: "" }
                // A venue id of 0 or less from the poll is replaced by the queried group's venue,
                // or 0 if there is none.
                val venueId = if (lv.venueId > 0) lv.venueId else liveGroup?.venueId ?: 0
                val venueName = lv.venueName.ifBlank { liveGroup?.venueName ?: "" }
                // With no valid match the report carries an empty matchup and the state "free"; a
                // blank match state is sent as "waiting".
                val rep = LiveApi.report(
                    if (firstReport) "start" else "ping",
                    did, g, court, LIVE_CAM, groupName, venueId, venueName,
                    lv.tournamentId, lv.tournamentName, lv.accessCode,
                    if (lv.ok) lv.matchupId else "",
                    if (lv.ok) lv.state.ifBlank { "waiting" } else "free",
                    lv.gstate, lv.scoreLeft, lv.scoreRight, lv.teamA, lv.teamB)
                if (rep.ok) liveReported = true

                // ② 填了现场服务器地址才问它要录/停指令
                val dec: HostReporter.Decision? = if (hostTmp.isNotBlank()) {
                    HostReporter.command(
                        hostTmp, LIVE_CAM, court, did,
                        lv.accessCode,
                        if (lv.ok) lv.state.ifBlank { "waiting" } else "free",
                        if (liveOn) 1 else 0,
                        lv.game,
                        g,
                        liveGroup?.venueName ?: lv.venueName,
                        lv.gstate,
                        if (lv.ok) lv.matchupId else "",
                    )
                } else null

                // An exception posts nothing, so that tick is only logged and skipped.
                main.post { onLivePolled(lv, dec, rep) }
            } catch (e: Exception) {
                App.logDiag("LIVE 轮询异常：${e.message}")
            } finally { liveBusy = false }
        }.start()
    }

    /** 主线程：按轮询结果、上报回执和现场服务器指令决定开录/停录/换局。 */
    private fun onLivePolled(lv: LiveApi.Live, dec: HostReporter.Decision?, rep: LiveApi.Report) {
        if (!liveOn) return   // 轮询飞行中用户点了停
        liveNow = lv
        updateLiveWatermark(lv)
        // 组号不存在只提示一次
        if (!rep.groupKnown && !liveWarnedNoGroup) {
            liveWarnedNoGroup = true
            val badGroup = b.etGroup.text.toString().trim()
            toast("组号 $badGroup 不存在，组内不会出现这个直播，请核对")
            msg("⚠ 组号 $badGroup 在系统里不存在 —— 视频照录，但组内看不到这个直播间")
            App.logDiag("LIVE 组号不存在 group=$badGroup（上报已受理但 group_known=false）")
        }
        if (rep.ok && !rep.groupKnown) {
            setLiveState("⚠ 组号 ${b.etGroup.text.toString().trim()} 不存在 · 视频照录但组内看不到", R.color.red)
        }

        if (dec != null && dec.ok) {
            // With nothing recording, a stop order returns without setting liveSuppress, so the
            // next poll is judged again from scratch.
            if (dec.shouldStop) {
                // 服务器要求停：压住续录，停掉正在录的；等它说恢复。
                if (svc?.isRecording() == true) {
                    liveSuppress = true; livePending = null
                    setLiveState("现场服务器要求停录：${dec.reason}\n（等它说恢复再自动续上）", R.color.amber)
                    App.logDiag("LIVE 服务器停录 reason=${dec.reason}")
                    svc?.stopRecording()
                }
                return
            }
            // A record order lifts suppression; if already recording it falls through to the
            // match-change check below.
            if (dec.shouldRecord) {
                liveSuppress = false
                if (svc?.isRecording() != true) { ensureLiveRecording(lv); return }
            }
        }
        if (liveSuppress) return   // 服务器压住中：不动、不算换局

        if (liveNeedStart) { liveNeedStart = false; ensureLiveRecording(lv); return }

        // An invalid poll counts as free live; example: two free-live polls in a row give "" == ""
        // and only refresh the text.
        val wantId = if (lv.ok) lv.matchupId else ""
        val s = svc
        if (wantId == liveMuId) {
            setLiveState(liveStateText(lv), if (lv.ok) R.color.green else R.color.amber); return
        }
        // While recording, a change is done by stopping; onStopped then seals the old game and
        // restarts with livePending.
        if (s != null && s.isRecording()) {
            livePending = lv   // 停录 → onStopped 续下一段
            val tag = when {
                wantId.isBlank() -> "比赛已结束"
                liveMuId.isBlank() -> "比赛开始（第 ${lv.matchNo} 局）"
                else -> "换局 → 第 ${lv.matchNo} 局"
            }
            setLiveState("$tag · 切换归档中…", R.color.amber)
            App.logDiag("LIVE 换局 ${liveMuId.takeLast(7)} -> ${wantId.takeLast(7)}（$tag）")
            s.stopRecording()
        } else ensureLiveRecording(lv)
    }

    private fun liveStateText(lv: LiveApi.Live): String = buildString {
        if (lv.ok && lv.matchupId.isNotBlank()) {
            append("直播中 · 组 ${lv.groupNo} · 场地 ${lv.court}\n")
            append("第 ${lv.matchNo} 局 · ${lv.statusText()} · ${lv.scoreText()}")
        } else {
            // 自由直播：没在打的比赛也照常录制
            append("自由直播 · 组 ${b.etGroup.text.toString().trim()} · 场地 ${liveCourtSel()}\n")
            // Falls back from the server's reason to its error, then to a fixed hint.
            append(lv.reason.ifBlank { lv.error.ifBlank { "这片场地暂时没比赛" } })
        }
    }

    /** 该录：换了比赛先封口旧局，设场地/比赛上下文并开录。空 matchup → 自由直播。 */
    private fun ensureLiveRecording(lv: LiveApi.Live) {
        // Returns without doing anything if recording is already on, so callers can call it on
        // every decision.
        val s = svc ?: run { toast("服务未就绪"); return }
        if (s.isRecording()) return
        val newMuId = if (lv.ok) lv.matchupId else ""
        // 比赛切换 → 收口旧局（一局一包不串局）
        if (liveSawSlice && newMuId != liveMuId) {
            sealLiveGame(liveMuId, liveTourId, liveMatchNo)
            liveSawSlice = false
        }
        liveMuId = newMuId
        bindLiveCtx(lv)                          // 装比赛/场地上下文
        s.setSliceMs(Config.liveSliceSec(this) * 1000L)
        // Besides the time limit, each slice gets a byte limit taken from the configured size
        // option.
        s.setSliceBytes(Config.optionOf(Config.sliceMb(this)).bytes)   // 片大小上限
        s.startRecording()
        setLiveState(liveStateText(lv), if (lv.ok) R.color.green else R.color.amber)
        App.logDiag("LIVE 开录 matchup=${liveMuId.takeLast(7)} court=${liveCourtSel()} 片长=${Config.liveSliceSec(this)}s")
    }

    /** 把直拍上下文挂到 Service。空 matchup → 自由直播（不挂比赛）。 */
    private fun bindLiveCtx(lv: LiveApi.Live) {
        // With a valid match the service gets full match context and a start time; otherwise
        // match, tour and start time are cleared so the free recording carries no old match.
        val s = svc ?: return
        val court = liveCourtSel()
        if (lv.ok && lv.matchupId.isNotBlank()) {
            val venue = when {
                // A venue id of 0 or less from the poll falls back to the queried group's venue,
                // then to 0.
                lv.venueId > 0 -> lv.venueId
                else -> liveGroup?.venueId ?: 0
            }
            liveTourId = lv.tournamentId
            liveMatchNo = lv.matchNo
            s.setCourt(court)
            s.setMatch(Store.MatchCtx(lv.matchupId, lv.matchNo, court,
                Store.dateFolder(), venue, lv.tournamentId,
                if (lv.game > 0) lv.game else 1, lv.matchNo))   // server 没给 game → 第 1 场
            s.setMatchStartMs(System.currentTimeMillis())
            App.logDiag("LIVE ctx matchup=${lv.mid7} court=$court game=${lv.game} tid=${lv.tournamentId.takeLast(7)} venue=$venue 队=${lv.teamA}/${lv.teamB}")
        } else {
            // 自由直播：不挂 matchup，视频照录。
            liveTourId = ""; liveMatchNo = 0
            s.setCourt(court)
            s.setMatch(null)            // 清掉上次比赛标记
            s.setMatchStartMs(0L)
            App.logDiag("LIVE ctx 自由直播 court=$court（没比赛，不挂 matchup）")
        }
    }

    // ---------- 比分水印 ----------

    private var livePrevA = -1
    private var livePrevB = -1
    private var liveServeSide = "A"
    private var liveScoreId = ""

    /** 有比赛：显示比分/队名，按比分变化推算发球方，把比分交给服务压进画面；没比赛：清掉比分。 */
    private fun updateLiveWatermark(lv: LiveApi.Live) {
        if (lv.ok && lv.matchupId.isNotBlank()) {
            b.llScore.visibility = View.VISIBLE
            b.tvScore.text = lv.scoreText()
            // Team names are separated by full-width spaces.
            b.tvTeams.text = "${lv.sideA()}\u3000vs\u3000${lv.sideB()}"
            // A new matchup resets tracking so the score of the previous match is not read as a
            // point won.
            if (lv.matchupId != liveScoreId) {
                livePrevA = -1; livePrevB = -1; liveServeSide = "A"
                liveScoreId = lv.matchupId
            }
            // 哪边刚得一分，就由哪边发球
            if (livePrevA >= 0 && livePrevB >= 0) {
                if (lv.scoreLeft == livePrevA + 1 && lv.scoreRight == livePrevB) liveServeSide = "A"
                else if (lv.scoreRight == livePrevB + 1 && lv.scoreLeft == livePrevA) liveServeSide = "B"
            }
            livePrevA = lv.scoreLeft; livePrevB = lv.scoreRight
            svc?.setScore(ScoreBurner.ScoreData(lv.teamA, lv.playersA.joinToString("/"), lv.scoreLeft,
                lv.teamB, lv.playersB.joinToString("/"), lv.scoreRight, liveServeSide))
            b.tvLiveRoom.text = buildString {
                append("直播间：组 ${lv.groupNo} · 场地 ${lv.court}\n")
                append("第 ${lv.matchNo} 局 · ${lv.statusText()}")
                if (lv.teamA.isNotBlank() || lv.teamB.isNotBlank()) append("\n${lv.teamA} vs ${lv.teamB}")
                if (lv.mid7.isNotBlank()) append(" · ${lv.mid7}")
            }
            return
        }
        b.llScore.visibility = View.GONE
        // An empty ScoreData clears the overlay the service draws.
        svc?.setScore(ScoreBurner.ScoreData())
        b.tvLiveRoom.text = "直播间：组 ${b.etGroup.text.toString().trim()} · 场地 ${liveCourtSel()}" +
            "\n自由直播（不关联个人）"
    }

    // ---------- 直拍上传 + 按局归档 ----------

    @Volatile private var liveSession = ""            // 用户按"开始直播"生成的会话号
    /**
     * Since only the single upload thread reads and writes this list, it has no lock.
     */
    private val liveGameSegs = ArrayList<LiveSeg>()   // 已上传、待封口的片（按 matchupId 分组，只在上传线程里动）

    /** 一片刚录完 → 入上传队列；上传成功后登记直播，比赛片留着等这局封口。 */
    private fun enqueueLiveUpload(localSeq: Int, file: File) {
        // Set even when the slice is skipped below, so onStopped still seals the game.
        liveSawSlice = true
        if (!liveOn && !liveTailUpload) return   // 停播后只传尾片
        val gsvc = svc ?: return
        val g = b.etGroup.text.toString().trim()
        val court = liveCourtSel()
        // With a group shorter than six characters the slice is not uploaded and is not counted.
        if (g.length < 6) return
        // Match id, tour, number and venue are captured now on the main thread, so a switch while
        // the job waits in the queue cannot relabel this slice.
        val muId = liveMuId
        val isMatch = muId.isNotBlank()
        val tourId = if (isMatch) liveTourId else ""
        val matchNo = if (isMatch) liveMatchNo else 0
        val venueId = if (!isMatch) 0 else {
            val v = liveNow?.venueId ?: 0
            if (v > 0) v else liveGroup?.venueId ?: 0
        }
        // 会话号：优先服务自己的；拿不到用开播时生成的
        val session = gsvc.state().sessionId.ifBlank { liveSession.ifBlank { Store.newSessionId() } }
        val date = Store.dateFolder()
        // Pre-increment makes the first slice of a session number 1.
        val seq = ++liveSeq
        liveUpEnq++
        setUpState()
        liveUpExec.execute {
            // A free slice carries the group number parsed as an integer, for example "123456"
            // becomes 123456; text that does not parse gives 0.
            val gameNo = if (!isMatch) (g.toIntOrNull() ?: 0) else 0
            val kind = if (isMatch) "match" else "free"
            val up = Uploader.uploadSlice(Uploader.UpContext(
                tourId, venueId, date, muId, matchNo, court,
                session, gameNo, kind), file, seq)
            // A failed slice is counted and is not added to the game list, so that game is merged
            // without it.
            if (!up.ok) {
                liveUpFail++
                main.post { setUpState(); msg("第 $seq 片上传失败：${up.err}（直播继续，缺片只影响那几秒）") }
                App.logDiag("LIVE 片上传失败 seq=$seq ${file.name} ${up.err}")
                return@execute
            }
            // 登记直播片
            val (rk, re) = Uploader.registerLiveSeg(deviceId(), g, court, LIVE_CAM, seq, up.path, muId, matchNo)
            // A slice counts as uploaded even when registering it fails; only match slices are
            // kept for sealing.
            liveUpOk++
            if (muId.isNotBlank()) liveGameSegs.add(LiveSeg(muId, seq, Uploader.Uploaded(file, seq, up.path)))
            main.post {
                setUpState()
                if (!rk) msg("第 $seq 片登记失败：$re（观众侧可能缺这几秒）")
            }
            App.logDiag("LIVE 片 seq=$seq ok=${up.ok} reg=$rk ${file.length() / 1024}KB " + (if (isMatch) "比赛局" else "自由"))
        }
    }

    /** 一局收尾：把这局已上传的片按序交给后台合成。 */
    private fun sealLiveGame(muId: String, tourId: String, matchNo: Int) {
        // Nothing is sealed without both a matchup and a tournament id.
        if (muId.isBlank() || tourId.isBlank()) return
        // Sealing is queued behind every upload already waiting, so all slices of this game have
        // finished before the list is read.
        liveUpExec.execute {
            val mine = liveGameSegs.filter { it.muId == muId }
            if (mine.isEmpty()) return@execute
            liveGameSegs.removeAll { it.muId == muId }
            // Slices are sorted by seq before merging, so the order they were registered in does
            // not matter.
            val uploaded = mine.sortedBy { it.seq }.map { it.uploaded }
            val (ok, note) = Uploader.notifySegments(tourId, muId, matchNo, LIVE_CAM, uploaded)
            main.post {
                if (ok) msg("第 $matchNo 局收尾：${uploaded.size} 片已交给后台合成")
                else msg("第 $matchNo 局归档登记失败：$note（下次上传录像可补）")
                setUpState()
            }
            App.logDiag("LIVE 封口 mid=${muId.takeLast(7)} 局=$matchNo 片=${uploaded.size} ok=$ok $note")
        }
    }

    private fun render(s: RecordService.RecState) {
        // Start is allowed only when not live and the service is idle; group, court, slice, host
        // and query stay locked during live so polls and uploads keep matching.
        b.btnLiveStart.isEnabled = !liveOn && !s.recording
        b.btnLiveStop.isEnabled = liveOn
        b.etGroup.isEnabled = !liveOn      // 直拍中不让改组/场地，免得串线
        b.spLiveCourt.isEnabled = !liveOn
        b.spLiveSlice.isEnabled = !liveOn
        b.etHost.isEnabled = !liveOn
        b.btnQueryGroup.isEnabled = !liveOn
        b.dot.setBackgroundResource(if (s.recording) R.drawable.dot_red else R.drawable.dot_green)
        b.tvSession.text = s.sessionId.ifBlank { "—" }
        b.tvDir.text = s.dir.ifBlank { "—" }
        // Integer division: for example 5500000 bytes shows as 5 MB.
        b.tvStat.text = "本场 ${s.segCount} 片 · ${s.bytes / 1024 / 1024} MB"
        updateTimer(s)
    }

    private fun updateTimer(s: RecordService.RecState) {
        if (!s.recording) { b.tvTimer.text = "未开始"; return }
        // Example: 125 seconds shows "REC 02:05"; minutes do not roll into hours, so 3725 seconds
        // shows "REC 62:05".
        val sec = (System.currentTimeMillis() - s.startedAtMs) / 1000
        b.tvTimer.text = "REC %02d:%02d".format(sec / 60, sec % 60)
    }

    private fun startTick() {
        tick = object : Runnable {
            override fun run() {
                // While unbound svc is null and the label keeps its last value, but the tick keeps
                // rescheduling until onDestroy removes it.
                svc?.state()?.let { updateTimer(it) }
                timer.postDelayed(this, 1000)
            }
        }
        timer.post(tick!!)
    }

    private fun checkLastCrash() {
        val a = application as? App ?: return
        // Nothing is shown when App reports no crash.
        val ts = a.latestCrash() ?: return
        msg("检测到上次闪退记录：$ts")
    }

    // ---------- 日志 ----------

    private fun onUploadLogClick() {
        val opts = arrayOf("全部（报错+日常）", "仅报错日志", "仅日常日志")
        AlertDialog.Builder(this).setTitle("上传日志到后端").setItems(opts) { _, which ->
            val cat = when (which) { 0 -> LogUploader.CAT_ALL; 1 -> LogUploader.CAT_ERROR; else -> LogUploader.CAT_DAILY }
            uploadLog(cat)
        }.setNegativeButton("取消", null).show()
    }

    private fun uploadLog(cat: String) {
        toast("正在收集并上传日志…")
        // The result callback is moved onto the UI thread before the dialog is built.
        LogUploader.upload(this, cat) { res ->
            runOnUiThread {
                // 上传完弹窗告知结果，要看本地日志再点
                val dlg = AlertDialog.Builder(this)
                if (res.ok) dlg.setTitle("上传成功").setMessage(res.msg + "\n\n我会上去后端查看。\n如需本地再看：")
                    .setPositiveButton("本地查看") { _, _ -> showLogs() }.setNegativeButton("关闭", null)
                else dlg.setTitle("上传失败").setMessage(res.msg + "\n\n可仍本地查看日志。")
                    .setPositiveButton("本地查看") { _, _ -> showLogs() }.setNegativeButton("关闭", null)
                dlg.show()
            }
        }
    }

    /** 列本地日志：没文件就只提示。 */
    private fun showLogs() {
        val a = application as? App ?: return
        val files = a.listLogs()
        // With no files only a hint dialog is shown.
        if (files.isEmpty()) {
            AlertDialog.Builder(this).setTitle("错误日志").setMessage("暂无日志。\n\n若点「开始直播」就闪退，日志会落在这里，届时再进来查看。")
                .setPositiveButton("知道了", null).show()
            return
        }
        // A single file opens directly; more files are listed in the order listLogs returns them.
        if (files.size == 1) {
            showLogContent(files[0])
        } else {
            AlertDialog.Builder(this).setTitle("共 ${files.size} 条日志（新的在上）")
                .setItems(files.toTypedArray()) { _, i -> showLogContent(files[i]) }
                .setNegativeButton("关闭", null).show()
        }
    }

    private fun showLogContent(name: String) {
        val a = application as? App ?: return
        // The chosen name is read through App and shown as selectable monospace text that can be
        // copied whole.
        val txt = a.readCrash(name)
        val tv = TextView(this).apply {
            text = txt; setTextIsSelectable(true); setTextColor(0xFFDDDDDD.toInt())
            textSize = 11f; typeface = Typeface.MONOSPACE; setPadding(24, 16, 24, 16)
        }
        val sv = ScrollView(this).apply { addView(tv) }
        AlertDialog.Builder(this).setTitle(name).setView(sv)
            .setPositiveButton("复制全文") { _, _ ->
                val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("log", txt)); toast("已复制，可直接发给我")
            }.setNegativeButton("关闭", null).show()
    }

    internal fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()

    /**
     * Only the latest message is shown; each call overwrites the one before.
     */
    private fun msg(m: String) { b.tvMsg.text = m }

    // ---------- Service 连接 ----------

    private val conn = object : ServiceConnection {
        // The listener is attached before rendering so state pushed afterwards is not missed; then
        // the slice length and, on devices that want video, the cached preview surface are sent to
        // the service.
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            svc = (service as RecordService.LocalBinder).service()
            svc?.listener = stateListener
            bound = true
            svc?.state()?.let { render(it) }   // 立即对齐状态
            // 片长对齐到上次选的档位
            svc?.setSliceMs(Config.liveSliceSec(this@MainActivity) * 1000L)
            // 需要画面的机器把预览窗的 Surface 接上
            previewSurf?.let { if (Config.wantsVideo(Config.role(this@MainActivity))) svc?.setPreview(it) }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // Clears the reference only; bound goes false, so onStop will not unbind again.
            svc = null; bound = false
        }
    }

    /** 已上传、待封口的一片。 */
    class LiveSeg(val muId: String, val seq: Int, val uploaded: Uploader.Uploaded)

}
