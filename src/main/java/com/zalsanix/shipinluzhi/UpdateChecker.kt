/*
 * Checks a remote JSON manifest for a newer build of the running app, downloads that build's APK
 * and passes it to the system installer. Callers move through check, then download, then
 * canInstall or openInstallSetting, then install. check and download each start their own thread
 * and post every callback through a Handler on the main looper, so callbacks may touch UI. The
 * only saved state is one skipped version code in SharedPreferences, written by markSkip and read
 * by check. Packages are kept in an update folder under the external files directory, named by
 * version code so a finished file can be reused.
 */
package com.zalsanix.shipinluzhi

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * 自建服务器 OTA。
 *
 * 更新清单：JSON 文件，部署在文件服务器（HTTP(S) 可访问）。格式：
 * ```
 * {
 *   "versionCode": 2,
 *   "version": "1.1.0",
 *   "apkUrl": "https://updates.example/apks/app-v2.apk",
 *   "size": 18400000,
 *   "note": "更新修复...",
 *   "force": false               // true = 强制更新（用户不可跳过）
 * }
 * ```
 *
 * 流程：check(ctx) → 拉 manifest → versionCode 比较 + 跳过版本判断 → 回主线程给 UpdateInfo。
 *       download(ctx, info, progress) → 下载到 外部私有目录/update/ → 给 File。
 *       install(ctx, file) → FileProvider 拉起系统安装器（需先 canInstall）。
 *
 * check 和 download 在子线程跑，回调到主线程。
 */
object UpdateChecker {

    /** 更新清单固定地址。 */
    private const val MANIFEST_URL =
        "https://updates.example/apks/luzhi-update.json"

    /**
     * Timeouts in milliseconds, shared by the manifest request and the APK download: 15 s to
     * connect and 30 s between reads.
     */
    private const val CONNECT_TIMEOUT = 15000
    private const val READ_TIMEOUT = 30000
    /** sp 里存 "用户跳过" 的版本号（只跳一次；跳过后下一版仍然弹）。 */
    private const val KEY_SKIP_CODE = "update_skip_code"
    /**
     * markSkip and skipCode must open the same preferences file, so both use this name.
     */
    private const val SP_NAME = "reclite_prefs"

    /**
     * One parsed manifest entry; versionCode drives both the comparison in check and the file name
     * built by apkName.
     */
    data class UpdateInfo(
        val versionCode: Int,
        val versionName: String,
        val apkUrl: String,
        val size: Long,
        val note: String,
        val force: Boolean
    )

    /** 当前 APK 的 versionCode。 */
    fun currentCode(ctx: Context): Int = try {
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        /**
         * The long version code is cut to Int, and any failure gives 0, which makes every remote
         * versionCode above 0 count as newer.
         */
        PackageInfoCompat.getLongVersionCode(pi).toInt()
    } catch (_: Exception) { 0 }

    /** 当前 APK 的 versionName。 */
    fun currentName(ctx: Context): String = try {
        // A null versionName is shown as "?".
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "?"
    } catch (_: Exception) { "?" }

    private fun skipCode(ctx: Context): Int {
        val sp = ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
        // Returns 0 until markSkip has run, so with positive remote codes nothing counts as
        // skipped.
        return sp.getInt(KEY_SKIP_CODE, 0)
    }

    /** 记住用户选择"跳过此版本"。 */
    fun markSkip(ctx: Context, code: Int) {
        ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().putInt(KEY_SKIP_CODE, code).apply()
    }

    /**
     * Every callback from check and download is posted through this main-looper Handler.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * 拉 manifest 并比较版本。命中则回主线程 onResult(UpdateInfo, null)；
     * 网络/解析错误回 onResult(null, errMsg)；
     * 当前已最新（或用户选择跳过）→ onResult(null, null)。
     */
    fun check(ctx: Context, onResult: (UpdateInfo?, String?) -> Unit) {
        Thread {
            try {
                // Missing fields take the opt* defaults, so a manifest without versionCode parses
                // as 0 and is never newer. "version" is read first and "versionName" is the
                // fallback. Invalid JSON throws and reaches the catch below.
                val info = httpGet(MANIFEST_URL) { body ->
                    val j = JSONObject(body)
                    UpdateInfo(
                        versionCode = j.optInt("versionCode", 0),
                        versionName = j.optString("version", j.optString("versionName", "?")),
                        apkUrl = j.optString("apkUrl", ""),
                        size = j.optLong("size", 0L),
                        note = j.optString("note", ""),
                        force = j.optBoolean("force", false)
                    )
                }
                val cur = currentCode(ctx)
                App.logDiag("update check cur=$cur remote=${info.versionCode}")
                // Example: cur=1, remote versionCode=2 and a non-blank apkUrl give hasNew=true. A
                // blank apkUrl never counts as an update.
                val hasNew = info.versionCode > cur && info.apkUrl.isNotBlank()
                // force overrides skipping. Otherwise a stored skip code at or above the remote
                // code hides the update: skip=2 hides version 2 but not version 3.
                val skipped = !info.force && skipCode(ctx) >= info.versionCode
                // Being up to date and being skipped both arrive as (null, null). An error always
                // carries a message.
                main.post { onResult(if (hasNew && !skipped) info else null, null) }
            } catch (e: Exception) {
                App.logError("update-check", e)
                main.post { onResult(null, e.message ?: "检查失败") }
            }
        }.start()
    }

    /**
     * 下载 APK 到 外部私有目录/update/reclite-vX.apk。已完整存在且大小匹配则直接复用。
     * progress 回调范围 0..100；onDone 回 File 或 errMsg。
     */
    fun download(
        ctx: Context,
        info: UpdateInfo,
        onProgress: (Int) -> Unit,
        onDone: (File?, String?) -> Unit
    ) {
        Thread {
            try {
                val dir = File(ctx.getExternalFilesDir(null), "update")
                // exists is checked first because mkdirs returns false when the folder is already
                // there.
                if (!dir.exists() && !dir.mkdirs()) {
                    main.post { onDone(null, "无法创建更新目录") }
                    return@Thread
                }
                // 清旧包，只留本次要下的那版（code 变化时）
                dir.listFiles()?.forEach { if (it.name.endsWith(".apk") && it.name != apkName(info)) runCatching { it.delete() } }
                val out = File(dir, apkName(info))
                // With a manifest size of 0 or less, any existing file with the expected name is
                // reused without a length check. With size 18400000 the file must have exactly
                // that length.
                if (out.exists() && (info.size <= 0 || out.length() == info.size)) {
                    main.post { onProgress(100); onDone(out, null) }
                    return@Thread
                }
                var conn: HttpURLConnection? = null
                try {
                    conn = (URL(info.apkUrl).openConnection() as HttpURLConnection).apply {
                        connectTimeout = CONNECT_TIMEOUT
                        readTimeout = READ_TIMEOUT
                        instanceFollowRedirects = true
                    }
                    val code = conn.responseCode
                    // A non-2xx status stops before any file is written; returning here still runs
                    // the finally block that disconnects.
                    if (code !in 200..299) {
                        main.post { onDone(null, "下载失败 HTTP $code") }
                        return@Thread
                    }
                    // 先写 .part，下完整了才改成正式名：中途断掉的残包不会被当成已下好
                    val part = File(dir, out.name + ".part")
                    // Is -1 when the server sends no length, which makes progress stay at 0 below.
                    val total = conn.contentLengthLong
                    var downloaded = 0L
                    var lastTick = 0L
                    conn.inputStream.use { input ->
                        FileOutputStream(part).use { fos ->
                            val buf = ByteArray(65536)
                            while (true) {
                                val n = input.read(buf); if (n <= 0) break
                                fos.write(buf, 0, n); downloaded += n
                                val now = System.currentTimeMillis()
                                // Posts progress at most about once every 200 ms. Because lastTick
                                // starts at 0, the first chunk always posts.
                                if (now - lastTick > 200) {
                                    lastTick = now
                                    // Example: 9,200,000 of 18,400,000 bytes gives 50.
                                    val pct = if (total > 0) (downloaded * 100 / total).toInt() else 0
                                    main.post { onProgress(pct) }
                                }
                            }
                        }
                    }
                    // Runs only after the stream ends. A failed rename throws into the outer
                    // catch, so the caller gets an error instead of a file.
                    if (!part.renameTo(out)) throw IOException("无法保存安装包 ${out.name}")
                } finally {
                    conn?.disconnect()
                }
                // 大小不符只记日志，仍交给调用方
                if (info.size > 0 && out.length() != info.size) {
                    App.logDiag("update size mismatch expect=${info.size} got=${out.length()}")
                }
                // 100 is posted even when the total length was unknown.
                main.post { onProgress(100); onDone(out, null) }
            } catch (e: Exception) {
                App.logError("update-download", e)
                main.post { onDone(null, e.message ?: "下载失败") }
            }
        }.start()
    }

    /**
     * Example: versionCode 2 gives reclite-v2.apk. The cleanup and reuse checks in download depend
     * on this same name.
     */
    private fun apkName(info: UpdateInfo) = "reclite-v${info.versionCode}.apk"

    /**
     * Android 8+ 必须显式开"允许安装未知来源"。
     * 返回 true=可直接装；false=需引导用户去设置授权。
     */
    fun canInstall(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ctx.packageManager.canRequestPackageInstalls()

    /** 跳到"此应用安装未知应用"开关界面（O+）；O 以下直接返回。 */
    fun openInstallSetting(ctx: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // Any failure to start the settings screen is swallowed, and the caller is not told.
        runCatching {
            ctx.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    /**
     * 用系统安装器装这个 APK，通过 FileProvider URI 授权读取。
     */
    fun install(ctx: Context, apk: File) {
        // The authority must match a FileProvider declared for this app with a path that covers
        // the update folder; otherwise getUriForFile throws.
        val uri = FileProvider.getUriForFile(ctx, "com.zalsanix.shipinluzhi.fileprovider", apk)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI. NEW_TASK allows starting
            // from a context that is not an Activity.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        ctx.startActivity(intent)
    }

    /**
     * Blocks the calling thread, which is why check calls it from its worker thread. A non-2xx
     * status throws "HTTP code". Otherwise the whole body is read as text, and parse runs before
     * the finally block disconnects.
     */
    private fun <T> httpGet(url: String, parse: (String) -> T): T {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = CONNECT_TIMEOUT
            readTimeout = READ_TIMEOUT
            instanceFollowRedirects = true
            requestMethod = "GET"
            setRequestProperty("Cache-Control", "no-cache")
        }
        try {
            val code = conn.responseCode
            if (code !in 200..299) throw RuntimeException("HTTP $code")
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            return parse(body)
        } finally {
            conn.disconnect()
        }
    }
}
