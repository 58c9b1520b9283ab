/*
 * Shows the open matches as tappable cards and sends a join request when one is tapped. Each
 * onResume reloads the list through fetch, and showMatches rebuilds the cards. A tap calls
 * joinMatch, whose callback acts on the reply: 402 opens the add-cash dialog, 401 logs out and
 * goes to login, and success opens SearchingActivity. The joining flag links these steps so only
 * one join runs at a time.
 */
package com.syvodex.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MatchesActivity : AppCompatActivity() {

    private lateinit var listMatches: LinearLayout
    private lateinit var tvEmpty: TextView
    // Blocks further joins while a join request is in flight
    private var joining = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_matches)
        applyRootInsets()

        listMatches = findViewById(R.id.listMatches)
        tvEmpty = findViewById(R.id.tvEmpty)
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
    }

    override fun onResume() {
        super.onResume()
        // A successful join leaves joining true, so it is cleared here when the user comes back
        // and the cards respond again.
        joining = false
        // A null matches list is shown as the empty state.
        ApiClient.instance.matches(bearer()).fetch(this) { showMatches(it.matches ?: emptyList()) }
    }

    private fun showMatches(matches: List<MatchItem>) {
        // Old cards are removed first so each resume replaces the list instead of adding
        // duplicates.
        listMatches.removeAllViews()
        tvEmpty.visibility = if (matches.isEmpty()) View.VISIBLE else View.GONE
        for (m in matches) {
            val card = layoutInflater.inflate(R.layout.item_match, listMatches, false)
            card.findViewById<TextView>(R.id.tvPrize).text = getString(R.string.taka_amount, m.prize)
            card.findViewById<TextView>(R.id.tvPlayers).text = m.players
            card.findViewById<TextView>(R.id.tvEntryFee).text =
                getString(R.string.taka_amount, m.entryFee.toString())

            val tag = card.findViewById<TextView>(R.id.tvTag)
            // A null tag leaves the label blank.
            tag.text = m.tag ?: ""

            // Each listener captures its own m, so a card always joins the match it shows.
            card.setOnClickListener { joinMatch(m) }

            listMatches.addView(card)
        }
    }

    private fun joinMatch(m: MatchItem) {
        // A tap is ignored while an earlier join is still pending, which stops double taps sending
        // two requests.
        if (joining) return
        joining = true

        ApiClient.instance.joinMatch(bearer(), m.id).enqueue(object : Callback<ApiResponse<MatchmakingData>> {
            override fun onResponse(call: Call<ApiResponse<MatchmakingData>>, response: Response<ApiResponse<MatchmakingData>>) {
                // The reply can arrive after the screen has closed, and then nothing is done with
                // it.
                if (isFinishing || isDestroyed) return
                // The flag is released so the user can try again after adding cash.
                if (response.code() == 402) {
                    joining = false
                    showNotEnoughMoney()
                    return
                }
                if (response.code() == 401) {
                    Auth.logout(this@MatchesActivity)
                    startActivity(Intent(this@MatchesActivity, LoginActivity::class.java).apply {
                        // Login starts in a fresh task with the old stack cleared, so Back cannot
                        // return here.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    })
                    finish()
                    return
                }
                // Both a 2xx status and success true in the body are needed. A 2xx reply with
                // success false falls through and unlocks joining.
                if (response.isSuccessful && response.body()?.success == true) {
                    val i = Intent(this@MatchesActivity, SearchingActivity::class.java).apply {
                        putExtra("match_id", m.id)
                        putExtra("entry_fee", m.entryFee)
                    }
                    startActivity(i)
                    return
                }
                // Any other status only unlocks joining and shows no message.
                joining = false
            }
            override fun onFailure(call: Call<ApiResponse<MatchmakingData>>, t: Throwable) {
                // A network failure also only unlocks joining.
                joining = false
            }
        })
    }

    private fun showNotEnoughMoney() {
        // Add Cash opens AddCashActivity, and Close only dismisses the dialog.
        AlertDialog.Builder(this)
            .setTitle("Not enough money!")
            .setMessage("এই ম্যাচের এন্ট্রি ফি আপনার ব্যালেন্সে নেই। Add Cash করে আবার চেষ্টা করুন।")
            .setPositiveButton("Add Cash") { _, _ -> startActivity(Intent(this, AddCashActivity::class.java)) }
            .setNegativeButton("Close", null)
            .show()
    }
}
