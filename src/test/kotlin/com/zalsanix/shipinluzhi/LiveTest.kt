/*
 * Drives MainActivity's live panel end to end: type a group, pick a court, tap start, then wait
 * with Host.until while the app polls, reports, uploads and registers slices. The assertions read
 * the screen, the request logs the backend keeps, and private state through peek, such as the
 * score last given to the recorder. Each test calls Stub.reset before launch so the backend logs
 * hold only its own traffic.
 */
package com.zalsanix.shipinluzhi

import android.Manifest
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.ExecutorService

@RunWith(RobolectricTestRunner::class)
class LiveTest {

    private lateinit var ac: ActivityController<MainActivity>
    private lateinit var a: MainActivity
    /**
     * A getter, so Host.service is read at each use rather than once, before any launch has
     * happened.
     */
    private val svc get() = Host.service.get()

    private fun launch() { ac = Host.launch(); a = ac.get() }

    /** Ends the broadcast so that nothing of this test reaches the next one. */
    @After
    fun tearDown() {
        // A test that never launched has nothing to stop.
        if (!::a.isInitialized) return
        // Stop is tapped only when enabled, that is while a broadcast is running.
        if (a.findViewById<Button>(R.id.btn_live_stop).isEnabled) click(R.id.btn_live_stop)
        // Stopping the service as well covers recording that the host restarted without the
        // button.
        svc.stopRecording()
        Host.until(5000) { !svc.isRecording() }
        // A further 1500 ms after recording ends lets the work the stop set off run before the
        // next test.
        Host.run(1500)
    }
    private fun text(id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun type(id: Int, s: String) = a.findViewById<EditText>(id).setText(s)
    private fun click(id: Int) = assertTrue(a.findViewById<Button>(id).performClick())

    private fun goLive(group: String, court: Int, host: String = "") {
        type(R.id.et_group, group); type(R.id.et_host, host)
        // Spinner positions are zero-based, so court 1 is position 0.
        a.findViewById<Spinner>(R.id.sp_live_court).setSelection(court - 1)
        click(R.id.btn_live_start)
    }

    /** The score that MainActivity last handed to the recorder's overlay. */
    private fun overlay(): ScoreBurner.ScoreData {
        // Two reflective reads: the service's recorder field, then that recorder's score field; a
        // null recorder fails the !! and a null score fails the cast.
        return svc.peek("recorder")!!.peek("score") as ScoreBurner.ScoreData
    }

    @Test
    fun queryGroupListsRoomsRefusesShortGroupAndShowsUnknown() {
        Stub.reset()
        launch()
        type(R.id.et_group, "12345"); click(R.id.btn_query_group)
        // A five-digit group is refused by a toast, and the button keeps its idle label, 查直播.
        assertEquals("组号是 6 位数字", ShadowToast.getTextOfLatestToast())
        assertEquals("查直播", text(R.id.btn_query_group))
        type(R.id.et_group, "123456"); click(R.id.btn_query_group)
        // The result arrives asynchronously, so the test waits for the state text instead of
        // reading it right after the click.
        assertTrue(Host.until(5000) { text(R.id.tv_live_state).contains("2 个直播间") })
        assertEquals("组 123456（周末联赛 A 组） · 星光体育馆\n2 个直播间 · 1 个正在打 · 0 个在直播\n" +
            "第1号场 · 正在打 红队 vs 蓝队；第2号场 · 等开考", text(R.id.tv_live_state))
        type(R.id.et_group, "999999"); click(R.id.btn_query_group)
        assertTrue(Host.until(5000) { text(R.id.tv_live_state).startsWith("查不到这个组：没找到这个组号") })
        // An unknown group is shown in the red colour.
        assertEquals(a.getColor(R.color.red), a.findViewById<TextView>(R.id.tv_live_state).currentTextColor)
    }

    @Test
    fun liveMatchUploadsRegistersTracksServeAndSealsOnceWhenMatchChanges() {
        Stub.reset()
        launch()
        assertTrue("clock offset stored", Host.until(3000) {
            // Launch alone must store a clock offset, which with the committed data lies between
            // 1000 and 2500 ms.
            Config.clockOffsetMs(RuntimeEnvironment.getApplication()) in 1000L..2500L })
        goLive("123456", 1)
        assertTrue(Host.until(5000) { svc.isRecording() })
        assertEquals("3 : 2", text(R.id.tv_score))
        assertEquals("红队 张三/李四\u3000vs\u3000蓝队 王五/赵六", text(R.id.tv_teams))
        // 比分每次轮询都交给正在录的那台录制器
        val first = ScoreBurner.ScoreData("红队", "张三/李四", 3, "蓝队", "王五/赵六", 2, "A")
        // ScoreData is compared by value; the final "A" is the serve mark.
        assertTrue(Host.until(7000) { overlay() == first })
        Stub.edit { Stub.court(it, 1).getJSONObject("matchup").put("score_right", 3) }
        assertTrue(Host.until(7000) { overlay().scoreB == 3 })
        // After the right side goes to 3, the serve mark moves to B.
        assertEquals("B", overlay().serve)
        // The test waits for two registered slices before it reads the reports and uploads.
        assertTrue(Host.until(18000) { Stub.kept("live_segs").size >= 2 })
        val reports = Stub.kept("reports")
        // The first report is start and the next is ping; the court, cam and matchup id are
        // checked on the start report.
        assertEquals("start", reports[0].getString("action"))
        assertEquals("ping", reports[1].getString("action"))
        assertEquals(1, reports[0].getInt("court")); assertEquals(5, reports[0].getInt("cam"))
        assertEquals("mu-0000001111111", reports[0].getString("matchup_id"))
        val ups = Stub.kept("uploads")
        assertEquals(listOf("1", "2"), ups.take(2).map { it.getString("seq") })
        assertTrue(ups.all { it.getString("mode") == "match" && it.getString("matchup_id") == "mu-0000001111111" })
        val segs = Stub.kept("live_segs")
        // Each registration's url is the path its upload returned.
        assertEquals(ups[0].getString("path"), segs[0].getString("url"))
        assertEquals("5", segs[0].getString("cam"))
        // The upload status line must count every upload the backend kept.
        assertTrue(Host.until(2000) { text(R.id.tv_up_state).startsWith("片上传：已传 ${Stub.kept("uploads").size} ") })

        // Giving court 1 a new matchup id and match number makes the next match begin; the service
        // must switch to it and keep recording.
        Stub.edit {
            Stub.court(it, 1).getJSONObject("matchup").put("id", "mu-0000002222222").put("match_no", 2)
                .put("score_left", 0).put("score_right", 0)
        }
        assertTrue(Host.until(8000) { svc.currentMatch()?.matchupId == "mu-0000002222222" && svc.isRecording() })
        // A lambda, so each call reads the segments log again.
        val old = { Stub.kept("segments").filter { it.getString("matchup_id") == "mu-0000001111111" } }
        // Sealing of the old match is complete once its last segment carries is_last 1.
        assertTrue(Host.until(5000) { old().lastOrNull()?.getString("is_last") == "1" })
        // An extra second so a second seal, if one were sent, would show up in the checks that
        // follow.
        Host.run(1000)
        val sealed = old()
        val uploaded = Stub.kept("uploads").filter { it.getString("matchup_id") == "mu-0000001111111" }
        // Every uploaded slice of the old match is sealed exactly once, in upload order, with its
        // upload path as file_url.
        assertEquals(uploaded.map { it.getString("seq") }, sealed.map { it.getString("seq") })
        assertEquals(uploaded.map { it.getString("path") }, sealed.map { it.getString("file_url") })
        // Exactly one is_last 1, on the final entry; three sealed slices, for example, give 0, 0,
        // 1.
        assertEquals(List(sealed.size - 1) { "0" } + "1", sealed.map { it.getString("is_last") })
        assertEquals("tour-0007654321", sealed[0].getString("match_id"))
    }

    @Test
    fun freeLiveOnUnknownGroupWarnsOnceAndStopUploadsTail() {
        Stub.reset()
        launch()
        // 通知权限被拒不挡直播；录制前先放掉只做预览的那台录制器
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The recorder present before going live is the preview one, and its camera field must
        // become null once recording starts.
        val preview = svc.peek("recorder")
        assertNotNull(preview)
        goLive("999999", 2)
        assertTrue(Host.until(5000) { svc.isRecording() })
        assertTrue("preview recorder released", Host.until(2000) { preview!!.peek("camera") == null })
        // Three reports and an upload mean the free broadcast has been running a while.
        assertTrue(Host.until(18000) { Stub.kept("reports").size >= 3 && Stub.kept("uploads").isNotEmpty() })
        // Only one toast appears although several reports have already gone out for the unknown
        // group.
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals("组号 999999 不存在，组内不会出现这个直播，请核对", ShadowToast.getTextOfLatestToast())
        assertTrue(svc.isRecording())
        val up = Stub.kept("uploads")[0]
        // With no matchup, slices go up in free mode tagged with the typed group.
        assertEquals("free", up.getString("mode")); assertEquals("999999", up.getString("group_no"))
        val before = Stub.kept("uploads").size
        click(R.id.btn_live_stop)
        assertTrue(Host.until(5000) { Stub.kept("reports").last().getString("action") == "stop" })
        // Stopping uploads exactly one more slice, the part recorded since the last upload.
        assertTrue("tail slice", Host.until(5000) { Stub.kept("uploads").size == before + 1 })
        assertTrue(Host.until(3000) { !svc.isRecording() })
        // Free mode never seals, so no segments are sent at all.
        assertTrue(Stub.kept("segments").isEmpty())
    }

    @Test
    fun hostStopOrderHoldsRecordingAndRecordOrderResumes() {
        Stub.reset()
        launch()
        // Passing Stub.HOST as the host makes the app also poll it for commands.
        goLive("123456", 1, Stub.HOST)
        assertTrue(Host.until(5000) { svc.isRecording() })
        // A stop command from the host halts recording and shows its reason; the six quiet seconds
        // after that show recording does not restart while the command stands.
        Stub.edit { it.put("host_command", org.json.JSONObject().put("action", "stop").put("reason", "局间休息")) }
        assertTrue(Host.until(7000) { !svc.isRecording() })
        assertTrue(text(R.id.tv_live_state).startsWith("现场服务器要求停录：局间休息"))
        Host.run(6000)
        assertFalse(svc.isRecording())
        Stub.edit { it.put("host_command", org.json.JSONObject().put("action", "start")) }
        assertTrue(Host.until(7000) { svc.isRecording() })
        // The host poll carries cam, group and the current matchup id.
        val poll = Stub.kept("host_polls").last()
        assertEquals("5", poll.getString("cam")); assertEquals("123456", poll.getString("group"))
        assertEquals("mu-0000001111111", poll.getString("matchup"))
        // 界面销毁（比如旋转）后这个实例不再轮询，上传线程也收掉
        ac.pause().stop().destroy()
        Host.run(1000)
        // Reports are counted after a one-second settle; six more seconds must add none.
        val reports = Stub.kept("reports").size
        Host.run(6000)
        assertEquals(reports, Stub.kept("reports").size)
        // destroy must also shut down liveUpExec.
        assertTrue((a.peek("liveUpExec") as ExecutorService).isShutdown)
    }
}
