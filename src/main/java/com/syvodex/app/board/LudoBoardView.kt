/*
 * Draws the 15x15 Ludo board for a two-player match: the red yard at the bottom left and the gold
 * one at the top right, the 52-cell ring of GamePath.TRACK with its safe and start cells, both
 * home columns and the centre. Every token is drawn by LudoToken.drawToken at its col/row, movable
 * ones pulsing on top. animateReturn slides a captured token back from the cell it stood on, and a
 * tap on a movable token is handed to the click listener; a tap anywhere else does nothing.
 */
package com.syvodex.app.board

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.os.SystemClock
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class LudoBoardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private class Slide(val fromCol: Float, val fromRow: Float, val anim: ValueAnimator)

    private var tokens: List<LudoToken> = emptyList()
    private var onTokenClick: ((LudoToken) -> Unit)? = null
    private val slides = HashMap<LudoToken, Slide>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()

    private val red = Color.parseColor("#E63933")
    private val gold = Color.parseColor("#E5B80B")
    private val neutral = Color.parseColor("#5B4A78")
    private val line = Color.parseColor("#7A6A92")

    fun setTokens(list: List<LudoToken>) {
        tokens = list
        invalidate()
    }

    fun setOnTokenClick(listener: (LudoToken) -> Unit) {
        onTokenClick = listener
    }

    /** Slides [token] from (fromCol, fromRow) to where it stands now, its yard after a capture. */
    fun animateReturn(token: LudoToken, fromCol: Float, fromRow: Float) {
        slides.remove(token)?.anim?.cancel()
        val anim = ValueAnimator.ofFloat(1f, 0f).setDuration(450)
        anim.addUpdateListener { invalidate() }
        anim.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                if (slides[token]?.anim === animation) slides.remove(token)
                invalidate()
            }
        })
        slides[token] = Slide(fromCol, fromRow, anim)
        anim.start()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = MeasureSpec.getSize(heightMeasureSpec)
        val side = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) w else minOf(w, h)
        setMeasuredDimension(side, side)
    }

    private fun cellSize() = width / 15f

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cell = cellSize()
        if (cell <= 0f) return
        canvas.drawColor(Color.WHITE)

        // Yards: the two players' corners in their colours, the unused ones neutral.
        fill(canvas, cell, 0, 0, 6, 6, neutral)
        fill(canvas, cell, 9, 9, 6, 6, neutral)
        for (player in Player.values()) {
            val (c, r) = player.yardCorner
            fill(canvas, cell, c, r, 6, 6, colorOf(player))
            fill(canvas, cell, c + 1, r + 1, 4, 4, Color.WHITE)
            paint.color = colorOf(player)
            for (slot in 0 until 4) {
                val (x, y) = GamePath.yardPosition(player, slot)
                canvas.drawCircle(x * cell, y * cell, cell * 0.45f, paint)
            }
        }

        // Ring, start cells and safe cells.
        GamePath.TRACK.forEachIndexed { index, (c, r) ->
            val start = Player.values().firstOrNull { it.startIndex == index }
            fill(canvas, cell, c, r, 1, 1, start?.let { colorOf(it) } ?: Color.WHITE)
            outline(canvas, cell, c, r)
            if (start == null && GamePath.isSafe(index)) {
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = cell * 0.08f
                paint.color = line
                canvas.drawCircle((c + 0.5f) * cell, (r + 0.5f) * cell, cell * 0.28f, paint)
                paint.style = Paint.Style.FILL
            }
        }

        // Home columns and the centre, split into the two players' triangles.
        for (player in Player.values()) {
            for ((c, r) in player.homeColumn) {
                fill(canvas, cell, c, r, 1, 1, colorOf(player))
                outline(canvas, cell, c, r)
            }
        }
        fill(canvas, cell, 6, 6, 3, 3, neutral)
        triangle(canvas, cell, 6f, 9f, 9f, 9f, red)
        triangle(canvas, cell, 6f, 6f, 9f, 6f, gold)

        // Tokens, movable ones last so they lie on top and pulse.
        val pulse = (SystemClock.uptimeMillis() % 1000L) / 1000f
        for (token in tokens.sortedBy { it.isMovable }) {
            val slide = slides[token]
            val f = slide?.anim?.animatedValue as Float? ?: 0f
            val dx = if (slide != null) (slide.fromCol - token.col) * f else 0f
            val dy = if (slide != null) (slide.fromRow - token.row) * f else 0f
            LudoToken.drawToken(canvas, token, cell, paint, dx, dy, pulse = pulse)
        }
        if (tokens.any { it.isMovable }) postInvalidateDelayed(40)
    }

    private fun colorOf(player: Player) = if (player == Player.RED) red else gold

    private fun fill(canvas: Canvas, cell: Float, c: Int, r: Int, w: Int, h: Int, color: Int) {
        paint.style = Paint.Style.FILL
        paint.color = color
        canvas.drawRect(c * cell, r * cell, (c + w) * cell, (r + h) * cell, paint)
    }

    private fun outline(canvas: Canvas, cell: Float, c: Int, r: Int) {
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1f
        paint.color = line
        canvas.drawRect(c * cell, r * cell, (c + 1) * cell, (r + 1) * cell, paint)
        paint.style = Paint.Style.FILL
    }

    /** A triangle from the centre of the board to the edge (x1,y1)-(x2,y2) of the centre square. */
    private fun triangle(canvas: Canvas, cell: Float, x1: Float, y1: Float, x2: Float, y2: Float, color: Int) {
        paint.style = Paint.Style.FILL
        paint.color = color
        path.reset()
        path.moveTo(7.5f * cell, 7.5f * cell)
        path.lineTo(x1 * cell, y1 * cell)
        path.lineTo(x2 * cell, y2 * cell)
        path.close()
        canvas.drawPath(path, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val cell = cellSize()
        if (cell <= 0f) return false
        val col = event.x / cell
        val row = event.y / cell
        val hit = tokens.lastOrNull { it.isMovable && (it.col - col) * (it.col - col) + (it.row - row) * (it.row - row) <= 0.36f }
        if (event.action == MotionEvent.ACTION_UP && hit != null) {
            performClick()
            onTokenClick?.invoke(hit)
        }
        return hit != null
    }
}
