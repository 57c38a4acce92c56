/*
 * Covers the update flow and log upload against the backend that Stub resets. offer writes the
 * offered version code and force flag, plus an APK file of a chosen size. The update tests walk
 * the dialogs through skip, download, the install-permission step and the install intent, then
 * check UpdateChecker's rules on size and cut-off downloads. The log test uploads all logs and
 * then error logs, views and copies one, and sees an empty category refused.
 */
package com.zalsanix.shipinluzhi

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class UpdateAndLogsTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Only a showing dialog counts, so a dismissed one reads as null.
     */
    private fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }
    private fun message() = shadowOf(dialog()).message.toString()
    /**
     * 60 ms after each press lets posted work run.
     */
    private fun press(which: Int) { assertTrue(dialog()!!.getButton(which).performClick()); Host.run(60) }

    private fun offer(code: Int, force: Boolean = false, apkBytes: Int = 300_000) {
        Stub.reset {
            it.getJSONObject("update").put("versionCode", code).put("force", force)
        }
        // This file is what gets downloaded; 300 000 bytes shows as 0.3 MB.
        File(Stub.dir, "luzhi-v2.apk").writeBytes(ByteArray(apkBytes) { (it % 251).toByte() })
    }

    @Test
    fun updateOfferedSkippedDownloadedAndInstalledAfterPermission() {
        // Code 2 is newer than the installed build, so launch alone shows the offer.
        offer(2)
        var ac = Host.launch()
        assertTrue("silent check offers", Host.until(3000) { dialog() != null })
        assertEquals("当前版本：1.0.0\n新版本：1.1.0\n安装包：0.3 MB\n\n修复直播换局", message())
        // Negative skips version 2, and a fresh activity must then stay silent about it.
        press(DialogInterface.BUTTON_NEGATIVE)
        ac.pause().stop().destroy()
        // Resetting forgets the old dialog so dialog() cannot pick it up again.
        ShadowAlertDialog.reset()
        ac = Robolectric.buildActivity(MainActivity::class.java).setup()
        Host.run(1500)
        assertNull("skipped version stays quiet", dialog())

        val a = ac.get()
        // With install permission off, the download leads to the 需要授权 dialog instead of
        // installing.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        Stub.edit { it.getJSONObject("update").put("versionCode", 3) }   // 跳过的是 2，3 照样弹
        a.findViewById<Button>(R.id.btn_update).performClick()
        assertTrue(Host.until(3000) { dialog() != null })
        press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(Host.until(5000) { dialog()?.let { shadowOf(it).title } == "需要授权" })
        // The download is saved as reclite-v3.apk under update in external files, not under the
        // served file's name.
        val apk = File(app.getExternalFilesDir(null), "update/reclite-v3.apk")
        assertEquals(300_000, apk.length())
        press(DialogInterface.BUTTON_POSITIVE)
        // Confirming opens the system screen for allowing unknown sources.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a).nextStartedActivity.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Once permission is granted, resuming starts the install through the FileProvider URI.
        ac.pause().resume()
        val install = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://com.zalsanix.shipinluzhi.fileprovider/ext/update/reclite-v3.apk", install.data.toString())
    }

    @Test
    fun updateCheckRules() {
        offer(2, force = true)
        UpdateChecker.markSkip(app, 2)
        val a = Host.launch().get()
        assertTrue("forced update ignores the skip", Host.until(3000) { dialog() != null })
        // A forced offer ignores the skip and cannot be cancelled.
        assertFalse(shadowOf(dialog()).isCancelable)
        dialog()!!.dismiss()
        offer(1)
        a.findViewById<Button>(R.id.btn_update).performClick()
        assertTrue(Host.until(3000) { ShadowToast.getTextOfLatestToast() == "已是最新版 1.0.0" })
        // Removing the update entry makes the check answer HTTP 404; the button reads 检查中… during
        // the check and is enabled again after it.
        Stub.reset { it.remove("update") }
        a.findViewById<Button>(R.id.btn_update).performClick()
        assertEquals("检查中…", a.findViewById<Button>(R.id.btn_update).text)
        assertTrue(Host.until(3000) { ShadowToast.getTextOfLatestToast() == "检查失败：HTTP 404" })
        assertTrue(a.findViewById<Button>(R.id.btn_update).isEnabled)
        // 清单写的大小和下到的不符：只记日志，照样交出文件
        offer(2, apkBytes = 1000)
        var got: File? = null
        UpdateChecker.download(app, UpdateChecker.UpdateInfo(2, "1.1.0",
            "https://updates.example/apks/luzhi-v2.apk", 999, "", false), {}, { f, _ -> got = f })
        assertTrue(Host.until(3000) { got != null })
        assertEquals(1000, got!!.length())
        assertTrue(File(app.getExternalFilesDir(null), "crash/diag.txt").readText().contains("update size mismatch expect=999 got=1000"))
        // 清单没给大小时下到一半断了：残包不当成下好，再下一次拿到完整的
        val cut = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        Thread { cut.accept().use { s ->
            s.getInputStream().read(ByteArray(4096))
            s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n3e8\r\n".toByteArray() + ByteArray(500))
        } }.start()
        var err: String? = null
        UpdateChecker.download(app, UpdateChecker.UpdateInfo(3, "1.2.0",
            "http://127.0.0.1:${cut.localPort}/luzhi-v2.apk", 0, "", false), {}, { _, e -> err = e })
        assertTrue(Host.until(3000) { err != null })
        got = null
        // Same version again from the full source; the partial file must not count, so all 1000
        // bytes arrive.
        UpdateChecker.download(app, UpdateChecker.UpdateInfo(3, "1.2.0",
            "https://updates.example/apks/luzhi-v2.apk", 0, "", false), {}, { f, _ -> got = f })
        assertTrue(Host.until(3000) { got != null })
        assertEquals(1000, got!!.length())
    }

    @Test
    fun logsUploadedAndViewedLocally() {
        Stub.reset()
        val a = Host.launch().get()
        val crash = app as App
        a.findViewById<Button>(R.id.btn_log).performClick()
        // Item 0 uploads all logs under the category all.
        shadowOf(dialog()).clickOnItem(0)
        assertTrue(Host.until(5000) { dialog()?.let { shadowOf(it).title } == "上传成功" })
        val kept = Stub.kept("logs").single()
        assertEquals("all", kept.getString("category"))
        val report = File(Stub.dir, kept.getString("file")).readText()
        assertTrue(report.startsWith("==== 设备信息 ===="))
        // With no error log yet, the report holds device info, a no-error note and the diag.txt
        // section.
        assertTrue(report.contains("(无报错日志)") && report.contains("---- diag.txt ----"))
        press(DialogInterface.BUTTON_POSITIVE)
        // After OK, the local log list shows the empty message.
        assertEquals("暂无日志。\n\n若点「开始直播」就闪退，日志会落在这里，届时再进来查看。", message())

        // logError writes one error log, so item 1 now uploads with category error and the viewer
        // lists it by name.
        App.logError("live-query", RuntimeException("one"))
        a.findViewById<Button>(R.id.btn_log).performClick()
        shadowOf(dialog()).clickOnItem(1)
        assertTrue(Host.until(5000) { dialog()?.let { shadowOf(it).title } == "上传成功" })
        assertEquals("error", Stub.kept("logs").last().getString("category"))
        press(DialogInterface.BUTTON_POSITIVE)
        val name = crash.listLogs().single()
        assertEquals(name, shadowOf(dialog()).title)
        // Positive on the log viewer copies its text to the clipboard.
        press(DialogInterface.BUTTON_POSITIVE)
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip.contains("RuntimeException: one"))

        // The short sleep keeps the two logs' times apart; the newer one, update-check, must come
        // first in listLogs.
        Thread.sleep(5)
        App.logError("update-check", RuntimeException("two"))
        assertEquals(2, crash.listLogs().size)
        assertTrue(crash.listLogs()[0].contains("update-check"))
        // Category weekly finds nothing to upload.
        assertEquals(LogUploader.Result(false, "没有可上传的日志"), uploadSync("weekly"))
    }

    private fun uploadSync(cat: String): LogUploader.Result {
        var r: LogUploader.Result? = null
        // upload answers through a callback, so the test waits up to 3 s; r!! throws if no answer
        // came.
        LogUploader.upload(app, cat) { r = it }
        Host.until(3000) { r != null }
        return r!!
    }
}
