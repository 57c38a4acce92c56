/*
 * Draws a score box onto a 1280×720 overlay with native graphics and checks single pixels. The box
 * is opaque at the top left and the far area stays clear. The serve dot sits on team B's row and
 * the text is bright. Drawing empty data clears the same bitmap.
 */
package com.zalsanix.shipinluzhi

import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScoreBurnerTest {

    @Test
    fun drawsScoreBoxWithServeMarkAndClearsWhenEmpty() {
        val burner = ScoreBurner(1280, 720)
        val bmp = burner.draw(ScoreBurner.ScoreData("红队", "张三/李四", 11, "蓝队", "王五", 9, "B"))
        assertTrue(Color.alpha(bmp.getPixel(30, 30)) > 0)
        assertEquals(0, Color.alpha(bmp.getPixel(1000, 600)))
        // 发球点在 B 行，A 行同一位置只有底框
        assertEquals(Color.rgb(0x3C, 0xC4, 0x7C), bmp.getPixel(46, 116) or 0xFF000000.toInt())
        assertTrue(Color.green(bmp.getPixel(46, 60)) < 100)
        var bright = 0
        for (x in 68..600) for (y in 40..80) if (Color.red(bmp.getPixel(x, y)) > 200) bright++
        assertTrue("text pixels: $bright", bright > 50)
        // bmp is read again after this call, so draw must reuse and return the same bitmap.
        burner.draw(ScoreBurner.ScoreData())
        assertEquals(0, Color.alpha(bmp.getPixel(30, 30)))
    }
}
