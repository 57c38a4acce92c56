/*
 * Lays out where recordings go on disk, names video slices, audio and manifests, and keeps a JSON
 * manifest per session or match up to date. A recorder would first pick a directory with outDir,
 * then create the manifest with ensureManifest, then add each finished slice with appendSegment
 * and the audio with appendAudio. Uploads later flip flags with markSegmentUploaded and
 * markAudioUploaded, and list screens read them back through uploadStatusOf. Each manifest update
 * re-reads the whole JSON file, changes it and writes it back, ignoring failures, so concurrent
 * writers to one manifest can overwrite each other's changes.
 */
package com.zalsanix.shipinluzhi

import android.content.Context
import android.os.Environment
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import kotlin.random.Random

/**
 * 录制产物目录与命名管理。
 *
 * 目录层级：
 *   {Movies}/media-archive.example/video/{YYYYMMDD}/{tid7}/{court}/{court_seq}_{mid7}/
 *     {YYYYMMDD}_{tid4}_{court}_{court_seq}_{mid4}_01.mp4    ← 视频切片
 *     {YYYYMMDD}_{tid4}_{court}_{court_seq}_{mid4}.m4a       ← 音频
 *     {YYYYMMDD}_{tid4}_{court}_{court_seq}_{mid4}.json      ← manifest（边录边写）
 */
object Store {

    /** 当前赛次上下文，文件名与目录均由其字段拼出。 */
    data class MatchCtx(
        val matchupId: String,
        val matchNo: Int,
        val court: Int,
        val date: String,
        val venueId: Int = 0,
        val tournamentId: String = "",
        /** 第几盘。 */
        val gameNo: Int = 1,
        /** 本场地第几场（1-based）；<= 0 时由 courtSeqEff 退回 matchNo。 */
        val courtSeq: Int = 0,
    ) {
        /** mid7：赛次ID 末 7 位。 */
        val mid7: String
            get() = if (matchupId.length > 7) matchupId.takeLast(7) else matchupId
        /** tid7：赛事ID 末 7 位。 */
        val tid7: String
            get() = if (tournamentId.length > 7) tournamentId.takeLast(7) else tournamentId
        /** tid4：赛事ID 末 4 位。 */
        val tid4: String
            get() = if (tournamentId.length > 4) tournamentId.takeLast(4) else tournamentId
        /** mid4：赛次ID 末 4 位。 */
        val mid4: String
            get() = if (matchupId.length > 4) matchupId.takeLast(4) else matchupId
        /** 生效的 court_seq（<= 0 退回 matchNo）。 */
        val courtSeqEff: Int
            get() = if (courtSeq > 0) courtSeq else matchNo
    }

    /**
     * These formatters use the default time zone, so every *_local field and every date or time
     * part of a name is in device-local time; Locale.US keeps the digits ASCII.
     */
    private val FMT_DATE = SimpleDateFormat("yyyyMMdd", Locale.US)
    private val FMT_TIME = SimpleDateFormat("HHmmss", Locale.US)
    private val FMT_FULL = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    /**
     * 26 letters plus 10 digits gives 36 symbols, so a 4-character session id has 36^4 = 1,679,616
     * possible values.
     */
    private val ALPHABET: List<Char> = ('A'..'Z') + ('0'..'9')

    /** 文件名基段：{YYYYMMDD}_{tid4}_{court}_{court_seq}_{mid4}。
     *  tid4 为赛事ID 末4位、mid4 为赛次ID 末4位；court_seq 取 courtSeqEff。 */
    fun matchFileBase(m: MatchCtx): String =
        "${m.date}_${m.tid4}_${m.court}_${m.courtSeqEff}_${m.mid4}"

    /** 新 session id：4 位大写字母与数字随机组合。 */
    fun newSessionId(): String =
        (1..4).map { ALPHABET[Random.nextInt(ALPHABET.size)] }.joinToString("")

    /** 本地日期文件夹名，例如 20260712。 */
    fun dateFolder(epochMs: Long = System.currentTimeMillis()): String =
        FMT_DATE.format(Date(epochMs))

    /** 录制产物目录：{Movies}/media-archive.example/video/...
     *  传入 match 时下沉到 {date}/{tid7}/{court}/{court_seq}_{mid7}/；
     *  未设赛次上下文时退化到纯日期目录。目录不存在自动创建。 */
    fun outDir(ctx: Context, epochMs: Long = System.currentTimeMillis(),
               match: MatchCtx? = null): File {
        // getExternalFilesDir can return null when shared storage is unavailable, so this falls
        // back to Movies under internal storage.
        val base = ctx.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
            ?: File(ctx.filesDir, Environment.DIRECTORY_MOVIES)
        // In match mode the path comes only from match.date, and epochMs is ignored. For example,
        // tournamentId "T0012345", court 3, courtSeq 0, matchNo 5 and matchupId "123456789" give
        // {date}/0012345/3/5_3456789.
        val rel = if (match != null)
            "media-archive.example/video/${match.date}/${match.tid7}/${match.court}/${match.courtSeqEff}_${match.mid7}"
        else
            "media-archive.example/video/${dateFolder(epochMs)}"
        val dir = File(base, rel)
        // The result of mkdirs is not checked, so callers can get back a directory that does not
        // exist.
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    /** 下一个编号 = 目录下纯数字子目录名的最大值 + 1（无则 1）。
     *  例：目录 1/2/3 → 4；目录 1/2/5 → 6。 */
    fun nextGameNo(dir: File): Int {
        // A missing directory makes listFiles return null and the result becomes 1. Negative names
        // parse too but are raised to 0, so a directory whose only numeric child is "-3" also
        // yields 1.
        val maxExisting = dir.listFiles()
            ?.filter { it.isDirectory }
            ?.mapNotNull { it.name.toIntOrNull() }
            ?.maxOrNull()?.coerceAtLeast(0) ?: 0
        return maxExisting + 1
    }

    /** 赛次目录：{videoRoot}/{date}/{matchupId 末7位}/。 */
    fun matchupRoot(ctx: Context, matchupId: String, date: String): File =
        File(videoRoot(ctx), "$date/${matchupId.takeLast(7)}")

    /** 视频根目录 {Movies}/media-archive.example/video。 */
    fun videoRoot(ctx: Context): File {
        // This uses the same base fallback as outDir, so every directory outDir returns lies under
        // this root.
        val base = ctx.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
            ?: File(ctx.filesDir, Environment.DIRECTORY_MOVIES)
        return File(base, "media-archive.example/video")
    }

    /** 切片视频文件名。
     *  匹配模式：{matchFileBase}_{NN:02}.mp4；
     *  非匹配模式：{YYYYMMDD}_{HHmmss}_{HHmmss}_{sessionId}.mp4。 */
    fun sliceName(sessionId: String, startEpochMs: Long, endEpochMs: Long,
                  seq: Int = 0, match: MatchCtx? = null): String =
        if (match != null)
            "${matchFileBase(match)}_${"%02d".format(seq + 1)}.mp4"
        else
            "${FMT_DATE.format(Date(startEpochMs))}_" +
            "${FMT_TIME.format(Date(startEpochMs))}_" +
            "${FMT_TIME.format(Date(endEpochMs))}_$sessionId.mp4"

    /** 音频文件名。
     *  匹配：{matchFileBase}.m4a；非匹配：audio_{YYYYMMDD}_{HHmmss}_{sessionId}.m4a。 */
    fun audioName(sessionId: String, match: MatchCtx? = null, startEpochMs: Long = 0L): String =
        if (match != null)
            "${matchFileBase(match)}.m4a"
        else
            "audio_${FMT_DATE.format(Date(startEpochMs))}_${FMT_TIME.format(Date(startEpochMs))}_$sessionId.m4a"

    /** 该场的 manifest 文件（边录边写，记录 session_id / 赛次 / 分段元数据）。 */
    fun manifestFile(dir: File, sessionId: String, match: MatchCtx? = null): File =
        if (match != null) File(dir, "${matchFileBase(match)}.json")
        else File(dir, "manifest_$sessionId.json")

    /** 建 manifest 骨架（已存在则直接返回）。
     *  - role / clock_offset_ms：本端角色与时钟偏移
     *  - match_start_epoch_ms / match_start_at_local：仅 matchStartEpochMs > 0 时写入
     *  写入失败忽略。 */
    fun ensureManifest(dir: File, sessionId: String, court: Int?, startEpochMs: Long,
                       width: Int, height: Int, fps: Int, bitrate: Int,
                       match: MatchCtx? = null, matchStartEpochMs: Long = 0L,
                       role: String = "BOTH", clockOffsetMs: Long = 0L): File {
        // In match mode the name leaves out sessionId, so a later session for the same match
        // reuses this file and keeps the first session_id and settings.
        val f = manifestFile(dir, sessionId, match)
        // An existing manifest is returned untouched, so the arguments of any later call are not
        // applied.
        if (f.exists()) return f
        val root = JSONObject().apply {
            put("session_id", sessionId)
            // With org.json, putting a Kotlin null would drop the key, so JSONObject.NULL keeps
            // "court" present as an explicit null.
            put("court", court ?: JSONObject.NULL)
            put("start_epoch_ms", startEpochMs)
            if (matchStartEpochMs > 0L) {
                put("match_start_epoch_ms", matchStartEpochMs)
                put("match_start_at_local", FMT_FULL.format(Date(matchStartEpochMs)))
            }
            if (match != null) put("match", JSONObject().apply {
                put("matchup_id", match.matchupId)
                put("mid7", match.mid7)
                put("match_no", match.matchNo)
                put("court", match.court)
                // court_seq 取生效值（未设时退回 matchNo）
                put("court_seq", match.courtSeqEff)
                put("date", match.date)
                put("venue_id", match.venueId)
                put("tournament_id", match.tournamentId)
            })
            put("start_at_local", FMT_FULL.format(Date(startEpochMs)))
            put("role", role)
            put("clock_offset_ms", clockOffsetMs)
            put("video", JSONObject().apply {
                put("width", width); put("height", height)
                put("fps", fps); put("bitrate", bitrate)
            })
            put("segments", JSONArray())
        }
        // If the write fails, the returned File may not exist, and later appendSegment or
        // appendAudio calls then fail to parse it and return without effect.
        runCatching { f.writeText(root.toString(2)) }
        return f
    }

    /** 把本盘事件列表连同赛次信息写入 dir/events.json。
     *  events 为 null 或写入失败时返回 null，否则返回写出的文件。 */
    fun writeEventsJson(dir: File, match: MatchCtx?, gameNo: Int,
                        events: JSONArray?, clockOffsetMs: Long): File? {
        // A null events list means nothing is written and the directory is not created.
        events ?: return null
        val root = JSONObject().apply {
            put("schema", "zalsanix.game.v1")
            put("game_no", gameNo)
            put("clock_offset_ms", clockOffsetMs)
            put("fetched_at_local", FMT_FULL.format(Date()))
            if (match != null) {
                put("matchup_id", match.matchupId)
                put("mid7", match.mid7)
                put("match_no", match.matchNo)
                put("date", match.date)
                put("court", match.court)
                put("venue_id", match.venueId)
                put("tournament_id", match.tournamentId)
            }
            put("events", events)
        }
        // The name is fixed, so each call overwrites the previous game's file in the same dir;
        // listManifests excludes this name.
        val f = File(dir, "events.json")
        return runCatching {
            // mkdirs runs inside runCatching, so a directory that cannot be created shows up as a
            // failed write and a null result.
            dir.mkdirs()
            f.writeText(root.toString(2))
            f
        }.getOrNull()
    }

    /** 把本盘比分（events 非空时）与双方队名、队员合并进该场 manifest。
     *  返回是否写入成功。 */
    fun mergeScoresIntoManifest(dir: File, match: MatchCtx?, gameNo: Int,
                                events: JSONArray?, teamA: String, teamB: String,
                                playersA: List<String>, playersB: List<String>): Boolean {
        // 只有匹配模式的 manifest（matchFileBase 命名）可合并
        match ?: return false
        // This path matches what manifestFile builds in match mode, so it finds the manifest that
        // ensureManifest created.
        val f = File(dir, matchFileBase(match) + ".json")
        // A missing or unparsable manifest returns false without creating one.
        val root = runCatching { JSONObject(f.readText()) }.getOrNull() ?: return false
        return try {
            // When events is null, only the team names and players are merged and any earlier
            // scores are kept.
            if (events != null) {
                root.put("scores", events)
                root.put("game_no", gameNo)
                root.put("scores_fetched_at_local", FMT_FULL.format(Date()))
            }
            // match 节点追加双方队名与队员
            val m = root.optJSONObject("match") ?: JSONObject()
            m.put("team_a_name", teamA)
            m.put("team_b_name", teamB)
            m.put("team_a_players", JSONArray(playersA))
            m.put("team_b_players", JSONArray(playersB))
            root.put("match", m)
            // Any exception while putting or writing, including the write itself, becomes false.
            f.writeText(root.toString(2)); true
        } catch (_: Throwable) { false }
    }

    /** 分段切换时追加一条 segment 到 manifest。 */
    fun appendSegment(manifest: File, file: File, seq: Int,
                      startEpochMs: Long, endEpochMs: Long, bytes: Long) {
        // A manifest that is missing or invalid makes this return silently, so the slice goes
        // unrecorded.
        val root = runCatching { JSONObject(manifest.readText()) }
            .getOrNull() ?: return
        // Segments are appended with no check on seq, so calling twice for the same seq stores two
        // entries.
        val arr = root.optJSONArray("segments") ?: JSONArray()
        arr.put(JSONObject().apply {
            put("seq", seq)
            put("file", file.name)
            put("start_epoch_ms", startEpochMs)
            put("end_epoch_ms", endEpochMs)
            put("start_at_local", FMT_FULL.format(Date(startEpochMs)))
            put("end_at_local", FMT_FULL.format(Date(endEpochMs)))
            // For example, a start of 1000 and an end of 61000 give duration_ms 60000; the value
            // is negative if the arguments are swapped.
            put("duration_ms", endEpochMs - startEpochMs)
            put("bytes", bytes)
            put("uploaded", false)
        })
        root.put("segments", arr)
        root.put("updated_at", FMT_FULL.format(Date()))
        // 写失败忽略，不影响录制
        runCatching { manifest.writeText(root.toString(2)) }
    }

    /** 记录音频文件到 manifest。 */
    fun appendAudio(manifest: File, file: File,
                    startEpochMs: Long, endEpochMs: Long, bytes: Long) {
        val root = runCatching { JSONObject(manifest.readText()) }
            .getOrNull() ?: return
        // Each manifest holds a single audio object, and a second call replaces the first entry,
        // upload flags included.
        root.put("audio", JSONObject().apply {
            put("file", file.name)
            put("start_epoch_ms", startEpochMs)
            put("end_epoch_ms", endEpochMs)
            put("start_at_local", FMT_FULL.format(Date(startEpochMs)))
            put("end_at_local", FMT_FULL.format(Date(endEpochMs)))
            put("duration_ms", endEpochMs - startEpochMs)
            put("bytes", bytes)
            put("uploaded", false)
        })
        root.put("updated_at", FMT_FULL.format(Date()))
        runCatching { manifest.writeText(root.toString(2)) }
    }

    /** 是否已记录音频文件。 */
    fun hasAudio(manifest: File): Boolean {
        // An unreadable manifest counts as having no audio.
        val root = runCatching { JSONObject(manifest.readText()) }.getOrNull() ?: return false
        return root.has("audio")
    }

    /** 标记音频已上传。 */
    fun markAudioUploaded(manifest: File) {
        val root = runCatching { JSONObject(manifest.readText()) }.getOrNull() ?: return
        // Without an audio entry nothing is written, and updated_at stays unchanged.
        val a = root.optJSONObject("audio") ?: return
        a.put("uploaded", true)
        a.put("uploaded_at", FMT_FULL.format(Date()))
        root.put("audio", a)
        root.put("updated_at", FMT_FULL.format(Date()))
        runCatching { manifest.writeText(root.toString(2)) }
    }

    /** 把 manifest 里指定 seq 的分段标记为已上传。 */
    fun markSegmentUploaded(manifest: File, seq: Int) {
        val root = runCatching { JSONObject(manifest.readText()) }
            .getOrNull() ?: return
        val arr = root.optJSONArray("segments") ?: return
        // Every entry whose seq matches is marked, not just the first; entries without seq read as
        // -1.
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            if (o.optInt("seq", -1) == seq) {
                o.put("uploaded", true)
                o.put("uploaded_at", FMT_FULL.format(Date()))
            }
        }
        // The array is edited in place, so putting it back only keeps the structure explicit.
        root.put("segments", arr)
        root.put("updated_at", FMT_FULL.format(Date()))
        runCatching { manifest.writeText(root.toString(2)) }
    }

    /** 列出该目录下所有 manifest（排除 events.json）。 */
    fun listManifests(dir: File): List<File> =
        dir.listFiles()
            ?.filter { it.isFile && it.name.endsWith(".json") && it.name != "events.json" }
            ?: emptyList()

    /** 扫目录的所有 manifest，得到 {segment_filename → uploaded} 映射，供列表渲染上传状态。 */
    fun uploadStatusOf(dir: File): Map<String, Boolean> {
        // Keys are bare file names from the "file" fields, so slices with the same name in
        // different manifests share one key, and whichever manifest listFiles returns last wins.
        val map = HashMap<String, Boolean>()
        for (m in listManifests(dir)) {
            val root = runCatching { JSONObject(m.readText()) }.getOrNull() ?: continue
            val arr = root.optJSONArray("segments") ?: continue
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val name = o.optString("file", "")
                if (name.isNotBlank()) map[name] = o.optBoolean("uploaded", false)
            }
        }
        // 音频也进同一张映射，列表渲染上传状态一并覆盖。
        for (m in listManifests(dir)) {
            val root = runCatching { JSONObject(m.readText()) }.getOrNull() ?: continue
            val audio = root.optJSONObject("audio") ?: continue
            val name = audio.optString("file", "")
            if (name.isNotBlank()) map[name] = audio.optBoolean("uploaded", false)
        }
        return map
    }

    /** 按片段文件名反查其 manifest 里的 session_id；找不到返回 null。 */
    fun sessionIdOf(dir: File, sliceName: String): String? {
        for (m in listManifests(dir)) {
            val root = runCatching { JSONObject(m.readText()) }.getOrNull() ?: continue
            val arr = root.optJSONArray("segments") ?: continue
            for (i in 0 until arr.length()) {
                // The first manifest in listFiles order that lists this slice decides the result.
                if (arr.optJSONObject(i)?.optString("file", "") == sliceName)
                    // A manifest without session_id gives an empty string, which is different from
                    // the null returned when no manifest lists the slice.
                    return root.optString("session_id", "")
            }
        }
        return null
    }

    /** 列出该目录下的切片文件，按文件名排序。 */
    fun listSegments(dir: File): List<File> =
        dir.listFiles()
            ?.filter { it.isFile && it.name.endsWith(".mp4", ignoreCase = true) }
            ?.sortedBy { it.name } ?: emptyList()

    /** 该目录下是否还有任何媒体文件（含子目录）。 */
    fun hasMediaAnywhere(dir: File): Boolean =
        dir.walkTopDown().any {
            // walkTopDown includes dir itself and every nested level, so media anywhere below
            // keeps the whole chain.
            it.isFile && (it.extension.equals("mp4", true) ||
                it.extension.equals("m4a", true))
        }

    /** 从 dir 向上逐级删除不含媒体文件的目录，到 stopRoot（不删）、null 或不存在的目录为止。
     *  delete() 失败忽略。 */
    fun pruneEmptyDirsUpTo(dir: File?, stopRoot: File) {
        // The walk moves upward through parentFile, so stopRoot must be an ancestor of dir,
        // compared by path equality, or the loop only stops at a directory that has media, is
        // missing, or at the filesystem root.
        var d = dir
        while (d != null && d != stopRoot && d.exists() && !hasMediaAnywhere(d)) {
            // File.delete removes a directory only if it is empty, so a directory that still
            // holds, say, a manifest stays on disk while the loop keeps climbing.
            runCatching { d.delete() }
            d = d.parentFile
        }
    }

    /** 列出目录下所有媒体文件（.mp4 + .m4a 音频），按文件名排序。 */
    fun listMedia(dir: File): List<File> =
        dir.listFiles()
            ?.filter { it.isFile && (it.name.endsWith(".mp4", true) || it.name.endsWith(".m4a", true)) }
            ?.sortedBy { it.name } ?: emptyList()

    /** 目录下媒体文件总字节数。 */
    fun totalBytes(dir: File): Long = listMedia(dir).sumOf { it.length() }
}
