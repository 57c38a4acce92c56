/*
 * Uploads recorded video slices, an optional audio file and the JSON manifest as multipart POSTs,
 * either to a fixed recorder endpoint or to a PC base URL, and registers finished slices through
 * form-encoded POSTs. collectFromManifest turns a manifest into an UpContext plus Items sorted by
 * seq. upload or uploadToPc then post each Item in turn, with up to MAX_RETRY attempts and pauses
 * that grow between them, and build a Result whose uploaded list can be handed to notifySegments.
 * Multipart bodies are streamed with a length worked out in advance by multipartLength or
 * multipartLengthWithMime, so each writer and its length function must produce identical bytes.
 * Between calls the object keeps no state beyond its constants.
 */
package com.zalsanix.shipinluzhi

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * 切片上传器。
 */
object Uploader {

    /**
     * Endpoint for every request postOne sends, and so for upload and uploadSlice.
     */
    const val UPLOAD_URL = "https://recorder.example/referee/api/video/upload"
    /**
     * With 3, attempt 0 runs at once, attempt 1 after a 1000 ms sleep and attempt 2 after 2000 ms,
     * so each file adds at most 3 s of sleeping on top of network time.
     */
    private const val MAX_RETRY = 3             // 每片最多尝试次数（失败后间隔递增）
    private const val CONNECT_TIMEOUT = 15_000
    /**
     * 180 s read timeout applies only to the multipart file posts; postForm and notifyPhoneJson
     * use 30 s.
     */
    private const val READ_TIMEOUT = 180_000

    /**
     * Per-match values copied into every slice request. Only mode "free" swaps
     * venue_id/matchup_id/match_no for group_no. collectFromManifest never sets mode or groupNo,
     * so manifest-built contexts keep "match" and 0.
     */
    data class UpContext(
        val tournamentId: String = "",
        val venueId: Int,
        val date: String,
        val matchupId: String,
        val matchNo: Int,
        val court: Int,
        val session: String,
        val groupNo: Int = 0,
        val mode: String = "match",
        val manifest: File? = null   // 用于回写 uploaded 状态
    ) {
        /**
         * Requires a positive venueId and non-blank date and matchupId. tournamentId is not
         * checked here, although notifySegments and notifyPhoneJson refuse a blank one.
         */
        fun valid() = venueId > 0 && date.isNotBlank() && matchupId.isNotBlank()
    }

    /**
     * seq is the value stored in the manifest, falling back to the array index. upload sends seq +
     * 1, while notifySegments and uploadSlice send it as given.
     */
    data class Item(val file: File, val seq: Int, val uploaded: Boolean = false)

    /** 单片上传结果：ok / 错误信息 / 服务端返回的 path */
    data class SliceResult(val ok: Boolean, val err: String = "", val path: String = "")

    /**
     * Created only when the server returns a non-blank path; notifySegments sends that path as
     * file_url.
     */
    data class Uploaded(val file: File, val seq: Int, val path: String)

    /**
     * total counts only the files that were attempted. After a cancel, the cancelled file is in
     * fails, later files appear nowhere, and ok + failed can be less than the number of files
     * given.
     */
    data class Result(
        val total: Int,
        val ok: Int,
        val fails: List<Pair<String, String>>,   // (文件名, 错误信息)；空表示全部成功
        val uploaded: List<Uploaded> = emptyList()
    ) {
        val failed: Int get() = fails.size
        /**
         * The cases are checked in order, so an empty batch (total 0) never reports success even
         * though failed is also 0.
         */
        fun summary(): String = when {
            total == 0 -> "没有可上传的片"
            failed == 0 -> "$total 片 · 全部上传成功"
            else -> "$total$ok$failed（已重试 $MAX_RETRY 次，可到视频列表重传）"
        }
    }

    /**
     * 收集待上传切片。
     * @param sessionId 会话 ID；为空或其清单不存在时回退到 listManifests 的第一个清单
     */
    fun collectFromManifest(dir: File, sessionId: String? = null): Pair<UpContext, List<Item>>? {
        // 优先当前会话的清单，否则回退
        val mf = if (!sessionId.isNullOrBlank())
            // With a sessionId, that session's manifest is used if the file exists, otherwise the
            // first one from listManifests. The result may still be null, which the next check
            // handles.
            Store.manifestFile(dir, sessionId).takeIf { it.exists() } ?: Store.listManifests(dir).firstOrNull()
        else Store.listManifests(dir).firstOrNull() ?: return null
        // Only the sessionId branch can get here with null, because the other branch already
        // returns on null.
        if (mf == null) return null
        // A manifest that cannot be read or parsed yields null rather than an exception.
        val obj = runCatching { JSONObject(mf.readText()) }.getOrNull() ?: return null
        val m = obj.optJSONObject("match") ?: return null
        // session prefers the manifest's session_id, then the argument, then an empty string. For
        // example, a manifest without session_id and sessionId "s1" gives "s1".
        val ctx = UpContext(
            tournamentId = m.optString("tournament_id", ""),
            venueId = m.optInt("venue_id", 0),
            date = m.optString("date", ""),
            matchupId = m.optString("matchup_id", ""),
            matchNo = m.optInt("match_no", 0),
            court = m.optInt("court", 0),
            session = obj.optString("session_id", sessionId ?: "").ifBlank { sessionId ?: "" },
            manifest = mf
        )
        // An invalid context also returns null, so the caller cannot tell it apart from a missing
        // manifest.
        if (!ctx.valid()) return null
        // A manifest without a segments array still yields a context, with an empty list;
        // uploading that gives Result total 0.
        val arr = obj.optJSONArray("segments") ?: return ctx to emptyList()
        val items = mutableListOf<Item>()
        for (i in 0 until arr.length()) {
            val s = arr.optJSONObject(i) ?: continue
            val name = s.optString("file", "")
            if (name.isNotBlank()) {
                val f = File(dir, name)
                // Entries whose file no longer exists on disk are dropped silently.
                if (f.exists()) items += Item(f, s.optInt("seq", i), s.optBoolean("uploaded", false))
            }
        }
        // sortedBy is stable, so entries with equal seq keep their manifest order; upload order
        // follows seq, not array position.
        return ctx to items.sortedBy { it.seq }
    }

    /** 按 ctx/items 上传。onlyFailed 只传 uploaded=false 的。
     *  每片最多尝试 [MAX_RETRY] 次；仍失败则记入 fails（携带错误信息）。 */
    fun upload(ctx: UpContext, items: List<Item>, onlyFailed: Boolean = false,
               onProgress: (done: Int, total: Int) -> Unit): Result {
        // The uploaded flags are the ones read when the items were built; marks written during
        // this run do not change this list.
        val todo = if (onlyFailed) items.filter { !it.uploaded } else items
        var ok = 0
        val fails = mutableListOf<Pair<String, String>>()
        val uploaded = mutableListOf<Uploaded>()
        // Files are posted one after another on the calling thread, and the call blocks through
        // every request and retry sleep.
        todo.forEachIndexed { idx, it ->
            // free 模式带 group_no，其余带 venue_id/matchup_id/match_no；seq 从 1 起
            val fields = linkedMapOf(
                "mode" to ctx.mode,
                "date" to ctx.date,
                "court" to ctx.court.toString(),
                "session" to ctx.session,
                "seq" to (it.seq + 1).toString()
            )
            // linkedMapOf keeps insertion order, so the text parts go out as mode, date, court,
            // session, seq, then the mode-specific fields. multipartLength walks the same map, so
            // the computed length matches.
            if (ctx.mode == "free") {
                fields["group_no"] = ctx.groupNo.toString()
            } else {
                fields["venue_id"] = ctx.venueId.toString()
                fields["matchup_id"] = ctx.matchupId
                fields["match_no"] = ctx.matchNo.toString()
            }
            var success = false
            var lastErr = ""
            var path = ""
            // 最多尝试 MAX_RETRY 次，失败后间隔递增
            for (attempt in 0 until MAX_RETRY) {
                // An interrupt cancels the upload: it is kept on the thread and this slice counts as
                // failed.
                if (attempt > 0) try { Thread.sleep(attempt * 1000L) } catch (_: InterruptedException) {
                    // On interrupt, the interrupt flag is set again and the method returns at
                    // once, with this file recorded as "已取消". No later file is tried, and
                    // onProgress is not called for this one.
                    Thread.currentThread().interrupt(); return Result(todo.size, ok, fails + (it.file.name to "已取消"), uploaded) }
                // postOne catches its own request errors, so a failed attempt comes back as a
                // message rather than an exception.
                val (pok, perr, path2) = postOne(it.file, fields)
                if (pok) { success = true; path = path2; break }
                // Only the last attempt's error is kept for fails.
                lastErr = perr
            }
            // On success with an attached manifest, the stored (zero-based) seq is passed to
            // Store.markSegmentUploaded. A blank returned path still counts as ok but adds no
            // Uploaded entry.
            if (success) {
                ok++
                ctx.manifest?.let { m -> Store.markSegmentUploaded(m, it.seq) }
                if (path.isNotBlank()) uploaded += Uploaded(it.file, it.seq, path)
            } else fails += it.file.name to lastErr
            onProgress(idx + 1, todo.size)
        }
        return Result(todo.size, ok, fails, uploaded)
    }

    /**
     * 按 seq 顺序逐片登记已上传的片，最后一片带 is_last=1。
     * @param matchNo 作为 round 上报
     * @param cam  机位，默认 1
     */
    fun notifySegments(
        tournamentId: String, matchupId: String, matchNo: Int, cam: Int = 1, segs: List<Uploaded>
    ): Pair<Boolean, String> {
        // An empty list fails with a message; blank ids fail with an empty message; in both cases
        // nothing is sent.
        if (segs.isEmpty()) return false to "没有可登记的片"
        if (tournamentId.isBlank() || matchupId.isBlank()) return false to ""
        // Sorting puts the highest seq last, so only it carries is_last=1. For example, seqs 2, 0,
        // 1 are sent as 0, 1, 2, with is_last set on 2.
        val list = segs.sortedBy { it.seq }
        list.forEachIndexed { i, seg ->
            val isLast = i == list.size - 1
            val (ok, err) = postForm(
                "https://recorder.example/referee/api/video/segment",
                mapOf(
                    "match_id" to tournamentId,
                    "matchup_id" to matchupId,
                    "file_url" to seg.path,
                    "seq" to seg.seq.toString(),
                    "cam" to cam.toString(),
                    "round" to matchNo.toString(),
                    "is_last" to (if (isLast) 1 else 0).toString()
                )
            )
            // Stops at the first failed registration. Earlier ones stay registered, and the
            // message is prefixed with the 1-based position.
            if (!ok) return false to "${i + 1}$err"
        }
        return true to "已通知后台处理（共 ${list.size}"
    }

    /** 上传单片（不重试），返回 ok/err/path */
    fun uploadSlice(
        ctx: UpContext,
        file: File,
        seq: Int
    ): SliceResult {
        // Same fields as upload, except seq is sent exactly as passed, without the +1, so the
        // caller chooses the numbering.
        val fields = linkedMapOf(
            "mode" to ctx.mode,
            "date" to ctx.date,
            "court" to ctx.court.toString(),
            "session" to ctx.session,
            "seq" to seq.toString()
        )
        if (ctx.mode == "free") {
            fields["group_no"] = ctx.groupNo.toString()
        } else {
            fields["venue_id"] = ctx.venueId.toString()
            fields["matchup_id"] = ctx.matchupId
            fields["match_no"] = ctx.matchNo.toString()
        }
        // A single attempt; there is no retry and no manifest update.
        val (ok, err, path) = postOne(file, fields)
        return SliceResult(ok, err, path)
    }

    /** 登记直播切片；网络异常时返回 (false, 异常信息) */
    fun registerLiveSeg(
        deviceId: String, groupNo: String, court: Int, cam: Int, seq: Int,
        url: String, matchupId: String, round: Int
    ): Pair<Boolean, String> = try {
        // postForm catches errors inside its own try, but it builds the URL and opens the
        // connection before that try. This catch turns those failures into (false, message).
        postForm(
            "https://recorder.example/referee/api/recorder/live/seg",
            mapOf(
                "device_id" to deviceId,
                "group_no" to groupNo,
                "court" to court.toString(),
                "cam" to cam.toString(),
                "seq" to seq.toString(),
                "url" to url,
                "matchup_id" to matchupId,
                "round" to round.toString()
            )
        )
    } catch (e: Exception) {
        Pair(false, e.message ?: "")
    }

    /**
     * 把清单 JSON 作为 "file" 字段 multipart POST 上传，
     * 同时附带 kind/venue_id/date/matchup_id/match_no/court/tournament_id 字段。
     * 返回 (ok, err)。
     */
    @Throws(IOException::class)
    fun notifyPhoneJson(
        ctx: UpContext,
        manifest: File
    ): Pair<Boolean, String> {
        // A missing manifest returns (false, "") without any network access.
        if (!manifest.exists()) return Pair(false, "")
        val tid = ctx.tournamentId; val mid = ctx.matchupId
        if (tid.isBlank() || mid.isBlank()) return Pair(false, "缺少 tournamentId/matchupId")
        // Uses the last seven characters of each id, or the whole id if it is shorter. For
        // example, "ABCDEFGHIJ" becomes "DEFGHIJ".
        val tid7 = tid.takeLast(7); val mid7 = mid.takeLast(7)
        val fieldName = "file"
        val filename  = "${tid7}_${mid7}.json"
        // The boundary text is built from the current time in milliseconds.
        val boundary  = "----reclite" + System.currentTimeMillis()
        // Unlike postOne, no streaming mode or length is set here, and the read timeout is 30 s.
        val c = (URL("").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true
            connectTimeout = CONNECT_TIMEOUT
            readTimeout = 30_000
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        }
        return try {
            // Body order: seven text parts, then the manifest as a file part named "file" with
            // type application/json, then the closing boundary.
            c.outputStream.use { out ->
                fun ln(s: String) = out.write(s.toByteArray(Charsets.UTF_8))
                // Each text part is a boundary line, a Content-Disposition header, a blank line,
                // the value and a CRLF.
                fun fld(name: String, value: String) {
                    ln("--$boundary\r\n")
                    ln("Content-Disposition: form-data; name=\"$name\"\r\n\r\n")
                    ln(value); ln("\r\n")
                }
                fld("kind", "json")
                fld("venue_id", ctx.venueId.toString())
                fld("date", ctx.date)
                fld("matchup_id", mid)
                fld("match_no", ctx.matchNo.toString())
                fld("court", ctx.court.toString())
                fld("tournament_id", tid)
                ln("--$boundary\r\n")
                ln("Content-Disposition: form-data; name=\"$fieldName\"; filename=\"$filename\"\r\n")
                ln("Content-Type: application/json\r\n\r\n")
                FileInputStream(manifest).use { it.copyTo(out) }
                ln("\r\n")
                ln("--$boundary--\r\n")
            }
            // Reading responseCode completes the request and fetches the status.
            val code = c.responseCode
            // 读响应失败时改读错误流，再失败则视为空
            val resp = runCatching { c.inputStream.bufferedReader().use { it.readText() } }
                .getOrElse { runCatching { c.errorStream?.bufferedReader()?.use { it.readText() } ?: "" }.getOrDefault("") }
            // A 2xx status alone is not enough; the parsed JSON body must also carry the success
            // flag checked below.
            if (code in 200..299) {
                val o = runCatching { JSONObject(resp) }.getOrNull()
                if (o?.optBoolean("", false) == true) return Pair(true, "")
                // The error comes from the "error" field, otherwise from the first 120 characters
                // of the raw body.
                return Pair(false, o?.optString("error")?.takeIf { it.isNotBlank() } ?: resp.take(120))
            }
            Pair(false, "json 上传 HTTP $code: $resp")
        } catch (e: Exception) {
            // Exceptions inside the try become (false, message or exception class name). Failures
            // while building the connection above the try still reach the caller, as @Throws
            // declares.
            Pair(false, e.message ?: e.javaClass.simpleName)
        } finally { c.disconnect() }
    }

    // 读成功流失败时改读错误流
    private fun readBody(c: HttpURLConnection): String = try {
        // HttpURLConnection's inputStream throws for error statuses, so the body is then read from
        // errorStream; a null errorStream gives "".
        c.inputStream.bufferedReader().use { it.readText() }
    } catch (e: Exception) {
        c.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
    }

    /**
     * Each key and value is URL-encoded as UTF-8 and joined with "&"; for example, {"a": "x y"}
     * becomes "a=x+y". Success requires a 2xx status and JSON "ok": true. A 2xx response that is
     * not JSON gives (false, "").
     */
    private fun postForm(url: String, fields: Map<String, String>): Pair<Boolean, String> {
        val c = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = CONNECT_TIMEOUT
            readTimeout = 30_000
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        }
        return try {
            val body = fields.entries.joinToString("&") { (k, v) ->
                URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8")
            }
            c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = c.responseCode
            val resp = readBody(c)
            if (code in 200..299) {
                val o = runCatching { JSONObject(resp) }.getOrNull()
                if (o?.optBoolean("ok", false) == true) Pair(true, "")
                else Pair(false, o?.optString("error")?.takeIf { it.isNotBlank() } ?: "")
            } else {
                // For non-2xx statuses only the code is reported; the body that was read is
                // dropped.
                Pair(false, "HTTP $code")
            }
        } catch (e: Exception) {
            Pair(false, e.message ?: "")
        } finally { c.disconnect() }
    }

    /** 上传单个文件（表单字段 + file 字段）。返回 Triple(ok, errMsg, path) */
    private fun postOne(file: File, fields: Map<String, String>): Triple<Boolean, String, String> {
        // The boundary is taken from the clock at call time, so each retry attempt builds a fresh
        // one.
        val boundary = "----reclite" + System.currentTimeMillis()
        val c = (URL(UPLOAD_URL).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = CONNECT_TIMEOUT
            readTimeout = READ_TIMEOUT
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            // The declared length must equal exactly the bytes written below. If the file's size
            // changes in between, the byte count no longer matches, and the resulting exception
            // ends up as a failed attempt.
            setFixedLengthStreamingMode(multipartLength(file, fields, boundary))
        }
        return try {
            // Kotlin's toByteArray() defaults to UTF-8, which matches utf8Length; non-ASCII values
            // such as "已" count as 3 bytes in both places.
            c.outputStream.use { out ->
                val crlf = "\r\n".toByteArray()
                fun ln(s: String) = out.write(s.toByteArray())
                // 普通表单字段（按 key/value 写入）
                for ((k, v) in fields) {
                    ln("--$boundary\r\n")
                    ln("Content-Disposition: form-data; name=\"$k\"\r\n\r\n")
                    ln(v)
                    out.write(crlf)
                }
                // 文件字段
                ln("--$boundary\r\n")
                ln("Content-Disposition: form-data; name=\"file\"; filename=\"${file.name}\"\r\n")
                ln("Content-Type: video/mp4\r\n\r\n")
                // The video is copied from disk into the request stream in chunks rather than
                // loaded whole.
                file.inputStream().use { it.copyTo(out) }
                out.write(crlf)
                ln("--$boundary--\r\n")
                out.flush()
            }
            val code = c.responseCode
            val resp = readBody(c)
            // 成功时读取返回的 path
            if (code in 200..299) {
                // A successful response may carry an empty path; the result is still ok but the
                // path is "".
                val o = runCatching { JSONObject(resp) }.getOrNull()
                if (o?.optBoolean("ok", false) == true) {
                    val path = o.optString("path", "").trim()
                    return Triple(true, "", path)
                }
                val errMsg = o?.optString("error")?.takeIf { it.isNotBlank() } ?: ""
                Triple(false, errMsg, "")
            } else Triple(false, "HTTP $code", "")
        } catch (e: Exception) { Triple(false, e.message ?: "", "") }
        finally { c.disconnect() }
    }

    private fun utf8Length(value: String): Long = value.toByteArray(Charsets.UTF_8).size.toLong()

    /**
     * Adds up the same pieces postOne writes, with 2 bytes for the CRLF after each value and after
     * the file data. For example, with boundary "----reclite1", the field a=b costs 16 + 44 + 1 +
     * 2 = 63 bytes.
     */
    private fun multipartLength(file: File, fields: Map<String, String>, boundary: String): Long {
        var total = 0L
        for ((key, value) in fields) {
            total += utf8Length("--$boundary\r\n")
            total += utf8Length("Content-Disposition: form-data; name=\"$key\"\r\n\r\n")
            total += utf8Length(value)
            total += 2L
        }
        total += utf8Length("--$boundary\r\n")
        total += utf8Length("Content-Disposition: form-data; name=\"file\"; filename=\"${file.name}\"\r\n")
        total += utf8Length("Content-Type: video/mp4\r\n\r\n")
        total += file.length()
        total += 2L
        total += utf8Length("--$boundary--\r\n")
        return total
    }

    // ─── PC 端上传 ───
    /**
     * 把切片、清单目录下的音频（如有）和清单 JSON 上传到 PC 端 <pcBaseUrl>/api/upload。
     * relDir 为空时用 date/mid7/matchNo。
     */
    @Throws(IOException::class)
    fun uploadToPc(
        ctx: UpContext,
        items: List<Item>,
        relDir: String,
        pcBaseUrl: String,
        onlyFailed: Boolean = false,
        onProgress: (done: Int, total: Int) -> Unit
    ): Result {
        // Whitespace is trimmed from the base URL before "/api/upload" is appended.
        val base = pcBaseUrl.trim().trimEnd(*charArrayOf()) + "/api/upload"
        // matchup_id 后 7 位
        val mid7 = ctx.matchupId.takeLast(7)
        // Without relDir, the target folder is built from date, mid7 and matchNo. For example,
        // date "d", matchupId "ABCDEFGHIJ" and matchNo 2 give "d/DEFGHIJ/2".
        val rel = if (relDir.isNotBlank()) relDir.trim(*charArrayOf())
                  else "${ctx.date}/$mid7/${ctx.matchNo}"
        val todo = if (onlyFailed) items.filter { !it.uploaded } else items
        var ok = 0
        val fails = mutableListOf<Pair<String, String>>()
        val uploaded = mutableListOf<Uploaded>()
        // 音频（如有）和清单各占一次进度
        val audioFile = ctx.manifest?.let { manifest ->
            manifest.parentFile?.listFiles()?.firstOrNull {
                it.isFile && it.extension.equals("", ignoreCase = true)
            }
        }
        // Progress steps are the slices plus one for an audio file and one for an existing
        // manifest; for example, 5 slices with both gives 7. The audio file is the first match in
        // listFiles, whose order is not guaranteed.
        val total = todo.size + (if (audioFile != null) 1 else 0) + (ctx.manifest?.let { if (it.exists()) 1 else 0 } ?: 0)
        var done = 0
        todo.forEach { item ->
            val fields = mapOf(
                "" to rel,
                "date" to ctx.date,
                "mid7" to mid7,
                "game_no" to ctx.matchNo.toString(),
                "filename" to item.file.name,
                "kind" to "file"
            )
            // 最多尝试 3 次，失败后间隔递增
            var success = false
            // Unlike upload, success here does not mark the manifest, so the uploaded flags are
            // unchanged by PC uploads.
            var lastErr = ""
            var path = ""
            for (attempt in 0 until MAX_RETRY) {
                if (attempt > 0) try { Thread.sleep(attempt * 1000L) } catch (_: InterruptedException) {
                    // A cancel returns before the audio file and the manifest are sent.
                    Thread.currentThread().interrupt(); return Result(todo.size, ok, fails + (item.file.name to "已取消"), uploaded) }
                val (pok, perr, path2) = postOneTo(base, item.file, fields, "video/mp4")
                if (pok) { success = true; path = path2; break }
                lastErr = perr
            }
            if (success) {
                ok++
                if (path.isNotBlank()) uploaded += Uploaded(item.file, item.seq, path)
            } else fails += item.file.name to lastErr
            // done is shared by the slice, audio and manifest phases, so it ends at total only if
            // all three phases run.
            done++; onProgress(done, total)
        }
        // 音频单次尝试，失败只记日志
        audioFile?.takeIf { it.exists() }?.let { af ->
            val fields = mapOf(
                "" to rel,
                "date" to ctx.date,
                "mid7" to mid7,
                "game_no" to ctx.matchNo.toString(),
                "filename" to af.name,
                "kind" to "audio"
            )
            // A single attempt; the outcome goes only to the log and to progress, never into the
            // Result.
            val (ok, err, _) = postOneTo(base, af, fields, "audio/mp4")
            App.logDiag(if (ok) "uploadToPc 音频 ok: ${af.name}" else "$err")
            done++; onProgress(done, total)
        }
        // 清单同步（失败仅记日志，不计入 fails）
        ctx.manifest?.let { m ->
            if (m.exists()) {
                // The manifest is sent last, after the slices and audio, with kind "json".
                val fields = mapOf(
                    "" to rel,
                    "date" to ctx.date,
                    "mid7" to mid7,
                    "game_no" to ctx.matchNo.toString(),
                    "filename" to m.name,
                    "kind" to "json"
                )
                val (ok, err, _) = postOneTo(base, m, fields, "application/json")
                App.logDiag(if (ok) "uploadToPc json ok: ${m.name}" else "uploadToPc json 失败: $err")
                done++; onProgress(done, total)
            }
        }
        // The Result counts only the slices, so audio or manifest failures never show up in fails.
        return Result(todo.size, ok, fails, uploaded)
    }

    /** 递归遍历 vroot，把扩展名符合的文件（跳过 events.json）按相对目录上传到 PC 端 <pcUrl>/api/upload。
     *  每个文件最多尝试 3 次，仍失败的记入 fails。 */
    @Throws(IOException::class)
    fun syncAllToPc(vroot: File, pcUrl: String, onProgress: (done: Int, total: Int) -> Unit): Result {
        // Same base URL construction as uploadToPc.
        val base = pcUrl.trim().trimEnd(*charArrayOf()) + "/api/upload"
        // 按扩展名筛选
        val all = mutableListOf<File>()
        // walkTopDown visits vroot and every nested directory; only regular files are kept.
        vroot.walkTopDown().forEach { f ->
            if (!f.isFile) return@forEach
            val ext = f.extension.lowercase()
            if (ext in setOf("", "", "") &&
                f.name != "events.json") all += f
        }
        if (all.isEmpty()) return Result(0, 0, emptyList())
        var ok = 0
        val fails = mutableListOf<Pair<String, String>>()
        // rel is the parent folder relative to vroot, written with '/'. For example, /v/a/b/x.mp4
        // under /v gives "a/b"; a file directly in vroot gives "".
        all.forEachIndexed { idx, f ->
            // vroot 下的相对目录
            val rel = f.parentFile?.absolutePath?.removePrefix(vroot.absolutePath)
                ?.trimStart(File.separatorChar)?.replace(File.separatorChar, '/').orEmpty()
            // The MIME type and kind come from the lower-cased extension: json is sent as
            // application/json, and anything not matched earlier as video/mp4 with kind "file".
            val (mime, kind) = when (f.extension.lowercase()) {
                "" -> "audio/mp4" to "audio"
                "json" -> "application/json" to "json"
                else -> "video/mp4" to "file"
            }
            val fields = mapOf(
                "" to rel,
                "filename" to f.name,
                "kind" to kind
            )
            var success = false
            var lastErr = ""
            for (a in 0 until MAX_RETRY) {
                if (a > 0) try { Thread.sleep(a * 1000L) } catch (_: InterruptedException) {
                    // The cancel Result here carries no uploaded list, and total is the full file
                    // count.
                    Thread.currentThread().interrupt(); return Result(all.size, ok, fails + (f.name to "已取消")) }
                val (pok, perr, _) = postOneTo(base, f, fields, mime)
                if (pok) { success = true; break }
                lastErr = perr
            }
            if (success) ok++ else fails += f.name to lastErr
            onProgress(idx + 1, all.size)
        }
        // No paths are collected, so uploaded is always empty.
        return Result(all.size, ok, fails, emptyList())
    }

    /** 通用单文件 multipart 上传，URL/MIME/字段参数化。返回 Triple(ok, errMsg, path) */
    @Throws(IOException::class)
    private fun postOneTo(
        url: String, file: File, fields: Map<String, String>, mime: String
    ): Triple<Boolean, String, String> {
        // Works like postOne, but with a caller-supplied URL and part Content-Type; success still
        // needs a 2xx status and the JSON flag.
        val boundary = "----reclite" + System.currentTimeMillis()
        val c = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true
            connectTimeout = CONNECT_TIMEOUT; readTimeout = READ_TIMEOUT
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            // The length must come from the MIME-aware calculator, since the Content-Type line
            // changes the byte count.
            setFixedLengthStreamingMode(multipartLengthWithMime(file, fields, boundary, mime))
        }
        return try {
            c.outputStream.use { out ->
                val crlf = "\r\n".toByteArray()
                fun ln(s: String) = out.write(s.toByteArray())
                for ((k, v) in fields) {
                    ln("--$boundary\r\n")
                    ln("Content-Disposition: form-data; name=\"$k\"\r\n\r\n")
                    ln(v); out.write(crlf)
                }
                ln("--$boundary\r\n")
                ln("Content-Disposition: form-data; name=\"file\"; filename=\"${file.name}\"\r\n")
                ln("Content-Type: $mime\r\n\r\n")
                file.inputStream().use { it.copyTo(out) }
                out.write(crlf)
                ln("--$boundary--\r\n"); out.flush()
            }
            val code = c.responseCode
            val resp = readBody(c)
            if (code in 200..299) {
                val o = runCatching { JSONObject(resp) }.getOrNull()
                if (o?.optBoolean("", false) == true) Triple(true, "", o.optString("path", "").trim())
                else Triple(false, o?.optString("error")?.takeIf { it.isNotBlank() } ?: "", "")
            } else Triple(false, "HTTP $code", "")
        } catch (e: Exception) { Triple(false, e.message ?: "", "") }
        finally { c.disconnect() }
    }

    /**
     * Identical to multipartLength except for the Content-Type line. With mime "video/mp4" both
     * give the same total.
     */
    private fun multipartLengthWithMime(
        file: File, fields: Map<String, String>, boundary: String, mime: String
    ): Long {
        var total = 0L
        for ((key, value) in fields) {
            total += utf8Length("--$boundary\r\n")
            total += utf8Length("Content-Disposition: form-data; name=\"$key\"\r\n\r\n")
            total += utf8Length(value)
            total += 2L
        }
        total += utf8Length("--$boundary\r\n")
        total += utf8Length("Content-Disposition: form-data; name=\"file\"; filename=\"${file.name}\"\r\n")
        total += utf8Length("Content-Type: $mime\r\n\r\n")
        total += file.length()
        total += 2L
        total += utf8Length("--$boundary--\r\n")
        return total
    }
}
