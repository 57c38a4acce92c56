package com.zalsanix.shipinluzhi

import android.app.Application
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The Application: keeps the logs that LogUploader sends and the local viewer shows, all in
 * crash/ under the app's external files. diag.txt is the daily log (logDiag); every other .txt is
 * an error log (logError) or a crash log written by the uncaught-exception handler.
 */
class App : Application() {

    companion object {
        private const val SP_NAME = "reclite_prefs"
        private const val KEY_CRASH_SHOWN = "crash_shown"
        @Volatile private var inst: App? = null
        private val lock = Any()

        private fun stamp(pattern: String) = SimpleDateFormat(pattern, Locale.US).format(Date())

        private fun crashDir(): File? =
            inst?.let { File(it.getExternalFilesDir(null) ?: it.filesDir, "crash").apply { mkdirs() } }

        /** 日常日志：带时间追加一行到 crash/diag.txt。 */
        @JvmStatic
        fun logDiag(msg: String) {
            val dir = crashDir() ?: return
            synchronized(lock) {
                runCatching { File(dir, "diag.txt").appendText("${stamp("yyyy-MM-dd HH:mm:ss.SSS")} $msg\n") }
            }
        }

        /** 报错日志：每条一份 crash/error_*.txt。 */
        @JvmStatic
        fun logError(tag: String, e: Throwable) {
            Log.e(tag, e.message ?: "", e)
            val dir = crashDir() ?: return
            val name = "error_${stamp("yyyyMMdd_HHmmss_SSS")}_${tag.replace(Regex("[^A-Za-z0-9-]"), "_")}.txt"
            runCatching { File(dir, name).writeText(report(tag, Thread.currentThread(), e)) }
        }

        private fun report(tag: String, t: Thread, e: Throwable): String {
            val sw = StringWriter()
            e.printStackTrace(PrintWriter(sw))
            return "time=${stamp("yyyy-MM-dd HH:mm:ss")}\ntag=$tag\nthread=${t.name}\n\n$sw"
        }
    }

    override fun onCreate() {
        super.onCreate()
        inst = this
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            runCatching {
                File(crashDir(), "crash_${stamp("yyyyMMdd_HHmmss_SSS")}.txt").writeText(report("crash", t, e))
            }
            prev?.uncaughtException(t, e)
        }
    }

    private fun logFiles(): List<File> =
        (crashDir()?.listFiles()?.filter { it.isFile && it.name.endsWith(".txt") && it.name != "diag.txt" }
            ?: emptyList()).sortedWith(compareByDescending<File> { it.lastModified() }.thenByDescending { it.name })

    /** 上次运行留下、还没提示过的闪退记录的时间；没有则 null。 */
    fun latestCrash(): String? {
        val f = logFiles().firstOrNull { it.name.startsWith("crash_") } ?: return null
        val sp = getSharedPreferences(SP_NAME, MODE_PRIVATE)
        if (sp.getString(KEY_CRASH_SHOWN, "") == f.name) return null
        sp.edit().putString(KEY_CRASH_SHOWN, f.name).apply()
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(f.lastModified()))
    }

    /** 本地日志文件名，新的在前。 */
    fun listLogs(): List<String> = logFiles().map { it.name }

    fun readCrash(name: String): String =
        runCatching { File(crashDir(), name).readText() }.getOrElse { "(读取失败：${it.message})" }
}
