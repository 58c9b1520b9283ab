/*
 * Runs the matchmaking wait screen: it cycles placeholder avatars in the opponent slot, polls the
 * server for a pairing, and once paired shows a four-tick countdown before asking the server to
 * start the game. All timers share one main-thread Handler. The flags left, paired and found gate
 * every runnable and network callback, so stale posts and late replies do nothing. Leaving by
 * button, back press or destruction sends one cancel request unless a terminal path already set
 * left. A started match opens GameHome with the game id, and a 401 at any point logs out.
 */
package com.syvodex.app

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.ImageViewCompat
import com.bumptech.glide.Glide
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SearchingActivity : AppCompatActivity() {

    /**
     * Images cycled by avatarRunnable, indexed modulo the size so the counter can keep rising;
     * avatarIndex 5 picks ph[1].
     */
    private val ph = intArrayOf(
        R.drawable.avatar_ph_1, R.drawable.avatar_ph_2,
        R.drawable.avatar_ph_3, R.drawable.avatar_ph_4,
    )

    private lateinit var ivOwn: ImageView
    private lateinit var ivOpponent: ImageView
    private lateinit var tvOwnName: TextView
    private lateinit var tvOpponentName: TextView
    private lateinit var tvSearching: TextView
    private lateinit var tvCountdown: TextView

    private val handler = Handler(Looper.getMainLooper())
    private var gameId: String? = null
    private var avatarIndex = 0
    /**
     * Set once by onPaired and never reset.
     */
    private var paired = false
    private var found = false
    /**
     * Terminal flag for every exit path, set before finish() so onDestroy does not send a second
     * cancel.
     */
    private var left = false
    private var countdown = 0

    /**
     * Stops a new status request from starting while one is still in flight, since a reply can
     * take longer than the one-second poll period.
     */
    private var checking = false

    private val avatarRunnable = object : Runnable {
        override fun run() {
            if (paired || left) return
            // The 150 ms fade-out and 150 ms fade-in together fit inside the 900 ms repost period.
            ivOpponent.animate().alpha(0f).setDuration(150).withEndAction {
                // Rechecked because a pairing can arrive while the fade-out is running.
                if (!paired) {
                    ivOpponent.setImageResource(ph[avatarIndex % ph.size])
                    avatarIndex++
                    ivOpponent.animate().alpha(1f).setDuration(150).start()
                }
            }.start()
            handler.postDelayed(this, 900)
        }
    }

    // Poll the match status every second.
    private val pollRunnable = object : Runnable {
        override fun run() {
            // Polling continues after pairing; later "connected" replies reach onPaired, which
            // returns at once.
            if (left) return
            checkStatus()
            handler.postDelayed(this, 1000)
        }
    }

    // 4 x 1s: show 1,2,3,4, then ask the server to start the match.
    private val countdownRunnable = object : Runnable {
        override fun run() {
            if (left || !paired || found) return
            // The first run is posted with no delay, so 1 shows at 0 s, 4 at 3 s, and the fifth
            // tick calls finalCheck at about 4 s.
            countdown++
            if (countdown <= 4) {
                tvCountdown.text = countdown.toString()
                handler.postDelayed(this, 1000)
            } else {
                finalCheck()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_searching)
        applyRootInsets()

        ivOwn = findViewById(R.id.ivOwnAvatar)
        ivOpponent = findViewById(R.id.ivOpponentAvatar)
        tvOwnName = findViewById(R.id.tvOwnName)
        tvOpponentName = findViewById(R.id.tvOpponentName)
        tvSearching = findViewById(R.id.tvSearching)
        tvCountdown = findViewById(R.id.tvCountdown)

        tvOwnName.text = Auth.getName(this)
        ivOpponent.setImageResource(ph[0])

        findViewById<View>(R.id.btnCancelSearch).setOnClickListener { leave() }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { leave() }
        })

        ApiClient.instance.profile(bearer()).fetch(this) { d ->
            if (isFinishing || isDestroyed) return@fetch
            if (!d.name.isNullOrBlank()) tvOwnName.text = d.name
            if (!d.image.isNullOrBlank()) {
                // Clears the tint so the loaded photo shows in its own colors.
                ImageViewCompat.setImageTintList(ivOwn, null)
                Glide.with(this).load(d.image).circleCrop().into(ivOwn)
            }
        }

        handler.post(avatarRunnable)
        handler.post(pollRunnable)
    }

    private fun checkStatus() {
        if (checking) return
        checking = true
        ApiClient.instance.matchStatus(bearer()).enqueue(object : Callback<ApiResponse<MatchmakingData>> {
            override fun onResponse(call: Call<ApiResponse<MatchmakingData>>, response: Response<ApiResponse<MatchmakingData>>) {
                checking = false
                if (left || isFinishing || isDestroyed) return
                // A rejected session logs out instead of retrying.
                if (response.code() == 401) { goToLogin(); return }
                // A missing body or data is treated like "no match yet"; the next poll tries
                // again.
                val data = response.body()?.data ?: return
                when (data.status) {
                    "connected" -> {
                        // Stored before onPaired. If it is null, finalCheck retries every 500 ms
                        // until a later poll fills it.
                        gameId = data.gameId
                        onPaired(data.opponent)
                    }
                    "cancelled" -> {
                        // Set so onDestroy does not send a cancel for a match the server already
                        // cancelled.
                        left = true
                        Toast.makeText(this@SearchingActivity, "Match cancelled", Toast.LENGTH_LONG).show()
                        finish()
                    }
                    else -> { /* no match yet -- keep polling */ }
                }
            }
            override fun onFailure(call: Call<ApiResponse<MatchmakingData>>, t: Throwable) {
                checking = false
                // transient error -- keep polling
            }
        })
    }

    private fun onPaired(opp: OpponentInfo?) {
        if (paired) return
        paired = true
        handler.removeCallbacks(avatarRunnable)
        // Cancels any fade in flight and forces full opacity; otherwise the image could stay at
        // the alpha a half-finished fade left.
        ivOpponent.animate().cancel()
        ivOpponent.alpha = 1f

        // A null or blank name shows "Player".
        tvOpponentName.text = opp?.name?.takeIf { it.isNotBlank() } ?: "Player"
        if (!opp?.image.isNullOrBlank()) {
            Glide.with(this).load(opp?.image).circleCrop()
                .placeholder(ph[0]).error(ph[0]).into(ivOpponent)
        } else {
            ivOpponent.setImageResource(ph[0])
        }
        tvSearching.text = "Connecting..."

        // Reset so the countdown display starts at 1.
        countdown = 0
        tvCountdown.visibility = View.VISIBLE
        handler.post(countdownRunnable)
    }

    private fun finalCheck() {
        if (left || found) return
        val id = gameId ?: run { handler.postDelayed({ finalCheck() }, 500); return }
        ApiClient.instance.startMatch(bearer(), id).enqueue(object : Callback<ApiResponse<MatchmakingData>> {
            override fun onResponse(call: Call<ApiResponse<MatchmakingData>>, response: Response<ApiResponse<MatchmakingData>>) {
                if (left || found || isFinishing || isDestroyed) return
                if (response.code() == 401) { goToLogin(); return }
                // A 402 ends the screen as cancelled, the same way as an unknown status.
                if (response.code() == 402) {
                    left = true
                    Toast.makeText(this@SearchingActivity, "Match cancelled", Toast.LENGTH_LONG).show()
                    finish()
                    return
                }
                // Any other non-success code is retried after one second.
                if (!response.isSuccessful) { handler.postDelayed({ finalCheck() }, 1000); return }
                // "started" opens the game, and "waiting" retries after one second. A missing body
                // or any other status closes the screen as cancelled.
                when (response.body()?.data?.status) {
                    "started" -> showFound()
                    "waiting" -> handler.postDelayed({ finalCheck() }, 1000)
                    else -> {
                        left = true
                        Toast.makeText(this@SearchingActivity, "Match cancelled", Toast.LENGTH_LONG).show()
                        finish()
                    }
                }
            }
            override fun onFailure(call: Call<ApiResponse<MatchmakingData>>, t: Throwable) {
                // Network failures retry only while the screen is still live.
                if (!left && !found && !isFinishing && !isDestroyed) handler.postDelayed({ finalCheck() }, 1000)
            }
        })
    }

    private fun showFound() {
        if (found) return
        found = true
        tvCountdown.visibility = View.GONE
        tvSearching.text = "Opponent found!"
        left = true   // stop polling / avoid onDestroy cancel
        // A null token matches every pending post, so this drops the countdown, the polling and
        // any queued finalCheck retries.
        handler.removeCallbacksAndMessages(null)
        startActivity(Intent(this, GameHome::class.java).putExtra("game_id", gameId))
        finish()
    }

    private fun goToLogin() {
        left = true
        Auth.logout(this)
        // Clearing the task leaves no back-stack path to this screen.
        startActivity(Intent(this, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    private fun leave() {
        // Only the first call sends the cancel; repeated taps just finish.
        if (!left) { left = true; sendCancel() }
        finish()
    }

    private fun sendCancel() {
        ApiClient.instance.cancelMatch(bearer()).enqueue(object : Callback<ApiResponse<Any>> {
            // Replies are ignored because the screen is finishing either way.
            override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>) {}
            override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {}
        })
    }

    override fun onDestroy() {
        // Removes all posts first so no runnable touches views after destruction.
        handler.removeCallbacksAndMessages(null)
        // A destroy reached without left set still tells the server to cancel.
        if (!left) { left = true; sendCancel() }
        super.onDestroy()
    }
}
