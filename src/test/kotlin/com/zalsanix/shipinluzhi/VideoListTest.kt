/*
 * Robolectric tests for VideoListActivity's listing of recordings on disk. setUp writes one match
 * folder, with a manifest and two slices, and one free-recording folder, then opens the list
 * through the main screen's videos button. Each test reads rows straight from the ListView adapter
 * and drives clicks on rows, buttons, dialogs and menus. It then checks the counter text, the
 * started intents, the toasts and what remains on disk. Uploads go to Stub, which the reupload
 * test resets first and inspects afterwards.
 */
package com.zalsanix.shipinluzhi

import android.content.Intent
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VideoListTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Getter, so the root folder is computed again from the current application on every access
     * rather than captured once.
     */
    private val root get() = Store.videoRoot(app)
    private val match = Store.MatchCtx("mu-0000001111111", 2, 3, "20261218", 7, "tour-0007654321", 1, 2)
    private lateinit var matchDir: File
    private lateinit var freeDir: File
    private lateinit var a: VideoListActivity
    private val lv get() = a.findViewById<ListView>(R.id.list)

    /** Lays out two recordings as RecordService and Store write them. */
    @Before
    fun setUp() {
        matchDir = Store.outDir(app, 0, match)
        val mf = Store.ensureManifest(matchDir, "AB12", 3, 1_000L, 1280, 720, 30, 4_000_000, match)
        // Slices seq 0 and 1 get 2048 and 4096 bytes. Only seq 0 is then marked uploaded, so row 1
        // reads uploaded and row 2 reads not uploaded with its reupload button shown.
        for (seq in 0..1) {
            val f = File(matchDir, Store.sliceName("AB12", 0, 0, seq, match)).apply { writeBytes(ByteArray(2048 * (seq + 1))) }
            Store.appendSegment(mf, f, seq, 1_000L, 6_000L, f.length())
        }
        Store.markSegmentUploaded(mf, 0)
        freeDir = Store.outDir(app, 1_766_000_000_000L)
        // These two free files become rows 4 and 5 under the second header, the mp4 first and the
        // m4a second, as the play taps expect.
        File(freeDir, "20251217_193320_193325_CD34.mp4").writeBytes(ByteArray(1024))
        File(freeDir, "audio_20251217_193320_CD34.m4a").writeBytes(ByteArray(512))
        // The list is opened with the exact intent the main screen started, not with a bare
        // activity build.
        val main = Host.launch().get()
        main.findViewById<Button>(R.id.btn_videos).performClick()
        val open = shadowOf(main).nextStartedActivity
        a = Robolectric.buildActivity(VideoListActivity::class.java, open).setup().get()
    }

    /**
     * Passing a null convertView inflates a fresh row on each call, so every read reflects the
     * adapter's current state.
     */
    private fun row(i: Int): View = lv.adapter.getView(i, null, lv)
    private fun rowText(i: Int, id: Int) = row(i).findViewById<TextView>(id).text.toString()
    private fun count() = a.findViewById<TextView>(R.id.tv_count).text.toString()
    /**
     * Asserts that a click listener actually handled the click.
     */
    private fun click(id: Int) = assertTrue(a.findViewById<View>(id).performClick())
    private fun tap(i: Int) = lv.performItemClick(row(i), i, i.toLong())
    private fun press(which: Int) {
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick()); Host.run(60)
    }

    @Test
    fun listGroupsSelectsPlaysSharesAndDeletes() {
        // 6 rows are two group headers, the two match slices and the two free files.
        assertEquals(6, lv.adapter.count)
        assertEquals("20261218 · 赛事7654321 · 3号场 · 第2场", rowText(0, R.id.tv_header_title))
        // The slices total 2048 + 4096 = 6144 bytes, which the header shows as 0MB.
        assertTrue(Regex(" · 2 片 / 0MB · \\d\\d-\\d\\d \\d\\d:\\d\\d").matches(rowText(0, R.id.tv_header_meta)))
        assertEquals("20261218_4321_3_2_1111_01.mp4", rowText(1, R.id.tv_name))
        assertEquals("已上传", rowText(1, R.id.tv_upload))
        assertEquals("未上传", rowText(2, R.id.tv_upload))
        assertEquals(View.VISIBLE, row(2).findViewById<Button>(R.id.btn_reup).visibility)
        assertEquals("自由录制 · ${Store.dateFolder(1_766_000_000_000L)}", rowText(3, R.id.tv_header_title))
        assertEquals(View.GONE, row(4).findViewById<TextView>(R.id.tv_upload).visibility)
        assertEquals("4 个文件", count())

        // The first press selects all four files and relabels the button, and the second press
        // clears the selection again.
        click(R.id.btn_all)
        assertEquals("已选 4 个 · 0 MB", count()); assertEquals("取消全选", a.findViewById<Button>(R.id.btn_all).text)
        click(R.id.btn_all)
        assertEquals("4 个文件", count())

        tap(4)
        val play = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, play.action); assertEquals("video/mp4", play.type)
        assertTrue(play.data.toString().startsWith("content://com.zalsanix.shipinluzhi.fileprovider/ext/Movies/"))
        tap(5)
        assertEquals("audio/mp4", shadowOf(a).nextStartedActivity.type)
        tap(3)   // 组头：选中整组
        assertEquals("已选 2 个 · 0 MB", count())
        click(R.id.btn_share)
        val many = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, many.action); assertEquals("*/*", many.type)
        assertEquals(2, many.clipData!!.itemCount)
        assertTrue(lv.getOnItemLongClickListener().onItemLongClick(lv, row(4), 4, 4))
        assertEquals(listOf("播放", "分享 / 导出", "删除"),
            ShadowPopupMenu.getLatestPopupMenu().menu.let { m -> (0 until m.size()).map { m.getItem(it).title.toString() } })

        // Deletes the two free files selected through the group header; the emptied folders are
        // pruned but the video root itself stays.
        click(R.id.btn_del)
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.startsWith("将删除 2 个文件"))
        press(DialogInterface.BUTTON_POSITIVE)
        assertFalse("pruned up to the root", freeDir.exists())
        assertTrue(root.exists())
        // Only the match header and its two slices remain.
        assertEquals(3, lv.adapter.count)
        assertEquals("2 个文件", count())
    }

    @Test
    fun reuploadMarksSliceUploaded() {
        Stub.reset()
        // Row 2 is the seq 1 slice, named with _02 and written as 2048 * 2 = 4096 bytes, which is
        // the size the upload record must carry.
        row(2).findViewById<Button>(R.id.btn_reup).performClick()
        assertEquals("开始重传 20261218_4321_3_2_1111_02.mp4", ShadowToast.getTextOfLatestToast())
        // Polls for up to 5000 until the success toast appears.
        assertTrue(Host.until(5000) { ShadowToast.getTextOfLatestToast() == "重传成功" })
        assertEquals("已上传", rowText(2, R.id.tv_upload))
        val up = Stub.kept("uploads").single()
        assertEquals("2", up.getString("seq")); assertEquals("mu-0000001111111", up.getString("matchup_id"))
        assertEquals(4096, up.getInt("size"))
    }

    @Test
    fun headerTitlesByDepthGroupToggleAndTypedClear() {
        // Three nested folders at different depths, each with one 10-byte x.mp4, exercise the
        // depth-based header titles.
        for (rel in listOf("A/3", "A/3/2", "A/3/2/9/extra"))
            File(root, rel).apply { mkdirs() }.let { File(it, "x.mp4").writeBytes(ByteArray(10)) }
        // Built without an intent so the new folders are scanned alongside the setUp files.
        a = Robolectric.buildActivity(VideoListActivity::class.java).setup().get()
        // View type 0 identifies header rows.
        val titles = (0 until lv.adapter.count).filter { lv.adapter.getItemViewType(it) == 0 }
            .map { rowText(it, R.id.tv_header_title) }
        assertTrue(titles.containsAll(listOf("A · 场次 3", "A · 场次 3 · 第 2 局", "A/3/2/9/extra")))

        // Tapping the header twice selects and then deselects its group, so the counter falls back
        // to the total: 4 setUp files plus 3 new ones = 7.
        tap(0); tap(0)
        assertEquals("7 个文件", count())
        row(0).findViewById<android.widget.CheckBox>(R.id.cb_group).performClick()
        assertTrue(count().startsWith("已选 "))

        // Clearing takes two steps: the positive button of the first dialog opens a second one
        // with an EditText, and a wrong word only shows a toast and keeps the files.
        click(R.id.btn_clear)
        press(DialogInterface.BUTTON_POSITIVE)
        val dlg = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dlg).view as EditText).setText("清除")
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("输入「清空」二字才能清空（防止误删）", ShadowToast.getTextOfLatestToast())
        assertTrue(matchDir.exists())
        click(R.id.btn_clear)
        press(DialogInterface.BUTTON_POSITIVE)
        (shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as EditText).setText("清空")
        press(DialogInterface.BUTTON_POSITIVE)
        // Polls for up to 3000 until the root has no entries and the list has no rows.
        assertTrue(Host.until(3000) { root.listFiles()!!.isEmpty() && lv.adapter.count == 0 })
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.empty).visibility)
    }
}
