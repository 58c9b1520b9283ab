/*
 * Renders a two-player Ludo match from server state and sends the player's roll, move and leave
 * requests. A one-second poll and every action response feed present(), which either plays a dice
 * animation for a newer turn number before applying the state or applies it at once. applyAll then
 * syncs names and avatars, token steps, movable flags, dice visibility, the countdown and
 * end-of-game routing. busy and actionSeq keep stale poll responses from overwriting newer state
 * while an action or animation is pending. A separate 500 ms tick redraws the countdowns and
 * banner from stored deadlines, and both loops run only between onStart and onStop.
 */
package com.syvodex.app

import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.syvodex.app.board.Dice
import com.syvodex.app.board.GamePath
import com.syvodex.app.board.LudoBoardView
import com.syvodex.app.board.LudoToken
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Live 1v1 match. The SERVER is the source of truth for positions / dice /
 * whose turn / winner — this screen only renders server state and forwards
 * the player's actions (roll, move, leave). Animations are cosmetic and never
 * decide the outcome. Polling at 1s plus instant refresh on every action.
 */
class GameHome : AppCompatActivity() {

    /**
     * Indexes 0..3 hold this player's tokens and 4..7 the opponent's, matching the order
     * applyBoard reads from the server lists; a movable id n maps to index n - 1.
     */
    private val tokens = LudoToken.getInitialTokens1v1()

    private lateinit var board: LudoBoardView
    private lateinit var diceRed: Dice
    private lateinit var diceYellow: Dice
    private lateinit var ivRed: ImageView
    private lateinit var ivYellow: ImageView
    private lateinit var tvRedName: TextView
    private lateinit var tvYellowName: TextView
    private lateinit var tvRedTimer: TextView
    private lateinit var tvYellowTimer: TextView
    private lateinit var bannerOffline: View
    private lateinit var tvBannerTitle: TextView
    private lateinit var tvBannerSub: TextView
    private lateinit var tvBannerCount: TextView

    /**
     * All polling, ticking, animation fallbacks and delayed sounds run on this main-thread
     * handler, so the plain vars below are only touched from one thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var gameId = ""
    private var polling = false
    private var busy = false          // a dice animation / action is in flight
    private var ended = false
    private var first = true          // first state renders without animation
    /** Incremented on every in-flight action; only the latest may update UI. */
    private var actionSeq = 0
    /**
     * A dice roll animates only when the server's turnNumber is greater than this, so the same
     * roll seen again in later polls is applied without replaying.
     */
    private var shownTurnNo = 0       // last dice turn already shown
    /**
     * Set when an animation finishes normally; updateTurnUI compares it to the current turn so a
     * dice that already showed its roll for this turn is not reactivated outside the roll phase.
     */
    private var animatedTurnNo = -1
    /**
     * Last status/player/phase/turn key rendered by updateTurnUI; an unchanged key skips the dice
     * refresh.
     */
    private var uiKey = ""

    // Turn timer (client-side countdown synced to the server's seconds left)
    private var timerActive = false
    /**
     * Chooses which side's timer label shows the countdown.
     */
    private var timerOnMe = true
    /**
     * Only an explicit auto == false from the server hides the countdown; a missing value keeps it
     * shown.
     */
    private var timerAuto = true
    /**
     * Deadlines are on the elapsedRealtime clock, so wall-clock changes do not shift the
     * countdown.
     */
    private var deadline = 0L
    /**
     * Seconds left at the last server update, shown unchanged while the pause banner is active.
     */
    private var frozenLeft = 0

    // Pause banner (opponent disconnected)
    private var pauseActive = false
    private var pauseDeadline = 0L
    /**
     * Consecutive failed polls; reset on any successful poll, and two or more switch the banner to
     * the reconnecting message.
     */
    private var netFails = 0
    /**
     * Set after a successful leave so handleEnd routes to the match list instead of the result
     * screen.
     */
    private var leftByMe = false
    /**
     * Each roll animation takes a new id; whichever of the completion callback or the 2.5 s
     * fallback runs first bumps it so the other path does nothing.
     */
    private var animId = 0            // current dice animation generation
    private var lastState: GameState? = null
    private var leaveDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view)

        val gid = intent.getStringExtra("game_id")
        // Without a game id no request can be built, so the screen closes before any view is
        // bound.
        if (gid.isNullOrBlank()) { finish(); return }
        gameId = gid

        board = findViewById(R.id.ludoBoardView)
        diceRed = findViewById(R.id.diceRed)
        diceYellow = findViewById(R.id.diceYellow)
        ivRed = findViewById(R.id.ivRedAvatar)
        ivYellow = findViewById(R.id.ivYellowAvatar)
        tvRedName = findViewById(R.id.tvRedName)
        tvYellowName = findViewById(R.id.tvYellowName)
        tvRedTimer = findViewById(R.id.tvRedTimer)
        tvYellowTimer = findViewById(R.id.tvYellowTimer)
        bannerOffline = findViewById(R.id.bannerOffline)
        tvBannerTitle = findViewById(R.id.tvBannerTitle)
        tvBannerSub = findViewById(R.id.tvBannerSub)
        tvBannerCount = findViewById(R.id.tvBannerCount)

        // Placeholder until the API names/avatars arrive.
        ivRed.setImageResource(R.drawable.avatar_ph_1)
        ivYellow.setImageResource(R.drawable.avatar_ph_1)
        tvRedName.text = Auth.getName(this)
        tvYellowName.text = ""
        tvRedName.visibility = View.GONE
        tvYellowName.visibility = View.GONE

        // Both dice start reset and hidden until the first state arrives.
        diceRed.reset()
        diceYellow.reset()
        diceRed.visibility = View.INVISIBLE
        diceYellow.visibility = View.INVISIBLE
        // The board draws from the same token objects that applyBoard mutates, so later changes
        // only need board.invalidate().
        board.setTokens(tokens)
        board.setOnTokenClick { token -> onTokenTapped(token) }
        diceRed.setOnClickListener { onMyDiceTap() }

        // Back does not close the screen directly; it goes through the leave confirmation, or
        // finishes at once if the game has ended.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { confirmLeave() }
        })
    }

    override fun onStart() {
        super.onStart()
        if (gameId.isEmpty()) return
        // Removing first prevents a second copy of each loop if onStart runs again without an
        // onStop in between.
        handler.removeCallbacks(pollRunnable)
        handler.removeCallbacks(tickRunnable)
        handler.post(pollRunnable)
        handler.post(tickRunnable)
    }

    override fun onStop() {
        handler.removeCallbacks(pollRunnable)
        handler.removeCallbacks(tickRunnable)
        super.onStop()
    }

    // --- Polling ---------------------------------------------------------
    private val pollRunnable = object : Runnable {
        override fun run() {
            fetchState()
            // The loop keeps rescheduling itself every second even if a request is slow;
            // fetchState skips the call while one is still in flight.
            handler.postDelayed(this, 1000)
        }
    }

    private fun fetchState() {
        if (polling || ended) return
        polling = true
        // Captures the action counter at send time; any roll, move or leave that starts or
        // finishes meanwhile changes it and makes this poll's result be dropped.
        val seq = actionSeq
        call(ApiClient.instance.gameState(bearer(), gameId),
            onOk = { state ->
                polling = false
                netFails = 0
                // Ignore polls that started before the latest action.
                if (seq == actionSeq) onState(state)
            },
            onFail = { polling = false; netFails++ })
    }

    /**
     * Shared response handling for all four endpoints: 401 logs out, 404 ends and closes the
     * screen, and a body without data counts as a failure just like a network error.
     */
    private fun call(c: Call<ApiResponse<GameState>>,
                     onOk: (GameState) -> Unit, onFail: () -> Unit) {
        c.enqueue(object : Callback<ApiResponse<GameState>> {
            override fun onResponse(call: Call<ApiResponse<GameState>>, response: Response<ApiResponse<GameState>>) {
                // Responses can arrive after the activity is closing; they are ignored so no view
                // or callback touches a dead screen.
                if (isFinishing || isDestroyed) return
                if (response.code() == 401) { goToLogin(); return }
                if (response.code() == 404) {
                    ended = true
                    Toast.makeText(this@GameHome, "Game not found", Toast.LENGTH_LONG).show()
                    finish(); return
                }
                val s = response.body()?.data
                if (s != null) onOk(s) else onFail()
            }
            override fun onFailure(call: Call<ApiResponse<GameState>>, t: Throwable) {
                if (!isFinishing && !isDestroyed) onFail()
            }
        })
    }

    // --- State application (state comes from server only) -----------------
    private fun onState(s: GameState) {
        // While an animation or action is pending, polled state is dropped; the pending path
        // applies its own state when done.
        if (ended || busy) return
        lastState = s
        present(s)
    }

    /**
     * Entry point for state from polls and action responses. Example: with shownTurnNo 3 and a
     * state whose dice has roller, value and turnNumber 4, the roll animates; turnNumber 3 or a
     * missing value applies directly.
     */
    private fun present(s: GameState) {
        lastState = s
        val d = s.dice
        val freshRoll = d?.value != null && d.roller != null &&
                (d.turnNumber ?: 0) > shownTurnNo

        // The first state after opening never animates, so joining mid-game does not replay an old
        // roll.
        if (!first && freshRoll) {
            // A new roll arrived. Play the rolling animation, then reveal the
            // final value before applying the resulting state.
            busy = true
            val id = ++animId
            val roller = d!!.roller!!
            val value = d.value!!
            val turnNo = d.turnNumber ?: 0
            // "me" maps to the red dice and any other roller to the yellow one.
            val active = if (roller == "me") diceRed else diceYellow
            val other = if (roller == "me") diceYellow else diceRed
            // Only the rolling player's dice visible.
            other.reset()
            other.visibility = View.INVISIBLE
            active.visibility = View.VISIBLE
            active.active()
            active.startRolling(object : Dice.OnRollingCompleteListener {
                override fun onComplete(finalNumber: Int) {
                    // The fallback may already have applied this state; the id check stops a
                    // second applyAll.
                    if (animId != id) return  // already finished by the fallback below
                    animId++
                    shownTurnNo = turnNo
                    animatedTurnNo = turnNo
                    // The 450 ms delay leaves the final face visible before tokens move; busy
                    // stays true until then so polls cannot interleave.
                    handler.postDelayed({
                        busy = false
                        applyAll(s)
                    }, 450L)
                }
            }, listOf(value))
            // Fallback in case the animation never completes.
            handler.postDelayed({
                // If no completion arrives within 2.5 s the state is applied anyway, without
                // setting animatedTurnNo.
                if (animId == id) {
                    animId++
                    busy = false
                    shownTurnNo = turnNo
                    applyAll(s)
                }
            }, 2500L)
        } else {
            // maxOf keeps the counter from going backwards if a state with an older or missing
            // turn number arrives.
            shownTurnNo = maxOf(shownTurnNo, d?.turnNumber ?: 0)
            applyAll(s)
        }
    }

    /**
     * Order matters: players bind only on the first state, and first is cleared before handleEnd
     * so a terminal first state still reaches routing.
     */
    private fun applyAll(s: GameState) {
        if (first) bindPlayers(s)
        applyBoard(s, animate = !first)
        updateTurnUI(s)
        updateTimer(s)
        first = false
        handleEnd(s)
    }

    private fun bindPlayers(s: GameState) {
        s.me?.name?.takeIf { it.isNotBlank() }?.let { tvRedName.text = it }
        s.opponent?.name?.takeIf { it.isNotBlank() }?.let { tvYellowName.text = it }
        tvRedName.visibility = View.VISIBLE
        tvYellowName.visibility = View.VISIBLE
        loadAvatar(ivRed, s.me?.image)
        loadAvatar(ivYellow, s.opponent?.image)
    }

    private fun loadAvatar(iv: ImageView, url: String?) {
        if (url.isNullOrBlank()) {
            iv.setImageResource(R.drawable.avatar_ph_1)
        } else {
            Glide.with(this).load(url)
                .circleCrop()
                .placeholder(R.drawable.avatar_ph_1)
                .error(R.drawable.avatar_ph_1)
                .into(iv)
        }
    }

    /**
     * Server lists hold one step per token in order; a missing entry leaves that token where it
     * is.
     */
    private fun applyBoard(s: GameState, animate: Boolean) {
        val myPos = s.me?.tokens ?: emptyList()
        val oppPos = s.opponent?.tokens ?: emptyList()
        var moved = false
        var captured = false

        for (i in 0 until 4) {
            when (setStep(tokens[i], myPos.getOrNull(i), animate)) {
                // Counts whether any token advanced or was sent home, to decide which sound plays
                // after the loop.
                1 -> moved = true; 2 -> captured = true
            }
            when (setStep(tokens[i + 4], oppPos.getOrNull(i), animate)) {
                1 -> moved = true; 2 -> captured = true
            }
        }

        // Tapping is STRICTLY a server decision: only list-movable ids.
        tokens.forEach { it.isMovable = false }
        val turn = s.turn
        // Tokens become tappable only during this player's move phase in an active, unpaused game,
        // and only for ids the server lists.
        if (s.status == "active" && !(s.pause?.active == true) &&
            turn?.player == "me" && turn.phase == "move") {
            // Ids outside the token list are ignored by getOrNull rather than failing.
            s.movable?.forEach { id ->
                tokens.getOrNull(id - 1)?.isMovable = true
            }
        }
        board.invalidate()

        if (animate) {
            if (moved) playSound(R.raw.token_move)
            // The capture sound is delayed 300 ms so it follows the move sound instead of
            // overlapping it.
            if (captured) handler.postDelayed({ playSound(R.raw.kill_alter) }, 300L)
        }
    }

    /** Sync a token to a server step; returns 0 if unchanged, 1 if it moved on the path, 2 if sent back to the yard. */
    private fun setStep(t: LudoToken, newStep: Int?, animate: Boolean): Int {
        // null means no data for that slot, and an equal step needs no redraw.
        if (newStep == null || newStep == t.step) return 0
        // Read before GamePath.moveToken so animateReturn gets the cell the token occupied before
        // the move.
        val fromCol = t.col; val fromRow = t.row
        GamePath.moveToken(t, newStep)
        // Step -1 is the yard; only this case reports a capture, and it animates only after the
        // first state.
        if (newStep == GamePath.YARD) {
            if (animate) board.animateReturn(t, fromCol, fromRow)
            return 2
        }
        return 1
    }

    /**
     * Example key "active/me/roll/5": a poll with the same key changes nothing, while a new phase
     * or turn number re-renders the dice.
     */
    private fun updateTurnUI(s: GameState) {
        val t = s.turn
        val key = "${s.status}/${t?.player}/${t?.phase}/${s.dice?.turnNumber}"
        if (key == uiKey) return
        uiKey = key

        // Any non-active status, or no turn data, hides both dice.
        if (s.status != "active" || t == null) {
            diceRed.reset(); diceYellow.reset()
            diceRed.visibility = View.INVISIBLE
            diceYellow.visibility = View.INVISIBLE
            return
        }
        val tn = s.dice?.turnNumber ?: 0
        val isRedTurn = t.player == "me"
        val active = if (isRedTurn) diceRed else diceYellow
        val idle = if (isRedTurn) diceYellow else diceRed
        idle.reset(); idle.visibility = View.INVISIBLE
        // Only the dice of the player to move is shown.
        active.visibility = View.VISIBLE
        // In the move phase the dice stays active only if its roll for this turn has not been
        // animated here.
        if (t.phase == "roll" || animatedTurnNo != tn) active.active()
    }

    /**
     * The server's seconds left become local deadlines; between polls the tick counts down from
     * them. Example: 12 seconds left gives deadline = now + 12000 ms.
     */
    private fun updateTimer(s: GameState) {
        val now = SystemClock.elapsedRealtime()
        timerActive = s.status == "active"
        timerOnMe = s.turn?.player == "me"
        timerAuto = !(s.turn?.auto == false)
        val left = s.turn?.secondsLeft ?: 0
        deadline = now + left * 1000L
        frozenLeft = left
        val pauseDisplay = timerActive && s.pause?.active == true
        // The pause deadline is refreshed only while a pause is shown; otherwise the old value
        // stays unused.
        if (pauseDisplay) pauseDeadline = now + (s.pause?.secondsLeft ?: 0) * 1000L
        pauseActive = pauseDisplay
        updateBanner()
    }

    private val tickRunnable = object : Runnable {
        override fun run() {
            // Rounds up and clamps: 1500 ms left shows 2s, 1 ms shows 1s, zero or negative shows
            // 0s, and anything above 99 seconds shows 99s.
            val secs = if (pauseActive) frozenLeft else {
                val ms = deadline - SystemClock.elapsedRealtime()
                ((ms + 999) / 1000).toInt().coerceIn(0, 99)
            }
            // An empty string clears both labels when the game is not active, auto turns are off,
            // or the game has ended.
            val txt = if (timerActive && timerAuto && !ended) "${secs}s" else ""
            tvRedTimer.text = if (timerOnMe) txt else ""
            tvYellowTimer.text = if (!timerOnMe) txt else ""
            updateBanner()
            handler.postDelayed(this, 500)
        }
    }

    /**
     * The network warning has priority over the opponent-pause countdown, and an ended game always
     * hides the banner.
     */
    private fun updateBanner() {
        if (ended) { bannerOffline.visibility = View.GONE; return }
        if (netFails >= 2) {
            tvBannerTitle.text = "Connecting…"
            tvBannerSub.text = "Reconnecting automatically"
            tvBannerCount.text = ""
            bannerOffline.visibility = View.VISIBLE
            return
        }
        if (pauseActive) {
            // Same round-up as the turn timer, clamped to 0..40; 39001 ms left shows 40.
            val secs = (((pauseDeadline - SystemClock.elapsedRealtime()) + 999) / 1000)
                .toInt().coerceIn(0, 40)
            tvBannerTitle.text = "Opponent waiting"
            tvBannerSub.text = "You win automatically if they don't return"
            tvBannerCount.text = secs.toString()
            bannerOffline.visibility = View.VISIBLE
            return
        }
        bannerOffline.visibility = View.GONE
    }

    // --- Player actions (forward to server, then apply its response) ------
    private fun onMyDiceTap() {
        // Rolling is allowed only on this player's roll phase of an active game with nothing
        // pending.
        val t = lastState?.turn
        if (busy || ended || t == null || lastState?.status != "active" ||
            t.player != "me" || t.phase != "roll") return
        if (pauseActive) {
            Toast.makeText(this, "Opponent is reconnecting, please wait", Toast.LENGTH_SHORT).show()
            return
        }
        // busy blocks further taps and polled state, and the increment before sending drops polls
        // already in flight.
        busy = true
        actionSeq++
        call(ApiClient.instance.gameRoll(bearer(), gameId),
            onOk = { s -> busy = false; actionSeq++; present(s) },
            onFail = {
                busy = false; actionSeq++
                Toast.makeText(this, "Network problem, try again", Toast.LENGTH_SHORT).show()
            })
    }

    /**
     * Only this player's tokens (ids 1..4) flagged movable by the last state can be sent to the
     * server.
     */
    private fun onTokenTapped(token: LudoToken) {
        if (busy || ended) return
        if (token.id !in 1..4 || !token.isMovable || pauseActive) return
        busy = true
        // Movable flags are cleared before the request so a second tap cannot send another move;
        // on failure applyAll restores them from lastState.
        tokens.forEach { it.isMovable = false }
        board.invalidate()
        actionSeq++
        call(ApiClient.instance.gameMove(bearer(), gameId, token.id),
            onOk = { s -> busy = false; actionSeq++; present(s) },
            onFail = {
                busy = false; actionSeq++
                lastState?.let { applyAll(it) }       // restore tappable tokens
                Toast.makeText(this, "Network problem, try again", Toast.LENGTH_SHORT).show()
            })
    }

    // --- Leave / forfeit -------------------------------------------------
    private fun confirmLeave() {
        // Once the game has ended there is nothing to forfeit, so back just closes the screen.
        if (ended) { finish(); return }
        if (isFinishing || isDestroyed) return
        val view = layoutInflater.inflate(R.layout.dialog_leave_game, null)
        val dialog = AlertDialog.Builder(this)
            .setView(view)
            .setCancelable(true)
            .create()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        view.findViewById<View>(R.id.btnCancelLeave).setOnClickListener { dialog.dismiss() }
        // The leave request is sent only from the confirm button; cancel or an outside tap only
        // dismisses the dialog.
        view.findViewById<View>(R.id.btnConfirmLeave).setOnClickListener {
            dialog.dismiss()
            leaveGame()
        }
        leaveDialog = dialog
        dialog.show()
    }

    /**
     * On success the returned state goes through applyAll, so handleEnd routes out if the game is
     * over; otherwise the screen simply finishes.
     */
    private fun leaveGame() {
        busy = true
        actionSeq++
        call(ApiClient.instance.gameLeave(bearer(), gameId),
            onOk = { s ->
                busy = false; actionSeq++
                leftByMe = true
                applyAll(s)           // handleEnd routes out once the game is over
                if (!ended) finish()
            },
            onFail = {
                busy = false; actionSeq++
                Toast.makeText(this, "Network problem, try again", Toast.LENGTH_SHORT).show()
            })
    }

    // --- Terminal handling -----------------------------------------------
    private fun handleEnd(s: GameState) {
        // Any status other than "active" is terminal; the ended flag makes this run only once.
        if (s.status == "active" || ended) return
        ended = true
        // The tick loop keeps running, but with ended set it shows empty timers and a hidden
        // banner.
        handler.removeCallbacks(pollRunnable)
        updateBanner()
        // A closing screen still records the end but starts no new activity.
        if (isFinishing || isDestroyed) return

        if (s.status == "cancelled" || leftByMe) {
            // Cancelled or left by me: back to the match list.
            if (s.status == "cancelled") {
                Toast.makeText(this, "Match cancelled, entry fee refunded", Toast.LENGTH_LONG).show()
            }
            startActivity(Intent(this, MatchesActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
            finish()
        } else {
            // Any winner value other than "me" is treated as a loss on the result screen.
            val won = s.result?.winner == "me"
            startActivity(Intent(this, GameResultActivity::class.java).apply {
                putExtra(GameResultActivity.EXTRA_WON, won)
                putExtra(GameResultActivity.EXTRA_PRIZE, s.winningAmount)
                putExtra(GameResultActivity.EXTRA_MY_NAME, Auth.getName(this@GameHome))
                putExtra(GameResultActivity.EXTRA_MY_IMAGE, s.me?.image)
                putExtra(GameResultActivity.EXTRA_OPP_NAME, s.opponent?.name)
                putExtra(GameResultActivity.EXTRA_OPP_IMAGE, s.opponent?.image)
            })
            finish()
        }
    }

    private fun goToLogin() {
        // Marking ended first stops any later poll from applying state after logout.
        ended = true
        Auth.logout(this)
        startActivity(Intent(this, LoginActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    private fun playSound(resId: Int) {
        try {
            val mediaPlayer = MediaPlayer.create(this, resId) ?: return
            // Each sound gets its own player, released on completion so repeated moves do not
            // accumulate players.
            mediaPlayer.setOnCompletionListener { it.release() }
            mediaPlayer.start()
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * Clears every pending poll, tick, animation fallback and delayed sound before teardown, and
     * closes an open leave dialog.
     */
    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        leaveDialog?.dismiss()
        super.onDestroy()
    }
}
