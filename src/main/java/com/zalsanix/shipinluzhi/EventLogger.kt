/*
 * Buffers timestamped log lines in memory, appends each one to a per-day file under the app's
 * external files directory, and posts the buffer as JSON along with the device's ANDROID_ID. init
 * must be called first: it stores the application context that appendLocal and flush need, and
 * starts a thread that calls flush every 30 seconds. flush takes the lines out of buf while
 * holding lock, then sends them. If the upload fails, it puts them back at the front of buf.
 */
package com.zalsanix.shipinluzhi

import android.content.Context
import android.provider.Settings
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileWriter
import java.net.HttpURLConnection
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

object EventLogger {
    private const val URL = "https://logs.example/referee/api/logs/upload"
    private const val CAT = "event"
    private const val FLUSH_MS = 30_000L

    private val buf = ArrayList<String>()
    private val lock = Any()
    private val exec = Executors.newSingleThreadExecutor { r -> Thread(r, "evt-upload") }
    /**
     * This formatter is shared by log() on several threads; SimpleDateFormat is not thread-safe,
     * so each use holds its lock.
     */
    private val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    @Volatile private var started = false
    @Volatile private var ctxRef: Context? = null

    fun init(ctx: Context) {
        ctxRef = ctx.applicationContext
        // Guarding started on the class object lets only the first init start the flush thread.
        // Later calls only replace ctxRef.
        synchronized(this.javaClass) {
            if (started) return
            started = true
            // The loop has no exit. Errors from flush are swallowed so that one failed upload does
            // not stop later attempts.
            Thread {
                while (true) {
                    try { Thread.sleep(FLUSH_MS) } catch (_: InterruptedException) {}
                    try { flush() } catch (_: Throwable) {}
                }
            }.start()
        }
    }

    fun deviceId(ctx: Context): String {
        return try {
            // A null result or any exception yields an empty string, which is still sent as the
            // device field.
            Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        } catch (_: Throwable) { "" }
    }

    fun log(tag: String, msg: String, level: String = "I") {
        val ts = synchronized(fmt) { fmt.format(Date()) }
        val line = "[$ts] $tag $msg"
        synchronized(lock) { buf.add(line) }
        // Before init, ctxRef is null, so the line is buffered but not written to a file.
        try { appendLocal(line) } catch (_: Throwable) {}
    }

    private fun localFile(ctx: Context): File {
        val dir = File(ctx.getExternalFilesDir(null), "logs")
        dir.mkdirs()
        // The day is recomputed on every append, so lines written after midnight go to a new file.
        val day = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
        return File(dir, "event_$day.log")
    }

    private fun appendLocal(line: String) {
        val ctx = ctxRef ?: return
        try {
            FileWriter(localFile(ctx), true).use { fw ->
                fw.append(line).append('\n')
            }
        } catch (_: Throwable) {}
    }

    fun flush(): Boolean {
        val ctx = ctxRef ?: return false
        val slice: List<String>
        synchronized(lock) {
            // An empty buffer counts as success and sends no request.
            if (buf.isEmpty()) return true
            slice = ArrayList(buf)
            buf.clear()
        }
        val dev = deviceId(ctx)
        val ok = postJson(ctx, dev, slice)
        if (!ok) {
            // Inserting at index 0 keeps the order. If slice is [a, b] and c was logged during the
            // upload, buf becomes [a, b, c].
            synchronized(lock) { buf.addAll(0, slice) }
        }
        return ok
    }

    /** 异步上传缓冲区 */
    fun flushNow() {
        exec.execute { try { flush() } catch (_: Throwable) {} }
    }

    private fun postJson(ctx: Context, device: String, lines: List<String>): Boolean {
        val root = JSONObject()
        root.put("device", device)
        root.put("category", CAT)
        val arr = JSONArray()
        for (l in lines) arr.put(l)
        root.put("lines", arr)
        val url = java.net.URL(URL)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 15000
            readTimeout = 60000
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
        }
        return try {
            conn.outputStream.use { os -> os.write(root.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // The return inside try still runs finally, so the connection is disconnected.
            if (code !in 200..299) return false
            val body = try {
                conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            } catch (_: Exception) {
                conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            }
            val obj = try { JSONObject(body) } catch (_: Throwable) { null }
            // Success needs a 2xx code and a JSON body with ok set to true. A 2xx response whose
            // body is not JSON counts as failure, so the lines are re-queued.
            obj != null && obj.optBoolean("ok", false)
        } catch (_: Exception) {
            false
        } finally {
            conn.disconnect()
        }
    }
}
