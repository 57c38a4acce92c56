/*
 * Builds a plain-text report of device facts plus crash logs, the daily diagnostic file and a
 * logcat dump, writes it to a temporary file and posts it as multipart form data. `upload` is the
 * only public entry: it runs `buildReport`, then `postFile`, deletes the temporary file and
 * reports a `Result`, all on a new background thread. The category string decides which sections
 * go in and which label the success message shows. `buildReport` is synchronized, so two uploads
 * never assemble reports at the same time, though their posts can overlap.
 */
package com.zalsanix.shipinluzhi

import android.content.Context
import android.os.Build
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileWriter
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * 把日志 + 设备信息拼成一个文本，multipart 上传到服务器（地址见 [URL]）。
 *
 * category：error=仅报错 / daily=仅日常 / all=全部。
 *   - "error"  → 拼报错日志段（crash/ 下 .txt，不含 diag.txt）
 *   - "daily"  → 拼日常日志段（diag.txt + logcat）
 *   - "all"    → 两段都拼
 */
object LogUploader {

    /**
     * These three values are the only categories `buildReport` and `label` recognise; any other
     * string produces no report.
     */
    const val CAT_ERROR = "error"
    const val CAT_DAILY = "daily"
    const val CAT_ALL = "all"

    private const val URL = "https://upload.example/referee/api/logs/upload"

    /**
     * `msg` holds a user-facing message on both success and failure.
     */
    data class Result(val ok: Boolean, val msg: String)

    /** 在后台线程打包并上传，结果回调（主线程之外，调用方自行切主线程）。 */
    fun upload(ctx: Context, category: String, onDone: (Result) -> Unit) {
        /**
         * Every path, including thrown exceptions, calls `onDone` on this worker thread, so
         * callers must switch threads before touching UI.
         */
        Thread {
            try {
                val file = buildReport(ctx, category)
                if (file == null) {
                    onDone(Result(false, "没有可上传的日志"))
                    return@Thread
                }
                // The temporary file is deleted whether or not the post succeeded, so a failed
                // upload leaves no leftover in cacheDir.
                val (ok, msg) = postFile(file, category, deviceId(ctx))
                runCatching { file.delete() }
                onDone(
                    if (ok) Result(true, "日志已上传（${label(category)}）")
                    else Result(false, msg),
                )
            } catch (e: Exception) {
                onDone(Result(false, e.message ?: "上传异常"))
            }
        }.start()
    }

    /** 把设备信息 + 按需的段拼成一个临时 txt 文件（cacheDir）。 */
    @Synchronized
    private fun buildReport(ctx: Context, category: String): File? {
        // crash 目录
        val crashDir = File(ctx.getExternalFilesDir(null), "crash")

        // An unrecognised category leaves both flags false, so the header is built but the method
        // returns null before writing anything.
        val includeErrors = category == CAT_ERROR || category == CAT_ALL
        val includeDaily = category == CAT_DAILY || category == CAT_ALL

        val sb = StringBuilder()
        sb.appendLine("==== 设备信息 ====")
        // `Locale.US` keeps the timestamp digits ASCII regardless of the device language.
        sb.appendLine("time=${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())}")
        sb.appendLine("model=${Build.MANUFACTURER} ${Build.MODEL}")
        sb.appendLine("android=${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
        sb.appendLine("app=${appVer(ctx)}")
        sb.appendLine("category=$category")
        sb.appendLine()

        if (includeErrors) {
            sb.appendLine("========== 报错日志 ==========")
            // 收集 crash 目录下所有日志（.txt，不递归，跳过 diag.txt —— 那是日常诊断）
            val files = (crashDir.listFiles()?.filter { it.isFile && it.name.endsWith(".txt") && it.name != "diag.txt" } ?: emptyList())
                .sortedBy { it.name }
            // A placeholder line tells the reader the section is empty rather than missing.
            if (files.isEmpty()) sb.appendLine("(无报错日志)")
            for (f in files) {
                sb.appendLine("---- ${f.name} ----")
                // A file that fails to read becomes a placeholder, so one unreadable log does not
                // abort the whole report.
                sb.appendLine(runCatching { f.readText() }.getOrElse { "(读取失败)" })
                sb.appendLine()
            }
        }

        if (includeDaily) {
            sb.appendLine("========== 日常日志 ==========")
            val diag = File(crashDir, "diag.txt")
            sb.appendLine("---- diag.txt ----")
            if (diag.exists()) {
                // This read is not wrapped, so a failure here propagates to `upload`'s catch and
                // is reported as a failed upload.
                sb.appendLine(diag.readText())
            } else {
                sb.appendLine("(无 diag.txt)")
            }
            sb.appendLine()
            sb.appendLine("---- logcat(com.zalsanix.shipinluzhi) ----")
            sb.appendLine(captureLogcat())
        }

        // 既没要报错也没要日常 → 返回空（不上传一个空文件）
        if (!includeErrors && !includeDaily) return null

        // The millisecond timestamp keeps names distinct between calls, and `upload` removes the
        // file after posting.
        val out = File(ctx.cacheDir, "log_upload_${System.currentTimeMillis()}.txt")
        FileWriter(out).use { it.write(sb.toString()) }
        return out
    }

    /** 截取 logcat（最近缓冲，最多 3000 行）。无 READ_LOGS 时可能抓不全，但 diag.txt 仍在。 */
    private fun captureLogcat(): String {
        return try {
            // `-d` dumps the current buffer and exits, so the reader below reaches end of stream
            // instead of blocking.
            val p = Runtime.getRuntime().exec(arrayOf("logcat", "-d", "-v", "threadtime"))
            val sb = StringBuilder()
            BufferedReader(InputStreamReader(p.inputStream)).use { br ->
                // The whole output is read and only its last 3000 lines are kept, so the most
                // recent lines survive a longer buffer.
                val last = ArrayDeque<String>()
                br.forEachLine { last.addLast(it); if (last.size > 3000) last.removeFirst() }
                last.forEach { sb.appendLine(it) }
            }
            // Waits only after the reader is closed; runCatching keeps an interrupt from failing
            // the report.
            runCatching { p.waitFor() }
            // Empty output usually means the process could see no lines, so the placeholder points
            // the reader to diag.txt instead.
            if (sb.isEmpty()) "(logcat 为空：可能无权限，请用上方 diag.txt 内容)" else sb.toString()
        } catch (e: Exception) {
            "(logcat 抓取失败：${e.message})"
        }
    }

    private fun appVer(ctx: Context): String =
        try {
            @Suppress("DEPRECATION")
            val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            "${pi.versionName}(${pi.versionCode})"
        } catch (_: Throwable) { "?" }

    /**
     * Every non-alphanumeric character becomes an underscore and the result is capped at 32
     * characters, e.g. "Google-Pixel 7" becomes "Google_Pixel_7".
     */
    private fun deviceId(ctx: Context): String =
        "${Build.MANUFACTURER}-${Build.MODEL}".replace(Regex("[^A-Za-z0-9]"), "_").take(32)

    /**
     * The else branch also covers `CAT_ALL`.
     */
    private fun label(cat: String): String = when (cat) {
        CAT_ERROR -> "仅报错"
        CAT_DAILY -> "仅日常"
        else -> "全部"
    }

    /** multipart/form-data 上传。成功判定：HTTP 2xx 且 body 含 "ok":true。 */
    private fun postFile(file: File, category: String, device: String): Pair<Boolean, String> {
        // The current time makes the boundary differ per request.
        val boundary = "----reclite${System.currentTimeMillis()}"
        val conn = URL(URL).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        // Both timeouts are in milliseconds: 15 s to connect, 60 s per read.
        conn.connectTimeout = 15000
        conn.readTimeout = 60000
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")

        try {
            conn.outputStream.use { os ->
                val crlf = "\r\n".toByteArray()

                // category 字段
                os.writeUtf8("--$boundary\r\n")
                os.writeUtf8("Content-Disposition: form-data; name=\"category\"\r\n\r\n")
                os.writeUtf8(category)
                os.write(crlf)
                // device 字段
                os.writeUtf8("--$boundary\r\n")
                os.writeUtf8("Content-Disposition: form-data; name=\"device\"\r\n\r\n")
                os.writeUtf8(device)
                os.write(crlf)
                // file 字段
                os.writeUtf8("--$boundary\r\n")
                os.writeUtf8("Content-Disposition: form-data; name=\"file\"; filename=\"${file.name}\"\r\n")
                os.writeUtf8("Content-Type: text/plain\r\n\r\n")
                // The report is streamed straight from disk rather than loaded into memory.
                FileInputStream(file).use { it.copyTo(os) }
                os.write(crlf)
                // The trailing `--` marks the final boundary and ends the multipart body.
                os.writeUtf8("--$boundary--\r\n")
                os.flush()
            }

            // Reading the response code completes the request after the body stream is closed.
            val code = conn.responseCode
            // 正常响应读不到时改读错误流
            val text = runCatching {
                conn.inputStream.bufferedReader().use { it.readText() }
            }.getOrElse {
                // Non-2xx responses usually make `inputStream` throw, so the error stream is read
                // instead, falling back to empty text when it is null.
                conn.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
            }

            if (code in 200..299) {
                // org.json 真能解析 → 看 ok 字段；非 JSON 不算成功
                val parsed = runCatching { JSONObject(text) }.getOrNull()
                // Example: `{"ok":true}` gives (true, ""), `{"ok":false,"error":"bad"}` gives
                // (false, "bad"), and a non-JSON body gives (false, "后端拒收").
                return if (parsed != null && parsed.optBoolean("ok", false)) Pair(true, "")
                else Pair(false, parsed?.optString("error")?.takeIf { it.isNotBlank() } ?: "后端拒收")
            }
            // A non-2xx status yields only the code, e.g. "HTTP 500"; the body text is not used.
            return Pair(false, "HTTP $code")
        } catch (e: Exception) {
            // Network and stream failures are turned into a failed pair rather than thrown.
            return Pair(false, e.message ?: "上传异常")
        } finally {
            // This runs on every path, including early returns, so the connection is always
            // released.
            conn.disconnect()
        }
    }

    /**
     * Kotlin's `toByteArray()` defaults to UTF-8, which keeps Chinese text in field values intact.
     */
    private fun OutputStream.writeUtf8(s: String) = write(s.toByteArray())
}
