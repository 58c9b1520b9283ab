/*
 * One match held by the stand-in server (see StandIn.kt): the app's own GameController runs it
 * over LudoToken.getInitialTokens1v1(). The signed-in player is Player.RED ("me", token ids 1..4)
 * and the opponent the stand-in plays is Player.YELLOW ("opponent", ids 5..8). StandIn calls these
 * members while holding its lock; this class keeps no lock of its own.
 */
package stubs

import com.syvodex.app.GameController
import com.syvodex.app.board.GamePath
import com.syvodex.app.board.LudoToken
import com.syvodex.app.board.Player
import java.util.Random

class StandInGame(
    val id: String,
    val user: StandIn.User,
    val opponentName: String,
    val matchId: Int,
    val entryFee: Double,
    val prize: Double,
    /** How the entry fee was taken, so a cancel before the start gives back the same split. */
    val paidFromDeposit: Double,
    val paidFromWinnings: Double,
) {
    val tokens: List<LudoToken> = LudoToken.getInitialTokens1v1()
    val controller = GameController(tokens, object : GameController.Listener {
        override fun onBoardChanged() {}
        override fun onTurnChanged(player: Player) {}
        override fun onNoMove(player: Player) {}
        override fun onWin(player: Player) {}
    })

    /** "waiting" (paired, not started), "active", "finished" or "cancelled". */
    var status = "waiting"
    var diceValue: Int? = null
    /** Counts every roll of either side. */
    var turnNumber = 0
    var roller: String? = null
    var winner: String? = null
    var reason: String? = null
    var refunded = false
    /** When the current turn phase began; the turn timer counts from here. */
    var phaseSince = System.currentTimeMillis()

    fun sideOf(player: Player) = if (player == Player.RED) "me" else "opponent"

    fun start() {
        if (status != "waiting") return
        status = "active"
        controller.start()
        phaseSince = System.currentTimeMillis()
    }

    /** Rolls for whoever's turn it is, drawing from the faces the controller allows. */
    fun roll(random: Random) {
        val allowed = controller.allowedDiceValues()
        val value = allowed[random.nextInt(allowed.size)]
        roller = sideOf(controller.currentPlayer)
        diceValue = value
        turnNumber++
        controller.onDiceRolled(value)
        phaseSince = System.currentTimeMillis()
    }

    /** Moves [token]; returns the winning side when this move ends the match. */
    fun move(token: LudoToken): String? {
        controller.onTokenTapped(token)
        phaseSince = System.currentTimeMillis()
        return controller.winner?.let { sideOf(it) }
    }

    /** Tokens of [player] that may move now (only in that player's move phase). */
    fun movable(player: Player): List<LudoToken> =
        if (status != "active" || controller.waitingForRoll || controller.currentPlayer != player) emptyList()
        else tokens.filter { it.isMovable && GamePath.playerOf(it) == player }

    fun secondsLeft(turnSeconds: Int): Int {
        val used = ((System.currentTimeMillis() - phaseSince) / 1000).toInt()
        return (turnSeconds - used).coerceAtLeast(0)
    }

    fun steps(player: Player): List<Int> =
        tokens.filter { GamePath.playerOf(it) == player }.sortedBy { it.id }.map { it.step }

    /** A match counts as played once it has left "waiting" without being cancelled. */
    val started: Boolean get() = status == "active" || status == "finished"
}
