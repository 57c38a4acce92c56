/*
 * Launches MainActivity under Robolectric with native graphics on a 400×860 dp screen and advances
 * it through Host.run for start.seconds seconds. It then prints every visible, non-blank text on
 * the screen and the title and text of each posted notification. Finally it saves the decor view
 * as target/main-screen.png.
 */
package com.zalsanix.shipinluzhi

import android.app.NotificationManager
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: runs the app inside Robolectric as Android would (see Host), keeps it running for
 * -Dstart.seconds, then prints what the main screen shows and writes target/main-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp")
class StartApp {
    @Test
    fun start() {
        val ac = Host.launch()
        // start.seconds must be a whole number or toLong throws; multiplying by 1000 gives the
        // span in milliseconds, e.g. the default 20 becomes 20000.
        Host.run(System.getProperty("start.seconds", "20").toLong() * 1000)
        val root = ac.get().window.decorView
        println("==== 主界面 ====")
        texts(root)
        val nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        shadowOf(nm).allNotifications.forEach {
            println("通知：${it.extras.getCharSequence("android.title")} · ${it.extras.getCharSequence("android.text")}")
        }
        // The bitmap takes the decor view's laid-out size, so layout must have happened by now; a
        // zero width or height makes createBitmap throw.
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(android.graphics.Canvas(bmp))
        val png = File("target/main-screen.png")
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("截图：${png.absolutePath}")
    }

    private fun texts(v: View) {
        // A view that is not VISIBLE cuts off its whole subtree, so text inside a hidden container
        // is never printed.
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && v.text.isNotBlank()) println(v.text)
        if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i))
    }
}
