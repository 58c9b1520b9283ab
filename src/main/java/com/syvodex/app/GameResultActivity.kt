/*
 * Shows a finished match from the local player's side, using only the values passed in the
 * starting Intent under the EXTRA_ keys. The won flag sets the headline text. It also decides
 * which player fills row 1 with the prize and which fills row 2 with zero. Both the Home button
 * and the back gesture leave through goHome, which clears the activities above MainActivity on the
 * back stack and closes this screen.
 */
package com.syvodex.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide

class GameResultActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_WON = "won"
        const val EXTRA_PRIZE = "prize"
        const val EXTRA_MY_NAME = "my_name"
        const val EXTRA_MY_IMAGE = "my_image"
        const val EXTRA_OPP_NAME = "opp_name"
        const val EXTRA_OPP_IMAGE = "opp_image"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game_result)

        val won = intent.getBooleanExtra(EXTRA_WON, false)
        val prize = intent.getDoubleExtra(EXTRA_PRIZE, 0.0)
        // Missing or blank names fall back to fixed labels, so the rows never show an empty name.
        val myName = intent.getStringExtra(EXTRA_MY_NAME).orEmpty().ifBlank { "You" }
        val myImage = intent.getStringExtra(EXTRA_MY_IMAGE)
        val oppName = intent.getStringExtra(EXTRA_OPP_NAME).orEmpty().ifBlank { "Opponent" }
        val oppImage = intent.getStringExtra(EXTRA_OPP_IMAGE)

        // The top rank and avatar always describe the local player, and only the digit changes
        // with the result.
        findViewById<TextView>(R.id.tvTopRank).text = if (won) "1" else "2"
        loadAvatar(myImage, findViewById(R.id.ivTopAvatar))

        findViewById<TextView>(R.id.tvResultTitle).text = if (won) "Congratulations" else "Better luck next time"
        findViewById<TextView>(R.id.tvResultSub).text =
            if (won) "You Won ${money(prize)} Take" else "You lost this match"

        val winnerName = if (won) myName else oppName
        val winnerImage = if (won) myImage else oppImage
        val loserName = if (won) oppName else myName
        val loserImage = if (won) oppImage else myImage

        findViewById<TextView>(R.id.tvRank1).text = "1"
        findViewById<TextView>(R.id.tvName1).text = winnerName
        findViewById<TextView>(R.id.tvWin1).text = money(prize)
        loadAvatar(winnerImage, findViewById<ImageView>(R.id.ivAvatar1))

        findViewById<TextView>(R.id.tvRank2).text = "2"
        findViewById<TextView>(R.id.tvName2).text = loserName
        findViewById<TextView>(R.id.tvWin2).text = "0"
        loadAvatar(loserImage, findViewById<ImageView>(R.id.ivAvatar2))

        findViewById<View>(R.id.btnHome).setOnClickListener { goHome() }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = goHome()
        })
    }

    /**
     * A null or blank URL sets the placeholder directly without starting Glide. Otherwise the same
     * drawable covers both loading and a failed load.
     */
    private fun loadAvatar(url: String?, view: ImageView) {
        if (url.isNullOrBlank()) {
            view.setImageResource(R.drawable.avatar_ph_1)
            return
        }
        Glide.with(this)
            .load(url)
            .circleCrop()
            .placeholder(R.drawable.avatar_ph_1)
            .error(R.drawable.avatar_ph_1)
            .into(view)
    }

    private fun goHome() {
        startActivity(Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        })
        finish()
    }

    private fun money(v: Double): String {
        // Whole amounts drop the decimals and others get two places, so 50.0 gives "50" and 12.5
        // gives "12.50". The decimal separator follows the default locale.
        return if (v % 1.0 == 0.0) v.toInt().toString() else String.format("%.2f", v)
    }
}
