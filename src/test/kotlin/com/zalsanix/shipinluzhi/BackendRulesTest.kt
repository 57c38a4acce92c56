/*
 * Exercises LiveApi, HostReporter and Uploader on the plain JVM against the local backend, whose
 * state Stub resets before each test. Each test checks two things: what the calls return, and what
 * the backend kept of each request, read back through Stub.kept. The tests cover group polling,
 * device reports, host-command parsing and address normalising, and the slice upload, registration
 * and sealing calls.
 */
package com.zalsanix.shipinluzhi

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.io.File
import java.nio.file.Files

/** LiveApi, HostReporter and Uploader against the backend stand-in (plain JVM, no Android). */
class BackendRulesTest {

    /**
     * Every test starts from the committed data with no request logs, so single() and last() see
     * only that test's requests.
     */
    @Before
    fun setUp() = Stub.reset()

    @Test
    fun pollGivesMatchFreeCourtOrUnknownGroup() {
        val lv = LiveApi.poll("123456", 1)
        assertTrue(lv.ok)
        // The expected mid7 equals the last seven digits of the matchup id.
        assertEquals("mu-0000001111111", lv.matchupId); assertEquals("1111111", lv.mid7)
        assertEquals(1, lv.game); assertEquals(listOf("张三", "李四"), lv.playersA)
        // Court 2 has no matchup, so the poll is not ok yet counts as a free live, and it still
        // carries the venue id and the group's court list.
        val free = LiveApi.poll("123456", 2)
        assertFalse(free.ok); assertTrue(free.isFreeLive())
        assertEquals("no_match", free.code); assertEquals(7, free.venueId); assertEquals(listOf(1, 2), free.courts)
        assertEquals("no_group", LiveApi.poll("999999", 1).code)
        // A blank group gets the same no_group code as an unknown one.
        assertEquals("no_group", LiveApi.poll("  ", 1).code)
        // loadRooms reports an unknown group by throwing, not by returning a code.
        val e = runCatching { LiveApi.loadRooms("999999") }.exceptionOrNull()
        assertEquals("没找到这个组号", e?.message)
    }

    @Test
    fun reportSendsOnlyGivenFieldsAndCarriesErrors() {
        // Both refusals happen before any request goes out, which the empty reports log on the
        // next line proves.
        assertEquals("没有设备标识", LiveApi.report("ping", "", "123456").error)
        assertEquals("还没填组号", LiveApi.report("ping", "dev1", "").error)
        assertTrue(Stub.kept("reports").isEmpty())
        // With court 0 and a 0:0 score, the kept request has neither court nor score fields.
        // Further down, court 1 with 0:3 sends both scores, so a single zero score is not dropped.
        // cam 5 is sent though no argument here sets it.
        val r = LiveApi.report("start", "dev1", "123456", court = 0, scoreLeft = 0, scoreRight = 0)
        assertTrue(r.ok); assertTrue(r.groupKnown); assertEquals(2, r.roomCount)
        val zero = Stub.kept("reports").single()
        assertFalse(zero.has("court")); assertFalse(zero.has("score_left")); assertEquals(5, zero.getInt("cam"))
        LiveApi.report("ping", "dev1", "123456", court = 1, scoreLeft = 0, scoreRight = 3)
        val scored = Stub.kept("reports").last()
        assertEquals(0, scored.getInt("score_left")); assertEquals(3, scored.getInt("score_right"))
        // stop is accepted with an empty group, unlike the ping checked above.
        assertTrue(LiveApi.report("stop", "dev1", "").ok)
        // A ping for group 999999 comes back flagged as an unknown group.
        assertFalse(LiveApi.report("ping", "dev1", "999999").groupKnown)
        // An unaccepted action such as pause comes back as an error in the result instead of an
        // exception.
        assertEquals("action 不对", LiveApi.report("pause", "dev1", "123456").error)
    }

    @Test
    fun hostReplyRulesAndUnreachableHost() {
        // code 0 with action stop is ok, means stop and never record.
        val stop = HostReporter.parse(JSONObject("""{"code":0,"action":"stop","reason":"休息"}"""))
        assertTrue(stop.ok && stop.shouldStop && !stop.shouldRecord)
        // Any non-zero code is not ok, falls back to action idle and carries msg as the error.
        val busy = HostReporter.parse(JSONObject("""{"code":3,"msg":"忙"}"""))
        assertFalse(busy.ok); assertEquals("idle", busy.action); assertEquals("忙", busy.error)
        // An empty reply is not ok, so a missing code is not read as 0.
        assertFalse(HostReporter.parse(JSONObject("{}")).ok)
        // Spaces and trailing slashes are removed and an http scheme is added in front.
        assertEquals("http://127.0.0.1:8090", HostReporter.normalizeHost(" 127.0.0.1:8090// "))
        val d = HostReporter.command(Stub.HOST, 5, 1, "dev1", "AC", "playing", null, 1, "123456", "馆", "g", "mu1")
        assertTrue(d.shouldRecord)
        // This call must leave no live field in the poll the host kept.
        assertFalse(Stub.kept("host_polls").single().has("live"))
        // Nothing listens on loopback port 1, so command returns not ok with action idle rather
        // than throwing.
        val down = HostReporter.command("127.0.0.1:1", 5, 1, "dev1", "", "free", 1, 0, "123456", "", "", "")
        assertFalse(down.ok); assertEquals("idle", down.action)
    }

    @Test
    fun uploaderPostsSlicesRegistersAndSealsInOrder() {
        val f = Files.createTempFile("slice", ".mp4").toFile().apply { writeBytes(ByteArray(5000) { it.toByte() }) }
        val ctx = Uploader.UpContext("tour-1", 7, "20261218", "mu-1", 3, 1, "S1", 0, "match")
        val up = Uploader.uploadSlice(ctx, f, 4)
        assertTrue(up.ok)
        // The returned path begins with /media/; the rest names the stored file under Stub.dir,
        // and its length proves all 5000 bytes arrived.
        assertEquals(5000, File(Stub.dir, up.path.removePrefix("/media/")).length())
        val bad = Uploader.uploadSlice(ctx.copy(matchupId = ""), f, 5)
        // An empty matchup id is refused with HTTP 400, an empty path and ok false.
        assertEquals(Uploader.SliceResult(false, "HTTP 400", ""), bad)
        assertEquals(true to "", Uploader.registerLiveSeg("dev1", "123456", 1, 5, 4, up.path, "mu-1", 3))
        assertEquals("5", Stub.kept("live_segs").single().getString("cam"))
        val segs = listOf(3, 1, 2).map { Uploader.Uploaded(f, it, "/p$it") }
        // Slices given as 3, 1, 2 are sent sorted by seq, and is_last is 1 only on the highest.
        assertTrue(Uploader.notifySegments("tour-1", "mu-1", 3, 5, segs).first)
        val sent = Stub.kept("segments")
        assertEquals(listOf("1", "2", "3"), sent.map { it.getString("seq") })
        assertEquals(listOf("0", "0", "1"), sent.map { it.getString("is_last") })
        // An empty list fails with its own message and sends nothing.
        assertEquals(false to "没有可登记的片", Uploader.notifySegments("tour-1", "mu-1", 3, 5, emptyList()))
        assertFalse(Uploader.notifySegments("", "mu-1", 3, 5, segs).first)
        // The three segments kept come from the first call; no fourth entry means the empty tour
        // id sent nothing.
        assertNull(Stub.kept("segments").getOrNull(3))
    }
}
