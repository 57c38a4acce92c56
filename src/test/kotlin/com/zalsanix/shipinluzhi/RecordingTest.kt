/*
 * Runs RecordService directly, without MainActivity, and collects the listener's slice, stop and
 * error callbacks. record starts recording, runs for a given time, optionally checks state
 * part-way, then stops. It waits for onStopped and fails if any error was reported. The tests
 * check that slices close on time or on size and are filed by Store and listed in the manifest.
 * They also check that the audio role writes one m4a and the video role leaves the microphone
 * unread.
 */
package com.zalsanix.shipinluzhi

import android.app.Notification
import android.app.NotificationManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RecordingTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var svc: RecordService
    private val slices = ArrayList<File>()
    /**
     * Null until onStopped fires; record waits on that change.
     */
    private var stopped: Int? = null
    private val errors = ArrayList<String>()

    @Before
    fun setUp() {
        Host.registerDevices(app)
        svc = Host.createService(app)
        svc.listener = object : RecordService.StateListener {
            override fun onState(s: RecordService.RecState) {}
            override fun onSliceDone(seq: Int, file: File) { slices += file }
            override fun onStopped(totalSegs: Int) { stopped = totalSegs }
            override fun onError(msg: String) { errors += msg }
        }
    }

    /** Records as the live block does, for ms; returns the count onStopped reports. */
    private fun record(ms: Long, during: () -> Unit = {}): Int {
        svc.startRecording()
        assertTrue(svc.isRecording())
        Host.run(ms)
        during()
        svc.stopRecording()
        // onStopped arrives asynchronously, so the test waits up to 5 s for it.
        assertTrue("stopped", Host.until(5000) { stopped != null })
        assertEquals(emptyList<String>(), errors)
        return stopped!!
    }

    private fun manifest(): JSONObject =
        JSONObject(Store.listManifests(File(svc.state().dir)).single().readText())

    @Test
    fun slicesCloseAtSliceLengthFiledByStoreAndListedInManifest() {
        val match = Store.MatchCtx("mu-0001234567", 3, 2, "20261218", 7, "t-7654321", 1, 3)
        svc.setCourt(2); svc.setMatch(match); svc.setMatchStartMs(System.currentTimeMillis())
        svc.setSliceMs(1000); svc.setSliceBytes(Config.optionOf(50).bytes)
        // At 1000 ms per slice, 3500 ms gives at least three slices; the last one is cut short by
        // the stop.
        val n = record(3500) {
            // Notification 1001 must show the recording title and the number of slices finished so
            // far.
            val note = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1001)
            assertEquals("录制中", note.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
            assertTrue(note.extras.getCharSequence(Notification.EXTRA_TEXT)!!.contains("第 ${slices.size} 片"))
        }
        assertTrue("slices: $n", n >= 3)
        val dir = File(svc.state().dir)
        // The session folder is the one Store.outDir gives for this match.
        assertEquals(Store.outDir(app, 0, match), dir)
        val segs = manifest().getJSONArray("segments")
        assertEquals(n, segs.length())
        assertEquals(n, slices.size)
        for (i in 0 until n) {
            val s = segs.getJSONObject(i)
            assertEquals(i, s.getInt("seq"))
            // Names end in a two-digit 1-based index, so seq 0 is _01.mp4 and seq 1 is _02.mp4.
            assertEquals("20261218_4321_2_3_4567_%02d.mp4".format(i + 1), s.getString("file"))
            val f = File(dir, s.getString("file"))
            assertTrue(f.length() > 0)
            assertEquals(f.length(), s.getLong("bytes"))
            // Only slices closed by the timer are held to 900–1700 ms; the last one was closed by
            // the stop.
            if (i < n - 1) assertTrue(s.getLong("duration_ms") in 900..1700)
        }
        assertTrue(Host.micBytes > 0)
        assertEquals(n, svc.state().segCount)
    }

    @Test
    fun sliceClosesAtSizeCap() {
        // With no time limit, only the 30 000-byte cap closes slices.
        svc.setSliceMs(0); svc.setSliceBytes(30_000)
        val n = record(2000)
        assertTrue("slices: $n", n >= 3)
        val segs = manifest().getJSONArray("segments")
        // A slice closes once it is past the cap, so up to 4096 bytes of overshoot are allowed,
        // giving 30 000–34 096.
        for (i in 0 until n - 1) assertTrue(segs.getJSONObject(i).getLong("bytes") in 30_000L..34_096L)
        // With no match set, names follow another pattern: 8, 6 and 6 digits, then four capitals
        // or digits.
        assertTrue(Regex("\\d{8}_\\d{6}_\\d{6}_[A-Z0-9]{4}\\.mp4").matches(segs.getJSONObject(0).getString("file")))
    }

    @Test
    fun audioRoleWritesOneM4aWithManifestEntry() {
        Config.setRole(app, Config.Role.AUDIO)
        // The audio role writes no video slices, so onStopped reports 0.
        assertEquals(0, record(1500))
        val dir = File(svc.state().dir)
        // The audio entry reaches the manifest after the stop, so the test waits for it.
        assertTrue(Host.until(3000) { Store.hasAudio(Store.listManifests(dir).single()) })
        val files = dir.listFiles()!!.filter { it.extension == "m4a" || it.extension == "mp4" }
        assertEquals(1, files.size)
        val audio = manifest().getJSONObject("audio")
        assertEquals(files[0].name, audio.getString("file"))
        assertTrue(files[0].name.endsWith(".m4a"))
        assertEquals(files[0].length(), audio.getLong("bytes"))
        assertTrue(audio.getLong("bytes") > 0)
    }

    @Test
    fun videoRoleLeavesMicrophoneOff() {
        Config.setRole(app, Config.Role.VIDEO)
        record(1000)
        // micBytes staying at 0 shows the microphone was never read.
        assertEquals(0L, Host.micBytes)
        assertEquals("VIDEO", manifest().getString("role"))
        assertTrue(File(svc.state().dir).listFiles()!!.none { it.extension == "m4a" })
    }
}
