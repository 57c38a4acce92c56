/*
 * Calls a referee match server over HTTP GET with JSON responses. load checks the match code and
 * password, reads the tournament and its court list, then fetches the first court's matchups,
 * which are parsed into Matchup values sorted by match_no. The pick helpers choose which matchup
 * to show, gameNoOf derives the current game number from score events and caches it for 20
 * seconds, and syncClockMs estimates the server-minus-phone clock offset. Every JSON request goes
 * through httpGet, which throws a RuntimeException carrying the server's error text on a non-2xx
 * status.
 */
package com.zalsanix.shipinluzhi

import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * 调服务器：校验比赛号/密码，拉对阵表、比分事件和服务器时间。
 */
object MatchApi {

    /**
     * Every endpoint, including the Date-header fallback in syncClockMs, is built on this prefix.
     */
    private const val BASE = "https://match-server.example/referee"

    /** 比赛信息 + 第一个场地的对阵表 */
    data class MatchInfo(
        val accessCode: String,
        val tournamentId: String,
        val name: String,
        val date: String,
        val venueId: Int,
        val venueName: String,
        val courts: List<Int>,
        val matchups: List<Matchup>
    ) {
        // 默认局用 pickCurrent 选
        fun currentMatchup(): Matchup? = pickCurrent(matchups)
        /**
         * Keeps the server's court order, so court 3 becomes "场地 3".
         */
        fun courtList(): List<String> = courts.map { "场地 $it" }
    }

    /** 一局对阵 */
    data class Matchup(
        val id: String,
        val matchNo: Int,
        val status: String,
        val teamA: String,
        val teamB: String,
        val scoreA: Int = 0,
        val scoreB: Int = 0,
        val playersA: List<String> = emptyList(),
        val playersB: List<String> = emptyList(),
        val startedAt: String = "",
        val entered: Boolean = false
    ) {
        /** id 的后 7 位 */
        val mid7: String
            get() = if (id.length > 7) id.takeLast(7) else id

        /**
         * Unknown status strings are shown raw instead of being dropped.
         */
        fun statusText(): String = when (status) {
            "ongoing" -> "进行中"
            "paused" -> "暂停"
            "pending" -> "未开始"
            "coin" -> "挑边中"
            "done" -> "已结束"
            "end_prompt" -> "待结束"
            else -> status
        }

        fun label(): String = "第 $matchNo 局 · ${statusText()}"

        /**
         * Blank names become "?", so teamA "" and teamB "X" give "? vs X".
         */
        fun teams(): String = "${teamA.ifBlank { "?" }} vs ${teamB.ifBlank { "?" }}"

        /**
         * With teamA "Red" and players ["Li","Wang"] this gives "Red Li/Wang". A blank team
         * becomes "A 方", and an empty player list leaves just the name.
         */
        fun sideA(): String = buildString {
            append(teamA.ifBlank { "A 方" })
            if (playersA.isNotEmpty()) append(" " + playersA.joinToString("/"))
        }

        fun sideB(): String = buildString {
            append(teamB.ifBlank { "B 方" })
            if (playersB.isNotEmpty()) append(" " + playersB.joinToString("/"))
        }

        fun scoreText(): String = "$scoreA : $scoreB"

        /** record_started_at 转毫秒；空或解析失败返回 0 */
        fun startedEpochMs(): Long {
            // Blank, unparsable or null-parse input all yield 0. The string is read in the
            // device's default time zone, and a new formatter is built on each call.
            if (startedAt.isBlank()) return 0L
            return runCatching {
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(startedAt)?.time ?: 0L
            }.getOrDefault(0L)
        }
    }

    /**
     * 正在打 = status ongoing。
     * 没有就返回 null，千万别拿第一局顶。
     */
    fun pickLive(list: List<Matchup>): Matchup? =
        list.firstOrNull { it.status == "ongoing" }

    /** 第一个已点“进入本局”（entered）的对阵；没有返回 null */
    fun pickEntered(list: List<Matchup>): Matchup? =
        list.firstOrNull { it.entered }

    /**
     * 进局弹窗默认盯哪一局。
     * 按 match_no：有挑边中/进行中/暂停/待结束先选最早的；否则有未开始选最早的；
     * 否则选最后一局展示结果。空就返回 null。
     */
    fun pickCurrent(list: List<Matchup>): Matchup? {
        if (list.isEmpty()) return null
        // Active means coin toss, ongoing, paused or awaiting end. Statuses {1 done, 2 paused, 3
        // ongoing} pick match 2, {1 done, 2 pending, 3 pending} pick 2, and all done picks the
        // highest match_no. On equal match_no the earlier list entry wins.
        val activeSide = list.filter {
            it.status == "coin" || it.status == "ongoing" || it.status == "paused" || it.status == "end_prompt"
        }
        if (activeSide.isNotEmpty()) return activeSide.minByOrNull { it.matchNo }
        val pending = list.filter { it.status == "pending" }
        if (pending.isNotEmpty()) return pending.minByOrNull { it.matchNo }
        return list.maxByOrNull { it.matchNo }   // 全结束：看最后一局结果
    }

    /** @throws RuntimeException 比赛号/密码不对、没对阵表 都往外扔「人话」原因 */
    fun load(code: String, pwd: String): MatchInfo {
        // Both values are URL-encoded. httpGet exceptions for network failure, HTTP errors or bad
        // JSON propagate out of load.
        val j = httpGet("$BASE/api/courts?code=${enc(code)}&pwd=${enc(pwd)}")
        // A missing "ok" counts as failure, and the server's "error" text is preferred over the
        // default message.
        if (!j.optBoolean("ok", false)) {
            throw RuntimeException(j.optString("error", "比赛号或密码不对"))
        }
        val t = j.optJSONObject("tournament") ?: throw RuntimeException("接口没返回比赛信息")
        // Entries that are not integers are dropped, so an array holding only bad entries also
        // triggers the no-matchups error below.
        val courts = parseIntArray(j.optJSONArray("courts"))
        if (courts.isEmpty()) throw RuntimeException("这场比赛还没有对阵表（局），请先在裁判端生成对阵表")
        // A missing or blank date falls back to Store.dateFolder().
        val date = t.optString("date", "").ifBlank { Store.dateFolder() }
        // Only the first court's matchups are loaded here. Other courts need a separate
        // loadMatchups call.
        val firstCourt = courts.first()
        return MatchInfo(
            accessCode = code,
            tournamentId = t.optString("id", ""),
            name = t.optString("name", ""),
            date = date,
            venueId = t.optInt("venue_id", 0),
            venueName = t.optString("venue_name", ""),
            courts = courts,
            matchups = loadMatchups(code, firstCourt)
        )
    }

    /** 拉某个场地的对阵表，按 match_no 升序 */
    fun loadMatchups(code: String, court: Int): List<Matchup> {
        // Only the code is sent, not the password. A missing "matchups" array returns an empty
        // list rather than an error.
        val j = httpGet("$BASE/api/matchups?code=${enc(code)}&court=$court")
        val arr = j.optJSONArray("matchups") ?: return emptyList()
        val out = ArrayList<Matchup>()
        for (i in 0 until arr.length()) {
            val m = arr.optJSONObject(i) ?: continue
            val id = m.optString("id", "")
            // Non-object entries and entries without an id are also skipped.
            if (id.isBlank()) continue // 没有 id 的跳过
            out.add(
                Matchup(
                    id = id,
                    matchNo = m.optInt("match_no", 0),
                    status = m.optString("status", "pending"),
                    teamA = m.optString("team_a_name", ""),
                    teamB = m.optString("team_b_name", ""),
                    scoreA = m.optInt("score_a", 0),
                    scoreB = m.optInt("score_b", 0),
                    playersA = parseStrArray(m.optJSONArray("team_a_players")),
                    playersB = parseStrArray(m.optJSONArray("team_b_players")),
                    startedAt = m.optString("record_started_at", ""),
                    entered = m.optBoolean("entered", false)
                )
            )
        }
        // The sort is stable, so equal match_no values keep server order. A missing match_no
        // defaults to 0 and sorts first.
        return out.sortedBy { it.matchNo }
    }

    /** 服务端 team_*_players 是 JSON 数组，取出非空的名字 */
    private fun parseStrArray(arr: JSONArray?): List<String> {
        if (arr == null) return emptyList()
        val out = ArrayList<String>()
        for (i in 0 until arr.length()) {
            val v = arr.optString(i, "")
            // Blank names are dropped, so the result can be shorter than the array.
            if (v.isNotBlank()) out.add(v)
        }
        return out
    }

    private fun parseIntArray(arr: JSONArray?): List<Int> {
        if (arr == null) return emptyList()
        val out = ArrayList<Int>()
        // Entries that getInt cannot read as an int throw, and runCatching turns that into a skip.
        for (i in 0 until arr.length()) runCatching { out.add(arr.getInt(i)) }
        return out
    }

    // ============== 实时比分 ==============

    /** 取这一局的比分事件；请求失败返回 null */
    fun fetchScoreEvents(matchupId: String): JSONArray? =
        runCatching {
            // Any failure (network, HTTP status, JSON) or a missing "events" key yields null.
            httpGet("${BASE}/api/video/score_events?matchup_id=${enc(matchupId)}").optJSONArray("events")
        }.getOrNull()

    // 缓存：同一 matchup 20 秒内不重复拉事件流（值 = 取数时刻 to 局号）
    private val gameNoCache = HashMap<String, Pair<Long, Int>>()

    /** 当前局号；matchupId 为空返回 1，拿不到事件返回 0 */
    fun gameNoOf(matchupId: String): Int {
        // A blank id returns 1 without any request.
        if (matchupId.isBlank()) return 1
        val now = System.currentTimeMillis()
        // The lock covers only the lookup. The fetch runs outside it, so two callers that miss
        // together both fetch and the later write wins.
        synchronized(gameNoCache) {
            val hit = gameNoCache[matchupId]
            if (hit != null && now - hit.first < 20_000L) return hit.second
        }
        val gn = gameNoFromEvents(fetchScoreEvents(matchupId))
        // A result of 0 is not cached, so the next call fetches again.
        if (gn > 0) {
            synchronized(gameNoCache) { gameNoCache[matchupId] = now to gn }
            return gn
        }
        return 0
    }

    /**
     * 从事件流推算当前局号：跳过已删除/已撤销的事件，
     * 任一方比分比上一条小就算进入下一局。
     */
    fun gameNoFromEvents(events: JSONArray?): Int {
        // A non-empty array whose events are all skipped still returns 1.
        if (events == null || events.length() == 0) return 0  // 没有事件返回 0
        var last = -1
        var lastB = -1
        var g = 1
        for (i in 0 until events.length()) {
            val ev = events.optJSONObject(i) ?: continue
            if (ev.optInt("is_deleted", 0) == 1 || ev.optInt("is_revoked", 0) == 1) continue
            val a = ev.optInt("score_a", -1)
            val b = ev.optInt("score_b", -1)
            if (a < 0 || b < 0) continue
            // The last >= 0 guard stops the first valid event from counting. Scores
            // (1,0),(2,0),(0,0),(0,1) give 2, because (0,0) drops a from 2.
            if (last >= 0 && (a < last || b < lastB)) g++
            last = a
            lastB = b
        }
        return g
    }

    /**
     * 服务器时钟与手机时钟之差（毫秒，正=服务器快）。
     * 先问 /api/time；失败再用 HTTP Date 头兜底（秒级）。都拿不到返回 null。
     */
    fun syncClockMs(): Long? {
        try {
            // A missing or non-positive server_time_ms falls through to the Date header. Local
            // time is read after the response, so request latency is included: server 1000500
            // against local 1000000 gives +500.
            val sv = httpGet("${BASE}/api/time").optLong("server_time_ms", 0L)
            if (sv > 0) return sv - System.currentTimeMillis()
        } catch (_: Throwable) { /* 落到 Date 头兜底 */ }
        return try {
            // A dummy code is sent only to get a response's Date header; the body is never read.
            val c = URL("${BASE}/api/courts?code=0&pwd=0").openConnection() as HttpURLConnection
            c.connectTimeout = Config.API_CONNECT_TIMEOUT; c.readTimeout = Config.API_READ_TIMEOUT; c.requestMethod = "GET"
            c.setRequestProperty("Cache-Control", "no-cache")
            val t0 = System.currentTimeMillis()
            c.connect()
            val dh = c.getHeaderField("Date")
            val t1 = System.currentTimeMillis()
            c.disconnect()
            // This return exits syncClockMs with null.
            if (dh.isNullOrBlank()) return null
            // Assumes the header was stamped midway. With t0=1000, t1=1400 and Date 5000, mid is
            // 1200 and the offset is 3800. Date has one-second resolution.
            val mid = (t0 + t1) / 2
            SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(dh)?.let { it.time - mid }
        } catch (_: Throwable) { null }
    }

    private fun httpGet(url: String): JSONObject {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = Config.API_CONNECT_TIMEOUT
        conn.readTimeout = Config.API_READ_TIMEOUT
        conn.instanceFollowRedirects = true
        conn.requestMethod = "GET"
        conn.setRequestProperty("Cache-Control", "no-cache")
        try {
            // Reading responseCode sends the request.
            val code = conn.responseCode
            // HttpURLConnection throws from inputStream on error statuses, so the body then comes
            // from errorStream, or "" if that is null.
            val body = try {
                InputStreamReader(conn.inputStream, Charsets.UTF_8).buffered().use { it.readText() }
            } catch (e: Exception) {
                // 读不到正文时改读 errorStream
                conn.errorStream?.let { InputStreamReader(it, Charsets.UTF_8).buffered().use { r -> r.readText() } } ?: ""
            }
            if (code !in 200..299) {
                // A blank or unparsable error body falls back to "连接失败 HTTP <code>".
                val msg = runCatching { JSONObject(body).optString("error") }.getOrNull()
                throw RuntimeException(msg?.ifBlank { null } ?: "连接失败 HTTP $code")
            }
            // A 2xx body that is not a JSON object throws here.
            return JSONObject(body)
        } finally {
            // Runs on both return and throw.
            conn.disconnect()
        }
    }

    /**
     * Form encoding, so spaces become '+'.
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
}
