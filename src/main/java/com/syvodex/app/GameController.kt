/*
 * Runs a two-side Ludo match turn by turn over a shared token list, takes its movement rules from
 * GamePath and reports every state change through Listener. Each turn runs start, then
 * onDiceRolled, which marks the movable tokens or passes the turn, then onTokenTapped, which moves
 * a token, resolves captures and checks for a win. waitingForRoll decides which of the two input
 * calls is accepted, and a non-null winner blocks both.
 */
package com.syvodex.app

import com.syvodex.app.board.GamePath
import com.syvodex.app.board.LudoToken
import com.syvodex.app.board.Player

/**
 * Holds match state; board logic from [GamePath].
 */
class GameController(
    val tokens: List<LudoToken>,
    private val listener: Listener
) {
    interface Listener {
        fun onTokenMoved(token: LudoToken) {}
        fun onTokenCaptured(token: LudoToken, fromCol: Float, fromRow: Float) {}
        fun onBoardChanged()
        fun onTurnChanged(player: Player)
        fun onNoMove(player: Player)
        fun onWin(player: Player)
    }

    var currentPlayer: Player = Player.RED
        private set

    private var sixStreak: Int = 0

    var diceValue: Int = 0
        private set

    var waitingForRoll: Boolean = true
        private set

    var winner: Player? = null
        private set

    fun start() {
        listener.onTurnChanged(currentPlayer)
        listener.onBoardChanged()
    }

    /** Dice faces allowed this turn: no 6 after two sixes, and no face that forms a double, if any other face remains. */
    fun allowedDiceValues(): List<Int> {
        // Example: with sixStreak at 2 the pool is 1 to 5. Any face that lets a movable token form
        // a double is dropped, and if that drops every face the whole pool is returned.
        val all = if (sixStreak >= 2) (1..5).toList() else (1..6).toList()
        val allowed = all.filter { v ->
            val movable = GamePath.movableTokens(tokens, currentPlayer, v)
            movable.none { GamePath.makesDouble(it, v, tokens) }
        }
        return allowed.ifEmpty { all }
    }

    fun onDiceRolled(value: Int) {
        if (!waitingForRoll || winner != null) return
        diceValue = value
        waitingForRoll = false

        // Only consecutive sixes by the same player count. A third six in a row forfeits the turn
        // with no move, even though allowedDiceValues would not offer that face.
        sixStreak = if (value == 6) sixStreak + 1 else 0
        if (sixStreak >= 3) {
            listener.onNoMove(currentPlayer)
            passTurn()
            return
        }

        val movable = GamePath.movableTokens(tokens, currentPlayer, value)
        if (movable.isEmpty()) {
            listener.onNoMove(currentPlayer)
            passTurn()
            return
        }

        for (t in movable) t.isMovable = true
        listener.onBoardChanged()
    }

    fun onTokenTapped(token: LudoToken) {
        if (waitingForRoll || winner != null) return
        if (!token.isMovable) return
        if (GamePath.playerOf(token) != currentPlayer) return

        // Clearing the flags first makes every further tap fail the isMovable check until the next
        // roll.
        clearMovable()
        val toStep = GamePath.nextStep(token.step, diceValue)
        GamePath.moveToken(token, toStep)
        listener.onTokenMoved(token)

        val captured = GamePath.capturedBy(token, tokens)
        // The old column and row are read before the reset so the listener still learns where the
        // captured token stood.
        for (opp in captured) {
            val fromCol = opp.col
            val fromRow = opp.row
            GamePath.moveToken(opp, GamePath.YARD)
            listener.onTokenCaptured(opp, fromCol, fromRow)
        }

        val gotHome = toStep == GamePath.FINISH
        val playerTokens = tokens.filter { GamePath.playerOf(it) == currentPlayer }
        val win = playerTokens.all { it.step == GamePath.FINISH }
        if (win) {
            winner = currentPlayer
            listener.onBoardChanged()
            listener.onWin(currentPlayer)
            return
        }

        // A six, a capture or reaching step 56 keeps the same player rolling. sixStreak is not
        // reset here, so the next roll still counts toward three sixes.
        val extraTurn = diceValue == 6 || captured.isNotEmpty() || gotHome
        if (!extraTurn) {
            passTurn()
            return
        }

        waitingForRoll = true
        listener.onBoardChanged()
        listener.onTurnChanged(currentPlayer)
    }

    private fun passTurn() {
        clearMovable()
        currentPlayer = currentPlayer.opponent
        sixStreak = 0
        waitingForRoll = true
        listener.onBoardChanged()
        listener.onTurnChanged(currentPlayer)
    }

    private fun clearMovable() {
        for (t in tokens) t.isMovable = false
    }
}
