package com.zalsanix.shipinluzhi

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.Typeface

/**
 * Draws the score box that CameraSliceRecorder lays over the recorded picture: one row per side
 * with team name, players and score, and a dot before the serving side. The bitmap has the video's
 * size and stays transparent outside the box; an empty ScoreData leaves it all transparent.
 */
class ScoreBurner(width: Int, height: Int) {

    data class ScoreData(
        val teamA: String = "",
        val playersA: String = "",
        val scoreA: Int = 0,
        val teamB: String = "",
        val playersB: String = "",
        val scoreB: Int = 0,
        /** "A" 或 "B"：发球方。 */
        val serve: String = "A",
    ) {
        fun isEmpty() = teamA.isBlank() && teamB.isBlank() && playersA.isBlank() && playersB.isBlank()
    }

    val bitmap: Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    private val canvas = Canvas(bitmap)
    private val box = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(170, 10, 12, 16) }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textSize = 34f; typeface = Typeface.DEFAULT_BOLD
    }
    private val num = Paint(text).apply { color = Color.rgb(0xE0, 0xB0, 0x50); textAlign = Paint.Align.RIGHT }
    private val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0x3C, 0xC4, 0x7C) }

    /** 重画比分框，返回 [bitmap]。 */
    fun draw(d: ScoreData): Bitmap {
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        if (d.isEmpty()) return bitmap
        val left = 24f; val top = 24f; val w = 620f; val row = 56f
        canvas.drawRoundRect(RectF(left, top, left + w, top + row * 2 + 16f), 12f, 12f, box)
        row(d.teamA, d.playersA, d.scoreA, d.serve == "A", left, top + 8f, w, row)
        row(d.teamB, d.playersB, d.scoreB, d.serve == "B", left, top + 8f + row, w, row)
        return bitmap
    }

    private fun row(team: String, players: String, score: Int, serving: Boolean,
                    left: Float, top: Float, w: Float, h: Float) {
        val base = top + h * 0.7f
        if (serving) canvas.drawCircle(left + 22f, top + h / 2, 9f, dot)
        val name = listOf(team, players).filter { it.isNotBlank() }.joinToString(" ")
        canvas.drawText(name, left + 44f, base, text)
        canvas.drawText(score.toString(), left + w - 20f, base, num)
    }
}
