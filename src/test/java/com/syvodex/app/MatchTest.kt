package com.syvodex.app

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.syvodex.app.board.GamePath
import com.syvodex.app.board.LudoBoardView
import com.syvodex.app.board.LudoToken
import com.syvodex.app.board.Player
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.Screens
import stubs.StandIn
import stubs.StandInGame
import java.time.Duration
import java.util.Random

class MatchTest : ScreenTest() {
    /**
     * The number signIn uses by default, so gamesOf(n) and user(n) find the account each test
     * signs in.
     */
    private val n = "01712345678"

    /**
     * Advances the main looper's clock by ms and runs every task due by then, so delayed posts
     * fire at once.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Lets simulated time run (polls, dice animations) until [done]. */
    private fun until(done: () -> Boolean) = check(Screens.waitFor(10000) { idle(100); done() }) { "timed out" }

    /** The stand-in's dice give these faces in turn (each roll here has all six faces allowed). */
    private fun dice(vararg faces: Int) = object : Random() {
        // Faces are used front to back; a roll past the last one throws from removeFirst.
        val left = ArrayDeque(faces.toList())
        // The bound is ignored: face 6 returns 5, the top value nextInt(6) can give.
        override fun nextInt(bound: Int) = left.removeFirst() - 1
    }

    /** What the board draws. */
    @Suppress("UNCHECKED_CAST")
    private fun LudoBoardView.tokens() =
        LudoBoardView::class.java.getDeclaredField("tokens").apply { isAccessible = true }.get(this) as List<LudoToken>

    /** A finger down and up at board cell coordinates (col, row). */
    private fun LudoBoardView.tap(col: Float, row: Float) {
        // The board is 15 cells across; on a 150-pixel board a cell is 10 pixels, so (2.22, 11.22)
        // lands at (22.2, 112.2).
        val cell = width / 15f
        for (a in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            dispatchTouchEvent(MotionEvent.obtain(0, 0, a, col * cell, row * cell, 0))
    }

    /** Joins the first match (fee 10, prize 18) from the match list; returns the searching screen. */
    private fun searching(): Activity {
        val list = open(MatchesActivity::class.java).findViewById<LinearLayout>(R.id.listMatches)
        waitFor { list.childCount > 0 }
        list.getChildAt(0).performClick()
        return next().also { assertTrue(it is SearchingActivity) }
    }

    /** Waits on the searching screen for the opponent's name, runs the countdown; returns the game. */
    private fun game(prepare: (StandInGame) -> Unit = {}): GameHome {
        val s = searching()
        waitFor { s.text(R.id.tvOpponentName) == "Rakib" }
        prepare(StandIn.gamesOf(n).single())
        idle(5000)
        return next() as GameHome
    }

    private val GameHome.board get() = findViewById<LudoBoardView>(R.id.ludoBoardView)
    /**
     * Tests treat the red dice being shown as the app offering me a roll.
     */
    private val GameHome.myDiceShown get() = findViewById<View>(R.id.diceRed).visibility == View.VISIBLE

    @Test
    fun listShowsFeesAndJoinNeedsTheFee() {
        signIn(deposit = 10.0)
        val list = open(MatchesActivity::class.java).findViewById<LinearLayout>(R.id.listMatches)
        waitFor { list.childCount == 4 }
        // The second card's fee of 20 exceeds the deposit of 10, so tapping it shows an Add Cash
        // dialog and charges nothing.
        val card = list.getChildAt(1)
        assertEquals("৳36", card.findViewById<TextView>(R.id.tvPrize).text.toString())
        assertEquals(20.0, card.findViewById<TextView>(R.id.tvEntryFee).text.toString().removePrefix("৳").toDouble(), 0.0)
        card.performClick()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Add Cash", dialog.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        assertEquals(10.0, StandIn.user(n)!!.deposit, 0.0)
        list.getChildAt(0).performClick()
        val searching = next()
        assertTrue(searching is SearchingActivity)
        assertEquals(1, searching.intent.getIntExtra("match_id", 0))
        assertEquals(0.0, StandIn.user(n)!!.deposit, 0.0)
    }

    @Test
    fun pairingShowsOpponentThenOpensTheGame() {
        signIn(deposit = 10.0)
        val game = game()
        val g = StandIn.gamesOf(n).single()
        assertEquals(g.id, game.intent.getStringExtra("game_id"))
        assertEquals("active", g.status)
        waitFor { game.text(R.id.tvYellowName) == "Rakib" }
        for (id in listOf(R.id.tvRedName, R.id.tvYellowName)) assertEquals(View.VISIBLE, game.findViewById<View>(id).visibility)
    }

    @Test
    fun cancelTellsServerAndRefunds() {
        signIn(deposit = 10.0)
        val s = searching()
        s.click(R.id.btnCancelSearch)
        // The refund restores the 10 paid on joining; waitFor allows for the request finishing
        // later.
        waitFor { StandIn.user(n)!!.deposit == 10.0 }
        assertTrue(s.isFinishing)
    }

    @Test
    fun rollMoveOpponentTurnAndLeave() {
        signIn(deposit = 10.0)
        // Faces in order: my 6 and 3, then the opponent's 6 and 1.
        StandIn.random = dice(6, 3, 6, 1)
        val game = game()
        val board = game.board
        waitFor { game.myDiceShown }
        game.click(R.id.diceRed)
        until { board.tokens()[0].isMovable }
        // Token 1 sits in the yard; the six made it movable, and moving puts it at step 0.
        board.tap(2.22f, 11.22f) // token 1 in the red yard
        until { board.tokens()[0].step == 0 }
        // the six gives another roll; token 1 now stands on red's entry cell
        game.click(R.id.diceRed)
        until { board.tokens()[0].isMovable }
        // Tapping the token on its entry cell moves it 3 steps, which ends my turn.
        board.tap(6.5f, 13.5f)
        until { board.tokens()[0].step == 3 }
        // the opponent rolls 6, enters, rolls 1 and moves on later polls, then it is my turn
        until { board.tokens()[4].step == 1 && game.myDiceShown }
        // -1 is a token still in the yard.
        assertEquals(listOf(1, -1, -1, -1), StandIn.gamesOf(n).single().steps(Player.YELLOW))

        game.onBackPressedDispatcher.onBackPressed()
        // Confirming the leave dialog forfeits the game to the opponent.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnConfirmLeave).performClick()
        assertTrue(next() is MatchesActivity)
        assertEquals("opponent", StandIn.gamesOf(n).single().winner)
    }

    @Test
    fun wonGameShowsResultAndHomeReturnsToMain() {
        signIn(deposit = 10.0)
        StandIn.random = dice(1)
        // Of my four tokens, ids below 4 go to step 56 and the other to 55; a roll of 1 then
        // brings it to 56 too and ends the game.
        val game = game { g -> g.tokens.take(4).forEach { GamePath.moveToken(it, if (it.id < 4) 56 else 55) } }
        until { game.myDiceShown && game.board.tokens()[3].step == 55 }
        game.click(R.id.diceRed)
        until { game.board.tokens()[3].isMovable }
        game.board.tap(7.5f, 9.5f)
        val result = next()
        assertTrue(result is GameResultActivity)
        assertEquals("Congratulations", result.text(R.id.tvResultTitle))
        assertEquals("Rahim", result.text(R.id.tvName1))
        assertEquals("18", result.text(R.id.tvWin1))
        assertEquals("Rakib", result.text(R.id.tvName2))
        assertEquals(18.0, StandIn.user(n)!!.winnings, 0.0)
        result.click(R.id.btnHome)
        assertTrue(next() is MainActivity)
    }

    @Test
    fun boardTapCallsBackOnlyForAMovableToken() {
        val board = LudoBoardView(app)
        val exactly = View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY)
        board.measure(exactly, exactly)
        board.layout(0, 0, 150, 150)
        val tokens = LudoToken.getInitialTokens1v1()
        tokens[0].isMovable = true
        val tapped = mutableListOf<Int>()
        board.setTokens(tokens)
        board.setOnTokenClick { tapped += it.id }
        // tokens[1] is not movable, so this tap calls nothing.
        board.tap(tokens[1].col, tokens[1].row)
        board.tap(tokens[0].col, tokens[0].row)
        // Only tokens[0], whose id is 1, was reported.
        assertEquals(listOf(1), tapped)
    }
}
