/*
 * Holds the app's fixed recording, network and notification constants, and reads and writes the
 * user's choices in one private SharedPreferences file. The choices are the recording role, the
 * export target, the slice size, the clock offset, the live settings and the last match entered.
 * Readers fall back to a default when nothing is stored. Role and target names that no longer
 * match an enum constant fall back to BOTH and CLOUD. The live slice length is forced into its
 * allowed list on both read and write. Writers use apply(), so the disk write happens
 * asynchronously, but later reads in the same process already see the new value.
 */
package com.zalsanix.shipinluzhi

import android.content.Context

/**
 * 极简录屏 · 全局配置
 */
object Config {
    const val API_BASE = "https://service.example/referee/api"
    const val API_CONNECT_TIMEOUT = 8000
    const val API_READ_TIMEOUT = 12000

    const val OUT_DIR_NAME = "media.example/video"
    const val VIDEO_WIDTH = 1280
    const val VIDEO_HEIGHT = 720
    const val VIDEO_FPS = 30
    const val VIDEO_BITRATE = 4_000_000
    const val I_FRAME_INTERVAL = 1
    const val AUDIO_BITRATE = 128_000
    const val AUDIO_SAMPLE_RATE = 44_100
    const val CHANNEL_ID = "reclite_rec"
    const val NOTIFY_ID = 1001
    const val PREVIEW_ROTATION = 270

    /**
     * 录制角色：
     * VIDEO 只录画面不录声；
     * AUDIO 只录声音不录画面，整局一条不切片；
     * BOTH  画面切片，每片自带声轨。
     */
    enum class Role(val label: String, val desc: String) {
        VIDEO("录视频", "只录画面 · 按 50M 切片"),
        AUDIO("录音频", "只录声音 · 整局一条不切片"),
        BOTH("音视频一体", "画面切片 · 每片自带音轨"),
    }

    enum class Target(val label: String) {
        CLOUD("上传云端"),
        PC("导出到电脑"),
    }

    /** 切片大小档位（单位 MB）。 */
    data class SliceOption(val label: String, val mb: Int) {
        /**
         * Uses Long arithmetic so large sizes cannot overflow Int, for example 200 MB gives
         * 209,715,200 bytes.
         */
        val bytes: Long get() = mb * 1024L * 1024L
        /** 按总码率约 4.128 Mbps（含音轨）粗算切一片要几秒。 */
        fun estSeconds(): Int = (mb.toLong() * 1024 * 1024 * 8 / 4_128_000).toInt()
        fun estText(): String {
            val s = estSeconds()
            // Under a minute shows whole seconds (25 MB gives 50, so "约 50 秒"). Otherwise it shows
            // minutes to one decimal, so 101 s gives "约 1.7 分".
            return if (s < 60) "约 $s 秒" else "约 ${"%.1f".format(s / 60.0)} 分"
        }
    }

    val SLICE_OPTIONS: List<SliceOption> = listOf(
        SliceOption("25M", 25),
        SliceOption("50M", 50),
        SliceOption("100M", 100),
        SliceOption("200M", 200),
    )
    /**
     * An unlisted size falls back to the 50 MB option. The fallback recurses, so it ends only
     * while a 50 MB entry stays in SLICE_OPTIONS.
     */
    fun optionOf(mb: Int): SliceOption = SLICE_OPTIONS.firstOrNull { it.mb == mb } ?: optionOf(DEFAULT_SLICE_MB)

    /** 角色读取 */
    fun role(ctx: Context): Role {
        val s = ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            .getString(KEY_ROLE, Role.BOTH.name) ?: Role.BOTH.name
        // A stored name that matches no Role constant makes valueOf throw, and the value falls
        // back to BOTH instead of crashing.
        return runCatching { Role.valueOf(s) }.getOrDefault(Role.BOTH)
    }
    fun setRole(ctx: Context, r: Role) {
        ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            .edit().putString(KEY_ROLE, r.name).apply()
    }
    /**
     * VIDEO and BOTH record video. VIDEO gets no audio at all, BOTH carries audio inside each
     * slice, and AUDIO records one standalone track for the whole match.
     */
    fun wantsVideo(r: Role): Boolean = r != Role.AUDIO          // VIDEO/BOTH 录像
    fun sliceEmbedsAudio(r: Role): Boolean = r == Role.BOTH     // 只有音视频一体的切片自带音轨
    fun wantsStandaloneAudio(r: Role): Boolean = r == Role.AUDIO // 录音频另走一条整局音轨

    /**
     * Wi-Fi 直导的电脑端点，输入后本机记住。
     * 空=未配。
     */
    fun pcEndpoint(ctx: Context): String = ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
        .getString(KEY_PC_ENDPOINT, "") ?: ""
    fun setPcEndpoint(ctx: Context, url: String) {
        // The endpoint is trimmed before storing. An empty string means no endpoint is configured.
        ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().putString(KEY_PC_ENDPOINT, url.trim()).apply()
    }

    /** 出口策略：云上传 / 电脑直导 */
    fun target(ctx: Context): Target {
        val s = ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getString(KEY_TARGET, Target.CLOUD.name) ?: Target.CLOUD.name
        // As with role(), an unrecognised stored name falls back to CLOUD.
        return runCatching { Target.valueOf(s) }.getOrDefault(Target.CLOUD)
    }
    fun setTarget(ctx: Context, t: Target) {
        ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().putString(KEY_TARGET, t.name).apply()
    }

    /** 本机-服务器钟差(ms)。 */
    fun clockOffsetMs(ctx: Context): Long = ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getLong(KEY_CLOCK_OFFSET, 0L)
    fun setClockOffsetMs(ctx: Context, v: Long) {
        ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().putLong(KEY_CLOCK_OFFSET, v).apply()
    }

    /** 切片大小（MB）本机持久。 */
    fun sliceMb(ctx: Context): Int = ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getInt(KEY_SLICE_MB, DEFAULT_SLICE_MB)
    fun setSliceMb(ctx: Context, mb: Int) {
        ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().putInt(KEY_SLICE_MB, mb).apply()
    }

    /**
     * 直播设置：局号 / 场地 / 主机地址 / 片长。
     */
    fun groupNo(ctx: Context): String = ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getString(KEY_GROUP_NO, "") ?: ""
    fun setGroupNo(ctx: Context, v: String) { ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().putString(KEY_GROUP_NO, v.trim()).apply() }
    /**
     * Reads as 0 when no court has been saved.
     */
    fun court(ctx: Context): Int = ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getInt(KEY_COURT, 0)
    fun setCourt(ctx: Context, v: Int) { ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().putInt(KEY_COURT, v).apply() }
    fun liveHost(ctx: Context): String = ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getString(KEY_HOST, "") ?: ""
    fun setLiveHost(ctx: Context, v: String) { ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().putString(KEY_HOST, v.trim()).apply() }
    /** 直播片长可选档（秒）。 */
    val LIVE_SLICE_SECS = listOf(5, 10, 15, 30)
    fun liveSliceSec(ctx: Context): Int {
        val v = ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getInt(KEY_LIVE_SLICE_SEC, DEFAULT_LIVE_SLICE_SEC)
        // Values outside LIVE_SLICE_SECS, such as an old stored 20, read back as
        // DEFAULT_LIVE_SLICE_SEC.
        return if (v in LIVE_SLICE_SECS) v else DEFAULT_LIVE_SLICE_SEC
    }
    fun setLiveSliceSec(ctx: Context, v: Int) {
        // The same check runs on write, so a request for 20 seconds stores 5.
        val g = if (v in LIVE_SLICE_SECS) v else DEFAULT_LIVE_SLICE_SEC
        ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().putInt(KEY_LIVE_SLICE_SEC, g).apply()
    }
    /** 上次比赛的局号和密码，本机记忆。 */
    fun lastCode(ctx: Context): String = ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getString(KEY_LAST_CODE, "") ?: ""
    /**
     * Before any match is saved, this returns DEFAULT_MATCH_PWD rather than an empty string.
     */
    fun lastPwd(ctx: Context): String = ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getString(KEY_LAST_PWD, DEFAULT_MATCH_PWD) ?: DEFAULT_MATCH_PWD
    fun saveLastMatch(ctx: Context, code: String, pwd: String) {
        ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().putString(KEY_LAST_CODE, code).putString(KEY_LAST_PWD, pwd).apply()
    }

    /**
     * Every accessor above opens this one file, so these key names must stay unique within it.
     */
    private const val SP_NAME = "reclite_prefs"
    private const val KEY_PC_ENDPOINT = "pc_endpoint"
    private const val KEY_TARGET = "target"
    private const val KEY_CLOCK_OFFSET = "clock_offset_ms"
    private const val KEY_SLICE_MB = "slice_mb"
    private const val KEY_LAST_CODE = "last_code"
    private const val KEY_LAST_PWD = "last_pwd"
    private const val KEY_GROUP_NO = "live_group_no"
    private const val KEY_COURT = "live_court"
    private const val KEY_HOST = "live_host"
    private const val KEY_LIVE_SLICE_SEC = "live_slice_sec"
    const val DEFAULT_MATCH_PWD = "123456"
    const val DEFAULT_SLICE_MB = 50
    const val DEFAULT_LIVE_SLICE_SEC = 5
    private const val KEY_ROLE = "role"
    const val TABLET_DISCOVERY_PORT = 6091
    const val HOST_CONNECT_TIMEOUT = 3_000
    const val HOST_READ_TIMEOUT = 3_000
}
