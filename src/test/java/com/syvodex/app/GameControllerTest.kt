/*
 * Exercises GameController's turn rules and GamePath's geometry on the initial 1v1 tokens, with no
 * screen or server. The listener records captures, skipped turns and wins as strings in events, so
 * tests compare the exact sequence of what happened. put sets a token straight to a step through
 * GamePath.moveToken without taking a turn. play rolls a value and taps a token, as a turn is
 * taken. Tokens are addressed by id: red 1–4 and yellow 5–8, stored at tokens[id - 1].
 */
package com.syvodex.app

import com.syvodex.app.board.GamePath
import com.syvodex.app.board.LudoToken
import com.syvodex.app.board.Player
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.abs

/** The match rules the stand-in runs for both sides, on their own (no server, no screen). */
@RunWith(RobolectricTestRunner::class)
class GameControllerTest {
    private val tokens = LudoToken.getInitialTokens1v1()
    private val events = mutableListOf<String>()
    private val c = GameController(tokens, object : GameController.Listener {
        override fun onTokenCaptured(token: LudoToken, fromCol: Float, fromRow: Float) { events += "captured ${token.id} at $fromCol,$fromRow" }
        override fun onBoardChanged() {}
        override fun onTurnChanged(player: Player) {}
        override fun onNoMove(player: Player) { events += "no move $player" }
        override fun onWin(player: Player) { events += "win $player" }
    })

    private fun put(id: Int, step: Int) = GamePath.moveToken(tokens[id - 1], step)
    private fun play(dice: Int, id: Int) { c.onDiceRolled(dice); c.onTokenTapped(tokens[id - 1]) }
    private fun at(id: Int) = tokens[id - 1].let { it.col to it.row }

    @Test
    fun pathMatchesTheBoard() {
        // Step 0 of each player is that player's start index on the ring: 39 for red, 13 for
        // yellow.
        assertEquals(39, GamePath.trackIndex(Player.RED, 0))
        assertEquals(13, GamePath.trackIndex(Player.YELLOW, 0))
        assertEquals(GamePath.cellCenter(6, 13), GamePath.positionOf(Player.RED, 0, 0))
        assertEquals(GamePath.cellCenter(8, 1), GamePath.positionOf(Player.YELLOW, 0, 0))
        for (p in Player.values()) {
            // every step, around the ring and up the home column, goes to a neighbouring cell (diagonally at the inner corners)
            for (s in 0 until GamePath.FINISH - 1) {
                val (a, b) = GamePath.positionOf(p, s, 0)
                val (x, y) = GamePath.positionOf(p, s + 1, 0)
                assertEquals("$p step $s", 1f, maxOf(abs(a - x), abs(b - y)), 0f)
            }
            assertTrue(p.homeColumn.none { it in GamePath.TRACK })
            // the column ends beside the centre, and FINISH lies in it
            val (hx, hy) = GamePath.positionOf(p, GamePath.FINISH - 1, 0)
            // The last column cell's centre is 2 away from the board centre, counting column and
            // row differences together. For red, the last cell (7,9) has centre 7.5,9.5, and 0 + 2
            // = 2.
            assertEquals(2f, abs(hx - 7.5f) + abs(hy - 7.5f), 0f)
            val (fx, fy) = GamePath.positionOf(p, GamePath.FINISH, 0)
            assertTrue(fx in 6f..9f && fy in 6f..9f)
        }
        for (t in tokens) assertEquals(t.col to t.row, GamePath.positionOf(GamePath.playerOf(t), GamePath.YARD, GamePath.slotOf(t)))
    }

    @Test
    fun onlySixLeavesYardAndLandingIsExact() {
        c.onDiceRolled(5) // red: all in the yard
        assertEquals(Player.YELLOW, c.currentPlayer)
        play(6, 5)
        assertEquals(0, tokens[4].step)
        assertEquals(Player.YELLOW, c.currentPlayer) // a six rolls again
        // At step 53 a roll of 4 would reach 57, past FINISH (56), so that token cannot move. Red,
        // all in the yard, had already failed with 5.
        put(5, 53)
        c.onDiceRolled(4) // would overshoot FINISH
        assertEquals(53, tokens[4].step)
        assertEquals(listOf("no move RED", "no move YELLOW"), events)
        c.onDiceRolled(1) // red
        // 53 + 3 lands exactly on FINISH, and the token takes yellow's place in the centre.
        play(3, 5)
        assertEquals(GamePath.FINISH, tokens[4].step)
        assertEquals(Player.YELLOW.finishPos, at(5))
        assertEquals(Player.YELLOW, c.currentPlayer) // reaching home rolls again
        assertTrue(c.waitingForRoll)
    }

    @Test
    fun captureOffSafeCellsSendsHome() {
        // Each ring index is the start index plus the step, modulo 52. Red 39 + 1 = 40, yellow 13
        // + 29 = 42, and 13 + 34 = 47.
        put(1, 1) // ring 40
        put(5, 29) // ring 42
        put(6, 34) // ring 47, a safe cell
        // Red moves from 40 to 42 onto token 5 and sends it back to its yard slot. The event
        // reports where token 5 stood: the centre of ring cell 42.
        play(2, 1)
        assertEquals(GamePath.YARD, tokens[4].step)
        assertEquals(GamePath.yardPosition(Player.YELLOW, 0), at(5))
        assertEquals(listOf("captured 5 at 6.5,10.5"), events)
        assertEquals(Player.RED, c.currentPlayer) // a capture rolls again
        // From 42, a roll of 5 lands on 47, a safe cell, so token 6 stays and no new event is
        // added.
        play(5, 1)
        assertEquals(34, tokens[5].step)
        assertEquals(1, events.size)
        assertEquals(Player.YELLOW, c.currentPlayer)
    }

    @Test
    fun doublesAreNotOfferedAndThirdSixPasses() {
        put(1, 1) // ring 40
        put(2, 3) // ring 42
        // A roll of 2 is left out because token 1 would land on red's own token at ring 42.
        assertEquals(listOf(1, 3, 4, 5, 6), c.allowedDiceValues())
        play(6, 1)
        play(6, 1)
        assertEquals(Player.RED, c.currentPlayer)
        assertEquals(listOf(1, 2, 3, 4, 5), c.allowedDiceValues())
        // A six is no longer offered after two sixes. Rolled anyway, it moves nothing and passes
        // the turn, leaving token 1 at 1 + 6 + 6 = 13.
        c.onDiceRolled(6)
        assertEquals(13, tokens[0].step)
        assertEquals(listOf("no move RED"), events)
        assertEquals(Player.YELLOW, c.currentPlayer)
    }

    @Test
    fun lastTokenHomeWinsAndBlocksInput() {
        // Three red tokens already stand at FINISH (56) and the fourth at 55, so a roll of 1 ends
        // the match.
        for (id in 1..3) put(id, 56)
        put(4, 55)
        play(1, 4)
        assertEquals(Player.RED, c.winner)
        // After the win, rolls and taps are ignored: diceValue stays at the winning 1, and no
        // other event is recorded.
        c.onDiceRolled(6)
        c.onTokenTapped(tokens[3])
        assertEquals(1, c.diceValue)
        assertEquals(listOf("win RED"), events)
    }
}
