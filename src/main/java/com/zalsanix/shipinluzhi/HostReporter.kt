/*
 * Polls a host over HTTP for a record command and turns the JSON reply into a Decision. command
 * builds the query string, normalizeHost fixes up the address, httpGet fetches the body as a JSON
 * object, and parse maps its fields. A blank host, network error, non-2xx status, bad JSON or
 * nonzero code all yield ok false with action "idle" rather than an exception.
 */
package com.zalsanix.shipinluzhi

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * HostReporter 负责向现场电脑轮询补录命令 (/api/record/command)。
 */
object HostReporter {

    /** /api/record/command 解析结果 */
    data class Decision(
        val ok: Boolean,
        val action: String,            // start / stop / idle
        val reason: String = "",
        val live: Boolean = false,
        val session: String = "none",
        val game: Int = 0,
        val archive: Boolean = false,
        val burn: Boolean = false,
        val matchupId: String = "",
        val group: String = "",
        val venue: String = "",
        val error: String = ""
    ) {
        /**
         * An ok reply can still carry "idle", so isUnknown false does not imply shouldRecord or
         * shouldStop.
         */
        val isUnknown: Boolean get() = !ok
        val shouldRecord get() = action == "start"
        val shouldStop get() = action == "stop"
    }

    /**
     * 轮询 /api/record/command (命令轮询用)
     * host 可不带协议, 缺省补 http://
     * live 非 null 才回传
     */
    fun command(
        host: String, cam: Int, court: Int, self: String, match: String,
        state: String, live: Int?,
        game: Int, group: String, venue: String, gstate: String, matchup: String
    ): Decision {
        // A blank host is rejected before any network work, so normalizeHost's empty result never
        // reaches URL.
        if (host.isBlank()) return Decision(false, "idle", error = "还没填服务器地址")
        return try {
            val h = normalizeHost(host)
            val sb = StringBuilder()
            // Numbers go in raw, and every string field passes through enc so spaces and non-ASCII
            // text survive in the query.
            sb.append(h).append("/api/record/command?cam=").append(cam)
                .append("&court=").append(court)
                .append("&self=").append(enc(self))
                .append("&match=").append(enc(match))
                .append("&state=").append(enc(state))
                .append("&game=").append(game)
                .append("&group=").append(enc(group))
                .append("&venue=").append(enc(venue))
                .append("&gstate=").append(enc(gstate))
                .append("&matchup=").append(enc(matchup))
            // When live is null, the parameter is left out entirely.
            if (live != null) sb.append("&live=").append(live)
            val url = sb.toString()
            val j = httpGet(url)
            parse(j)
        } catch (e: Exception) {
            // If the exception has no message, the fixed text is used instead.
            Decision(false, "idle", error = e.message ?: "连不上现场服务器")
        }
    }

    fun parse(j: JSONObject): Decision {
        // A missing code reads as -1, so only an explicit code 0 is accepted.
        val code = j.optInt("code", -1)
        if (code != 0) return Decision(false, "idle", error = j.optString("msg", "服务器返回异常 code=$code"))
        val action = j.optString("action", "idle")
        return Decision(
            ok = true, action = action,
            reason = j.optString("reason", ""),
            live = j.optBoolean("live", false),
            session = j.optString("session", "none"),
            game = j.optInt("game", 0),
            archive = j.optBoolean("archive", false),
            burn = j.optBoolean("burn", false),
            matchupId = j.optString("matchup", ""),
            group = j.optString("group", ""),
            venue = j.optString("venue", "")
        )
    }

    /** 补上协议/去掉末尾斜杠 */
    fun normalizeHost(raw: String): String {
        var s = raw.trim()
        if (s.isBlank()) return ""
        if (!s.startsWith("http://") && !s.startsWith("https://")) s = "http://$s"
        // Every trailing slash is removed, so appending "/api/..." never produces a double slash.
        while (s.endsWith("/")) s = s.dropLast(1)
        return s
    }

    private fun httpGet(url: String): JSONObject {
        val c = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = Config.HOST_CONNECT_TIMEOUT
            readTimeout = Config.HOST_READ_TIMEOUT
            instanceFollowRedirects = true
            requestMethod = "GET"
            setRequestProperty("Cache-Control", "no-cache")
        }
        try {
            val code = c.responseCode
            // On an error status, inputStream throws, so the body comes from errorStream; the
            // status check below then discards it.
            val body = try { c.inputStream.bufferedReader().readText() } catch (_: Exception) { c.errorStream?.bufferedReader()?.readText() ?: "" }
            if (code !in 200..299) throw RuntimeException("HTTP $code")
            // A body that is not a JSON object throws here, and command turns that into a failed
            // Decision.
            return JSONObject(body)
        } finally {
            // Runs on every path, including the HTTP-status throw.
            c.disconnect()
        }
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
}
