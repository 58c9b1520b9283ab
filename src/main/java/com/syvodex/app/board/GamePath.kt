/*
 * Maps Ludo token progress to board coordinates and applies the move rules for two players. A
 * token's step is counted per player: YARD (-1) before entry, 0..TRACK_LAST on the shared 52-cell
 * ring, HOME_COLUMN_FIRST up to 55 in its own column, and FINISH at 56. Ring cells are found by
 * adding the player's startIndex to the step modulo the ring size. This lets the capture and
 * double checks compare tokens of different players by ring index. moveToken writes the step and
 * the resulting col/row back onto the token.
 */
package com.syvodex.app.board

object GamePath {

    const val TRACK_LAST = 50
    const val HOME_COLUMN_FIRST = 51
    const val FINISH = 56
    const val YARD = -1


    /**
     * Ring of 52 grid cells as (col, row), walked in order, with index 0 at (1, 6).
     */
    val TRACK: List<Pair<Int, Int>> = buildList {
        for (x in 1..5) add(x to 6)
        for (y in 5 downTo 0) add(6 to y)
        add(7 to 0)
        add(8 to 0)
        for (y in 1..5) add(8 to y)
        for (x in 9..14) add(x to 6)
        add(14 to 7)
        add(14 to 8)
        for (x in 13 downTo 9) add(x to 8)
        for (y in 9..14) add(8 to y)
        add(7 to 14)
        add(6 to 14)
        for (y in 13 downTo 9) add(6 to y)
        for (x in 5 downTo 0) add(x to 8)
        add(0 to 7)
        add(0 to 6)
    }


    private val safeCells = listOf(
        1 to 6,
        8 to 1,
        13 to 8,
        6 to 13,
        2 to 8,
        6 to 2,
        12 to 6,
        8 to 12
    )

    /**
     * Every safe cell lies on TRACK, giving ring indices 0, 8, 13, 21, 26, 34, 39 and 47.
     */
    private val safeIndices: Set<Int> = safeCells.map { TRACK.indexOf(it) }.toSet()

    fun cellCenter(col: Int, row: Int): Pair<Float, Float> = col + 0.5f to row + 0.5f

    fun playerOf(token: LudoToken): Player =
        if (token.id < Player.YELLOW.firstTokenId) Player.RED else Player.YELLOW

    private const val NEAR = 2.22f
    private const val FAR = 3.78f

    /**
     * Slots 0 to 3 fill a 2x2 grid inside the yard: slot 1 sits at corner + (3.78, 2.22), slot 2
     * at corner + (2.22, 3.78).
     */
    fun yardPosition(player: Player, slot: Int): Pair<Float, Float> {
        val (cx, cy) = player.yardCorner
        val fx = if (slot % 2 == 0) NEAR else FAR
        val fy = if (slot >= 2) FAR else NEAR
        return cx + fx to cy + fy
    }

    fun positionOf(player: Player, step: Int, slot: Int): Pair<Float, Float> = when {
        step == YARD -> yardPosition(player, slot)
        step <= TRACK_LAST -> {
            // Example: with a startIndex of 13, step 45 wraps to (13 + 45) % 52 = 6, the cell (6,
            // 4).
            val (col, row) = TRACK[(player.startIndex + step) % TRACK.size]
            cellCenter(col, row)
        }

        step < FINISH -> {
            // Steps 51 to 55 map to homeColumn entries 0 to 4.
            val (col, row) = player.homeColumn[step - HOME_COLUMN_FIRST]
            cellCenter(col, row)
        }

        else -> player.finishPos
    }

    fun trackIndex(player: Player, step: Int): Int? =
        if (step in 0..TRACK_LAST) (player.startIndex + step) % TRACK.size else null

    fun isSafe(trackIndex: Int): Boolean = trackIndex in safeIndices

    // ---- step logic ----

    fun slotOf(token: LudoToken): Int = token.id - playerOf(token).firstTokenId

    fun movableTokens(tokens: List<LudoToken>, player: Player, dice: Int): List<LudoToken> =
        tokens.filter { playerOf(it) == player && canMove(it.step, dice) }

    fun moveToken(token: LudoToken, newStep: Int) {
        val player = playerOf(token)
        token.step = newStep
        val (col, row) = positionOf(player, newStep, slotOf(token))
        token.col = col
        token.row = row
    }

    // Tokens captured by [mover] on its new step.
    fun capturedBy(mover: LudoToken, tokens: List<LudoToken>): List<LudoToken> {
        val moverPlayer = playerOf(mover)
        // A mover in the yard or the home column has no ring index and captures nothing.
        val moverIdx = trackIndex(moverPlayer, mover.step) ?: return emptyList()
        if (isSafe(moverIdx)) return emptyList()
        return tokens.filter { token ->
            playerOf(token) != moverPlayer
                    && trackIndex(playerOf(token), token.step) == moverIdx
        }
    }

    // Would moving [token] by [dice] put TWO tokens of its colour on the same cell?
    fun makesDouble(token: LudoToken, dice: Int, tokens: List<LudoToken>): Boolean {
        if (!canMove(token.step, dice)) return false
        val player = playerOf(token)
        val newIdx = trackIndex(player, nextStep(token.step, dice)) ?: return false
        if (isSafe(newIdx) || tokens.isEmpty()) return false

        // Identity comparison excludes the moving token itself, even if another token is equal by
        // value.
        return tokens.any { other ->
            other !== token
                    && playerOf(other) == player
                    && trackIndex(player, other.step) == newIdx
        }
    }

    /**
     * Landing must be exact or short: from step 53 a 3 reaches FINISH, a 4 does not.
     */
    fun canMove(step: Int, dice: Int): Boolean = when {
        step == YARD -> dice == 6
        step == FINISH -> false
        else -> step + dice <= FINISH
    }

    /**
     * Leaving the yard puts the token on step 0 whatever the dice value.
     */
    fun nextStep(step: Int, dice: Int): Int = if (step == YARD) 0 else step + dice
}
