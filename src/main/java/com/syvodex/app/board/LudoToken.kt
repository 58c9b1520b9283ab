/*
 * Draws Ludo tokens on an Android Canvas as layered circles topped with a crown, and builds the
 * starting token set for a two-player game. Positions are kept in cell units (col, row) and only
 * multiplied by cellSize at draw time. A step of -1 marks a token still in its yard. drawToken and
 * drawCrown overwrite the caller's Paint style, color and stroke width, and drawCrown refills one
 * shared Path, so draws should come from a single thread.
 */
package com.syvodex.app.board

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path

/**
 * col and row give the token's center in fractional cell units, not pixels.
 */
class LudoToken(
    val id: Int,
    val color: Int,
    var col: Float,
    var row: Float,
    var isMovable: Boolean = false,
    var step: Int = GamePath.YARD
) {
    companion object {
        // Tokens are always circles — no token image
        private val TRACK_TOKEN_SIZE = 0.78f
        /**
         * Both sizes are equal, so the yard and track branches in drawToken currently produce the
         * same diameter.
         */
        private val YARD_TOKEN_SIZE  = 0.78f
        // Reused path for the crown silhouette, allocated once.
        private val crownPath = Path()

        /**
         * Offsets of the yard's four slots from its top-left corner.
         */
        private val NEAR = 2.22f
        /**
         * NEAR and FAR are added to both axes of a yard's corner to place its four tokens.
         */
        private val FAR  = 3.78f
        /**
         * Ids 1–4 are red with the yard corner at (0,9), and ids 5–8 are gold at (9,0). For
         * example, token 2 sits at (3.78, 11.22). Every token starts with step -1 and isMovable
         * false.
         */
        fun getInitialTokens1v1(): MutableList<LudoToken> = mutableListOf<LudoToken>().apply {
            // Red — yard (0,9)
            listOf(NEAR to NEAR, FAR to NEAR, NEAR to FAR, FAR to FAR).forEachIndexed { i, (dx, dy) ->
                add(LudoToken(i + 1, Color.parseColor("#E63933"), 0f + dx, 9f + dy))
            }
            // Gold — yard (9,0)
            listOf(NEAR to NEAR, FAR to NEAR, NEAR to FAR, FAR to FAR).forEachIndexed { i, (dx, dy) ->
                add(LudoToken(i + 5, Color.parseColor("#E5B80B"), 9f + dx, 0f + dy))
            }
        }

        fun drawToken(
            canvas: Canvas, token: LudoToken, cellSize: Float, paint: Paint,
            dx: Float = 0f, dy: Float = 0f,
            scale: Float = 1f, pulse: Float = 0f
        ) {
            // dx and dy are in cells, so an animation can slide a token part of the way between
            // cells.
            val cx = (token.col + dx) * cellSize
            val cy = (token.row + dy) * cellSize
            val isYard = token.step == GamePath.YARD
            val baseSize = if (isYard) cellSize * YARD_TOKEN_SIZE else cellSize * TRACK_TOKEN_SIZE

            val w = baseSize * scale
            val r  = w * 0.5f

            // ── Glow pulse for movable tokens ──
            if (token.isMovable) {
                paint.style = Paint.Style.STROKE
                val rings = 3
                for (i in 0 until rings) {
                    // The three rings are spaced a third of a cycle apart. With pulse 0.5, the
                    // phases are 0.5, 0.833 and 0.167. As phase rises, a ring fades from alpha
                    // 230, thins, and grows from r+0.10w toward r+0.65w.
                    val phase = ((pulse + i.toFloat() / rings)) % 1f
                    val alpha = (230f * (1f - phase)).toInt().coerceIn(0, 255)
                    paint.color = Color.argb(alpha, Color.red(token.color), Color.green(token.color), Color.blue(token.color))
                    paint.strokeWidth = 0.08f * w * (1f - phase * 0.4f)
                    canvas.drawCircle(cx, cy, r + 0.10f * w + phase * 0.55f * w, paint)
                }
            }

            // ── Outer gold ring ──
            paint.style = Paint.Style.FILL
            paint.color = Color.parseColor("#FFD700")
            canvas.drawCircle(cx, cy, r, paint)
            // The stroke is centered on the same radius, so it draws a darker rim over the gold
            // disc's edge.
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = w * 0.045f
            paint.color = Color.parseColor("#B8860B")
            canvas.drawCircle(cx, cy, r, paint)

            // ── Color fill ──
            paint.style = Paint.Style.FILL
            paint.color = token.color
            // Filling to 0.85r leaves a gold band 0.15r wide.
            canvas.drawCircle(cx, cy, r * 0.85f, paint)

            // ── White inner (crown cup) ──
            paint.color = Color.WHITE
            canvas.drawCircle(cx, cy, r * 0.55f, paint)

            // ── Crown silhouette ──
            drawCrown(canvas, cx, cy, r * 0.45f, token.color, paint)
        }

        /**
         * The outline is 1.4·size wide and 1.1·size tall. Its middle peak reaches top, its corners
         * sit at top+0.3·size, and its valleys dip to top+0.6·size. Because crownPath is shared,
         * reset() must run before the path is rebuilt.
         */
        private fun drawCrown(canvas: Canvas, cx: Float, cy: Float, size: Float, crownColor: Int, paint: Paint) {
            paint.style = Paint.Style.FILL
            paint.color = crownColor
            val left  = cx - size * 0.7f
            val right = cx + size * 0.7f
            val top   = cy - size * 0.6f
            val bot   = cy + size * 0.5f
            crownPath.reset()
            crownPath.moveTo(left,  bot)
            crownPath.lineTo(left,  top + size * 0.3f)
            crownPath.lineTo(cx - size * 0.35f, top + size * 0.6f)
            crownPath.lineTo(cx,    top)
            crownPath.lineTo(cx + size * 0.35f, top + size * 0.6f)
            crownPath.lineTo(right, top + size * 0.3f)
            crownPath.lineTo(right, bot)
            crownPath.close()
            canvas.drawPath(crownPath, paint)
        }
    }
}
