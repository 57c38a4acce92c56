/*
 * Talks to a scoreboard backend over HTTP and JSON for three tasks: polling the current match on a
 * group's court, listing every court in a group, and reporting this device's live status. poll and
 * loadRooms build GET URLs with the URL-encoded group number and send them through httpGet. report
 * builds a JSON body and sends it through httpPost. Both helpers throw on any non-2xx status,
 * using the server's "error" text when it has one; poll and report turn exceptions into ok=false
 * results, but loadRooms lets them propagate. parseLive and parseReport use opt* defaults, so
 * missing fields become 0, "" or empty lists, and every call blocks the calling thread.
 */
package com.zalsanix.shipinluzhi

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * 比赛直播 API。
 * 按组号（group_no）查询场地比赛信息，并登记直播设备。
 */
object LiveApi {

    /**
     * BASE is used by poll, GROUP_API by loadRooms and REPORT_API by report.
     */
    private const val BASE = "https://scoreboard.example/referee/api/recorder/match"
    private const val GROUP_API = "https://scoreboard.example/referee/api/recorder/group"
    private const val REPORT_API = "https://scoreboard.example/referee/api/recorder/live/report"

    /**
     * Result of poll; when ok is false it still carries whatever group, venue and court list the
     * server returned, plus a code such as "no_group" or "net" from poll itself. Match fields are
     * filled only when ok is true.
     */
    data class Live(
        val ok: Boolean,
        val error: String = "",
        val code: String = "",
        val groupNo: Int = 0,
        val groupName: String = "",
        val venueId: Int = 0,
        val venueName: String = "",
        val tournamentId: String = "",
        val tournamentName: String = "",
        val accessCode: String = "",
        val court: Int = 0,
        val courts: List<Int> = emptyList(),
        // 比赛期才有（ok=true 时）
        val matchupId: String = "",
        val matchNo: Int = 0,
        val game: Int = 0,
        val muStatus: String = "",   // ongoing / paused / pending / coin / done / end_prompt
        val state: String = "",
        val gstate: String = "",
        val scoreLeft: Int = 0,
        val scoreRight: Int = 0,
        val teamA: String = "",
        val teamB: String = "",
        val playersA: List<String> = emptyList(),
        val playersB: List<String> = emptyList(),
        val entered: Boolean = false,
        val reason: String = "",
        val allDone: Boolean = false,
        val recentClosed: Boolean = false,
    ) {
        /**
         * Keeps the last 7 characters, e.g. a 10-character id "abcdefghij" becomes "defghij"; ids
         * of 7 or fewer characters are returned whole.
         */
        val mid7: String get() = if (matchupId.length > 7) matchupId.takeLast(7) else matchupId
        fun scoreText(): String = "$scoreLeft : $scoreRight"

        /**
         * Known status values map to labels; any other value, including an empty one, is shown as
         * it is.
         */
        fun statusText(): String = when (muStatus) {
            "ongoing" -> "进行中"
            "paused" -> "暂停"
            "pending" -> "未开始"
            "coin" -> "挑边中"
            "done" -> "已结束"
            "end_prompt" -> "待结束"
            else -> muStatus
        }

        /** A 方展示文字：队名 + 球员 */
        fun sideA(): String {
            // E.g. teamA "Red" with players ["Li","Wang"] gives "Red Li/Wang"; a blank team name
            // with no players gives just the "A 方" placeholder.
            val sb = StringBuilder(if (teamA.isBlank()) "A 方" else teamA)
            if (playersA.isNotEmpty()) sb.append(" ").append(playersA.joinToString("/"))
            return sb.toString()
        }

        /**
         * Same rules as sideA, applied to team B.
         */
        fun sideB(): String {
            val sb = StringBuilder(if (teamB.isBlank()) "B 方" else teamB)
            if (playersB.isNotEmpty()) sb.append(" ").append(playersB.joinToString("/"))
            return sb.toString()
        }

        /**
         * True for every non-ok result, including a blank group number and network failures, not
         * only when the server matched no game.
         */
        fun isFreeLive() = !ok
    }

    /**
     * 查询指定组号 / 场地当前直播信息。
     * 注意：必须在后台线程调用。
     */
    fun poll(groupNo: String, court: Int): Live {
        // Checked before any network work, so a blank group number never reaches the server.
        if (groupNo.isBlank()) return Live(ok = false, error = "还没填组号", code = "no_group")
        return try {
            val url = buildString {
                append(BASE)
                append("?group_no=").append(enc(groupNo))
                // A court of 0 or below leaves the parameter out, so the query is by group alone.
                if (court > 0) append("&court=").append(court)
            }
            val j = httpGet(url)
            parseLive(j)
        } catch (e: Exception) {
            // Any exception, whether network, non-2xx or unparseable JSON, becomes an ok=false
            // Live with code "net"; the message is the server's error text when httpGet could
            // extract it.
            Live(ok = false, error = e.message ?: "网络不通", code = "net")
        }
    }

    /** 组下某个场地的直播间信息 */
    data class Room(
        val court: Int,
        val matchNo: Int,
        val status: String,
        val state: String,
        val scoreLeft: Int,
        val scoreRight: Int,
        val teamA: String,
        val teamB: String,
        val accessCode: String,
        val tournamentName: String,
        val online: Boolean = false,
    ) {
        /**
         * Checks run in priority order: online and playing, then online, then playing, then
         * finished, then pending. E.g. online with state "finished" and blank teams gives "● 直播中",
         * because online is checked before finished.
         */
        fun subtitle(): String {
            if (online && state == "playing") {
                return "● 直播中 · ${scoreLeft}:${scoreRight}"
            }
            if (online) return "● 直播中" + (if (teamA.isNotBlank() || teamB.isNotBlank()) " · $teamA vs $teamB" else "")
            if (state == "playing") return "比赛进行中 · ${scoreLeft}:${scoreRight}"
            if (state == "finished") return "本场地已打完"
            return if (matchNo > 0) "待开始 · 第 $matchNo 局" else "待开始"
        }

        fun teams(): String {
            // Returns empty only when both names are blank; a single blank side still gives e.g.
            // "Red vs ".
            return if (teamA.isBlank() && teamB.isBlank()) "" else "$teamA vs $teamB"
        }
    }

    data class GroupInfo(
        val id: String,
        val no: Int,
        val name: String,
        val venueId: Int,
        val venueName: String,
    )

    /** 拉组概况（组名 + 场馆 + 全场地列表），场地按场地号排序 */
    fun loadRooms(groupNo: String): Pair<GroupInfo?, List<Room>> {
        val url = "$GROUP_API?group_no=" + enc(groupNo)
        val j = httpGet(url)
        /**
         * Unlike poll, failures here are thrown, both an ok=false reply and any exception from
         * httpGet, so the caller must catch them.
         */
        if (!j.optBoolean("ok", false)) {
            val err = j.optString("error", "没找到这个组号")
            throw RuntimeException(err)
        }
        val gJ = j.optJSONObject("group")
        /**
         * A missing "group" object gives a null GroupInfo while rooms are still returned.
         */
        val gi = gJ?.let {
            GroupInfo(
                id = it.optString("id", ""),
                no = it.optInt("no", 0),
                name = it.optString("name", ""),
                venueId = it.optInt("venue_id", 0),
                venueName = it.optString("venue_name", ""),
            )
        }
        val arr = j.optJSONArray("live_rooms") ?: JSONArray()
        val rooms = ArrayList<Room>(arr.length())
        for (i in 0 until arr.length()) {
            // Entries that are not JSON objects are skipped, not counted as errors.
            val r = arr.optJSONObject(i) ?: continue
            rooms.add(
                Room(
                    court = r.optInt("court", 0),
                    matchNo = r.optInt("match_no", 0),
                    status = r.optString("status", ""),
                    state = r.optString("state", ""),
                    scoreLeft = r.optInt("score_left", 0),
                    scoreRight = r.optInt("score_right", 0),
                    teamA = r.optString("team_a_name", ""),
                    teamB = r.optString("team_b_name", ""),
                    accessCode = r.optString("access_code", ""),
                    tournamentName = r.optString("tournament_name", ""),
                    online = r.optBoolean("recorder_online", false),
                )
            )
        }
        /**
         * sortedBy is stable, so rooms with the same court keep server order, and rooms with no
         * court (0) sort first.
         */
        return gi to rooms.sortedBy { it.court }
    }

    /**
     * 向后端登记直播设备的结果。
     */
    data class Report(
        val ok: Boolean,
        val error: String = "",
        val groupKnown: Boolean = true,
        val roomCount: Int = 0,
        val liveTtlSec: Int = 45,
    )

    /** 登记这台设备在哪个组的哪个场地直播；action 为 "stop" 时可不带组号 */
    fun report(
        action: String,
        deviceId: String,
        groupNo: String,
        court: Int = 0,
        cam: Int = 5,
        groupName: String = "",
        venueId: Int = 0,
        venueName: String = "",
        tournamentId: String = "",
        tournamentName: String = "",
        accessCode: String = "",
        matchupId: String = "",
        state: String = "",
        gstate: String = "",
        scoreLeft: Int = 0,
        scoreRight: Int = 0,
        teamA: String = "",
        teamB: String = "",
    ): Report {
        /**
         * Both checks return before any network call; a "stop" action is the only one allowed
         * without a group number.
         */
        if (deviceId.isBlank()) return Report(false, "没有设备标识")
        if (groupNo.isBlank() && action != "stop") return Report(false, "还没填组号")
        val body = JSONObject().apply {
            put("action", action)
            put("device_id", deviceId)
            if (groupNo.isNotBlank()) put("group_no", groupNo)
            // Optional numeric and text fields are sent only when positive or non-blank, so zeros
            // and empty strings never reach the server.
            if (court > 0) put("court", court)
            // cam is always sent, 5 unless the caller passes another value.
            put("cam", cam)
            putIfNotBlank("group_name", groupName)
            if (venueId > 0) put("venue_id", venueId)
            putIfNotBlank("venue_name", venueName)
            putIfNotBlank("tournament_id", tournamentId)
            putIfNotBlank("tournament_name", tournamentName)
            putIfNotBlank("access_code", accessCode)
            putIfNotBlank("matchup_id", matchupId)
            putIfNotBlank("state", state)
            putIfNotBlank("gstate", gstate)
            // Scores are sent as a pair or not at all: 0:0 omits both, while 3:0 sends both.
            if (scoreLeft > 0 || scoreRight > 0) {
                put("score_left", scoreLeft)
                put("score_right", scoreRight)
            }
            putIfNotBlank("team_a_name", teamA)
            putIfNotBlank("team_b_name", teamB)
        }
        return try {
            // Network, HTTP or JSON failures become Report(ok=false) with the exception message.
            parseReport(httpPost(REPORT_API, body))
        } catch (e: Exception) {
            Report(false, e.message ?: "网络不通")
        }
    }

    /**
     * isNotBlank also drops whitespace-only values.
     */
    private fun JSONObject.putIfNotBlank(key: String, value: String) {
        if (value.isNotBlank()) put(key, value)
    }

    /**
     * A failed reply gets a default error text; a successful one falls back to groupKnown=true,
     * roomCount=0 and a 45-second TTL for fields that are missing.
     */
    fun parseReport(j: JSONObject): Report {
        if (!j.optBoolean("ok", false)) {
            return Report(false, j.optString("error", "登记失败"))
        }
        return Report(
            ok = true,
            groupKnown = j.optBoolean("group_known", true),
            roomCount = j.optInt("room_count", 0),
            liveTtlSec = j.optInt("live_ttl_sec", 45),
        )
    }

    /**
     * Same flow as httpGet, but writes the JSON body first; its fallback error text is the one
     * used for registration.
     */
    private fun httpPost(urlStr: String, body: JSONObject): JSONObject {
        val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            connectTimeout = Config.API_CONNECT_TIMEOUT
            readTimeout = Config.API_READ_TIMEOUT
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Cache-Control", "no-cache")
        }
        try {
            // The body must be written before responseCode is read, because reading the status
            // sends the request.
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // HttpURLConnection throws from inputStream on error statuses, so the body is read
            // from errorStream instead; a null errorStream yields "".
            val text = try {
                conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            } catch (_: Exception) {
                conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            }
            if (code !in 200..299) {
                // Error bodies may not be JSON, so parsing is wrapped and a blank or missing
                // "error" falls back to the HTTP status text.
                val err = runCatching { JSONObject(text).optString("error") }.getOrNull()
                throw RuntimeException(err?.takeIf { it.isNotBlank() } ?: "登记失败 HTTP $code")
            }
            // A 2xx body that is not valid JSON throws here, which the callers treat as a failure.
            return JSONObject(text)
        } finally {
            // disconnect runs on every path, including thrown errors.
            conn.disconnect()
        }
    }

    /**
     * A non-ok reply keeps only the error, code, group, venue and courts; every match field stays
     * at its default.
     */
    fun parseLive(j: JSONObject): Live {
        val ok = j.optBoolean("ok", false)
        if (!ok) {
            val g = j.optJSONObject("group")
            val v = j.optJSONObject("venue")
            return Live(
                ok = false,
                error = j.optString("error", "没匹配到比赛"),
                code = j.optString("code", ""),
                groupNo = g?.optInt("no", 0) ?: 0,
                groupName = g?.optString("name", "") ?: "",
                venueId = v?.optInt("id", 0) ?: 0,
                venueName = v?.optString("name", "") ?: "",
                courts = parseIntArray(j.optJSONArray("courts")),
            )
        }
        val g = j.optJSONObject("group")
        val t = j.optJSONObject("tournament")
        val v = j.optJSONObject("venue")
        val m = j.optJSONObject("matchup")
        // game uses the top-level "game" when it is positive and otherwise falls back to
        // matchup.match_no, e.g. game 0 with match_no 4 gives 4.
        return Live(
            ok = true,
            groupNo = g?.optInt("no", 0) ?: 0,
            groupName = g?.optString("name", "") ?: "",
            venueId = v?.optInt("id", 0) ?: 0,
            venueName = v?.optString("name", "") ?: "",
            tournamentId = t?.optString("id", "") ?: "",
            tournamentName = t?.optString("name", "") ?: "",
            accessCode = t?.optString("access_code", "") ?: "",
            court = j.optInt("court", 0),
            courts = parseIntArray(j.optJSONArray("courts")),
            matchupId = m?.optString("id", "") ?: "",
            matchNo = m?.optInt("match_no", 0) ?: 0,
            game = j.optInt("game", 0).let { if (it > 0) it else m?.optInt("match_no", 0) ?: 0 },
            muStatus = m?.optString("status", "") ?: "",
            state = j.optString("state", ""),
            gstate = j.optString("gstate", ""),
            scoreLeft = m?.optInt("score_left", 0) ?: 0,
            scoreRight = m?.optInt("score_right", 0) ?: 0,
            teamA = m?.optString("team_a_name", "") ?: "",
            teamB = m?.optString("team_b_name", "") ?: "",
            playersA = parseStrArray(m?.optJSONArray("team_a_players")),
            playersB = parseStrArray(m?.optJSONArray("team_b_players")),
            entered = m?.optBoolean("entered", false) ?: false,
            reason = j.optString("reason", ""),
            allDone = j.optBoolean("all_done", false),
            recentClosed = j.optBoolean("recent_closed", false),
        )
    }

    /**
     * Null gives an empty list and blank entries are dropped, e.g. ["Li","","Wang"] becomes
     * ["Li","Wang"].
     */
    private fun parseStrArray(arr: JSONArray?): List<String> {
        if (arr == null) return emptyList()
        val out = ArrayList<String>(arr.length())
        for (i in 0 until arr.length()) {
            val s = arr.optString(i, "")
            if (s.isNotBlank()) out.add(s)
        }
        return out
    }

    private fun parseIntArray(arr: JSONArray?): List<Int> {
        if (arr == null) return emptyList()
        val out = ArrayList<Int>(arr.length())
        for (i in 0 until arr.length()) {
            // Entries that getInt cannot convert are skipped one by one, e.g. [1,"x",3] becomes
            // [1,3].
            runCatching { arr.getInt(i) }.getOrNull()?.let { out.add(it) }
        }
        return out
    }

    /**
     * Form-style encoding, so a space becomes "+".
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    /**
     * Redirects are followed; a non-2xx status throws with the server's error text or a fallback
     * that includes the HTTP status.
     */
    private fun httpGet(urlStr: String): JSONObject {
        val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            connectTimeout = Config.API_CONNECT_TIMEOUT
            readTimeout = Config.API_READ_TIMEOUT
            instanceFollowRedirects = true
            requestMethod = "GET"
            setRequestProperty("Cache-Control", "no-cache")
        }
        try {
            val code = conn.responseCode
            val text = try {
                conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            } catch (_: Exception) {
                conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            }
            if (code !in 200..299) {
                val err = runCatching { JSONObject(text).optString("error") }.getOrNull()
                throw RuntimeException(err?.takeIf { it.isNotBlank() } ?: "连接失败 HTTP $code")
            }
            return JSONObject(text)
        } finally {
            conn.disconnect()
        }
    }
}
