/*
 * Checks the main screen's first state after launch, and the one-time display of a crash from an
 * earlier run. The first test seeds the court and slice length through Config before launch. It
 * then reads the service's foreground notification, the bound listener, the idle labels and
 * spinners, and waits for the preview to open the camera. The second test throws an uncaught
 * exception on a thread so App logs it, then launches twice.
 */
package com.zalsanix.shipinluzhi

import android.app.Notification
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    private fun text(a: MainActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    fun startShowsIdleStateWithServiceForegroundAndBound() {
        val app = RuntimeEnvironment.getApplication()
        // Values written before launch are what the spinners must show.
        Config.setCourt(app, 3); Config.setLiveSliceSec(app, 15)
        val a = Host.launch().get()
        val svc = Host.service.get()
        val n = shadowOf(svc).lastForegroundNotification
        assertEquals("待命", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertNotNull("MainActivity bound to the service", svc.listener)
        assertEquals("未开始", text(a, R.id.tv_timer))
        assertEquals("—", text(a, R.id.tv_session))
        assertEquals(R.drawable.dot_green, shadowOf(a.findViewById<android.view.View>(R.id.dot).background).createdFromResId)
        val court = a.findViewById<Spinner>(R.id.sp_live_court)
        // The court spinner lists 20 courts, and the stored 3 selects the item labelled 第 3 号场.
        assertEquals(20, court.count)
        assertEquals("第 3 号场", court.selectedItem)
        assertEquals("15 秒", a.findViewById<Spinner>(R.id.sp_live_slice).selectedItem)
        assertTrue("preview opened the camera", Host.until(2000) { svc.peek("recorder")?.peek("camera") != null })
    }

    @Test
    fun crashOfEarlierRunIsShownOnce() {
        // The exception escapes a plain thread, so the default handler must write a log that
        // readCrash can find.
        Thread { throw IllegalStateException("boom") }.apply { start(); join() }
        val app = RuntimeEnvironment.getApplication() as App
        assertTrue(app.readCrash(app.listLogs().first()).contains("IllegalStateException: boom"))
        val first = Host.launch()
        assertTrue(text(first.get(), R.id.tv_msg).startsWith("检测到上次闪退记录："))
        first.pause().stop().destroy()
        // A second activity, built straight from Robolectric, must not show the notice again.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertFalse(text(again, R.id.tv_msg).startsWith("检测到上次闪退记录"))
    }
}
