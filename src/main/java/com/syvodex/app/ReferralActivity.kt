/*
 * Shows the user's refer code and reward amounts, first from a cached copy and then from the
 * server, with both passing through bind. The cache in SharedPreferences is stored with the auth
 * token it was written under and is used only while that token is current. bind also sets
 * referCode and shareMessage, which copyCode and shareCode read later. The share button stays
 * disabled until a non-empty code has been bound.
 */
package com.syvodex.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.google.gson.Gson

class ReferralActivity : BaseTabActivity() {

    override fun getTabIndex() = 2

    private lateinit var tvBubble: TextView
    private lateinit var tvCode: TextView
    private lateinit var tvPerFriend: TextView
    private lateinit var tvSignupAmount: TextView
    private lateinit var tvBonusAmount: TextView
    private lateinit var tvDepositPercent: TextView
    private lateinit var btnShare: View

    /**
     * Empty until bind sees a code, and copyCode and shareCode do nothing while it is empty.
     */
    private var referCode  = ""
    private var shareMessage = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_referral)
        applyRootInsets()
        setupBottomNav()

        tvBubble      = findViewById(R.id.tvBubble)
        tvCode        = findViewById(R.id.tvReferCode)
        tvPerFriend   = findViewById(R.id.tvPerFriend)
        tvSignupAmount = findViewById(R.id.tvSignupAmount)
        tvBonusAmount  = findViewById(R.id.tvBonusAmount)
        tvDepositPercent = findViewById(R.id.tvDepositPercent)
        btnShare       = findViewById(R.id.btnShare)

        findViewById<View>(R.id.btnCopy).setOnClickListener { copyCode() }
        btnShare.setOnClickListener { shareCode() }

        // Disabled before any data arrives, so share cannot be tapped while no code is known.
        setShareEnabled(false)

        // Show cached instantly for the current user.
        loadCache()?.let { bind(it) }

        // Then refresh from the server.
        ApiClient.instance.referrals(bearer()).fetch(this) { d ->
            saveCache(d)
            // The fresh data is cached before binding, replacing whatever an earlier visit stored.
            bind(d)
        }
    }

    private fun bind(d: ReferralData) {
        referCode = d.referCode ?: ""
        tvCode.text   = referCode.ifEmpty { "------" }
        // Header bubble shows the per-friend reward amount.
        tvBubble.text = "Per friend ${money(d.perFriendAmount)}"

        tvPerFriend.text        = money(d.perFriendAmount)
        tvSignupAmount.text     = money(d.friendSignupAmount)
        tvBonusAmount.text      = money(d.referralBonusAmount)
        tvDepositPercent.text   = "${percent(d.depositCommissionPercent)}%"

        // A null or blank server message falls back to a built-in text that contains the code.
        shareMessage = d.shareMessage?.takeIf { it.isNotBlank() }
            ?: "Join Ludo Game with my refer code $referCode and get rewards!"

        setShareEnabled(referCode.isNotEmpty())
    }

    // ---- Cache (per user) ----
    private fun saveCache(d: ReferralData) {
        // Any write failure is ignored, so the earlier cache stays and the screen still shows the
        // server data.
        try {
            getSharedPreferences(CACHE_PREFS, MODE_PRIVATE).edit()
                .putString("token", Auth.getToken(this))
                .putString("data", Gson().toJson(d))
                .apply()
        } catch (_: Exception) {
        }
    }

    private fun loadCache(): ReferralData? {
        return try {
            val prefs = getSharedPreferences(CACHE_PREFS, MODE_PRIVATE)
            // A cache written under a different token is ignored, so a user who signs in after
            // another never sees the previous user's code.
            if (prefs.getString("token", null) != Auth.getToken(this)) {
                return null
            }
            val json = prefs.getString("data", null) ?: return null
            // Malformed stored JSON throws, and the catch turns that into no cache.
            Gson().fromJson(json, ReferralData::class.java)
        } catch (_: Exception) {
            null
        }
    }

    private fun setShareEnabled(enabled: Boolean) {
        btnShare.isEnabled = enabled
        btnShare.alpha = if (enabled) 1f else 0.5f
    }

    /** Copy the refer code to the clipboard. */
    private fun copyCode() {
        if (referCode.isEmpty()) return
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("refer_code", referCode))
        Toast.makeText(this, "Copied", Toast.LENGTH_SHORT).show()
    }

    /** Open the system share sheet with the refer code. */
    private fun shareCode() {
        if (referCode.isEmpty()) return
        // For example, a message that already contains ABC123 is sent unchanged, and otherwise the
        // code is added on its own line.
        val text = if (shareMessage.contains(referCode)) shareMessage
                   else "$shareMessage\nRefer code: $referCode"
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }
        startActivity(Intent.createChooser(intent, "Share your refer code"))
    }

    /**
     * Amounts are whole numbers with the taka sign, so 50 becomes ৳50.
     */
    private fun money(v: Int) = "৳$v"

    /** 10.0 -> "10", 12.5 -> "12.5" . */
    private fun percent(v: Double): String =
        if (v % 1.0 == 0.0) v.toInt().toString() else v.toString()

    companion object {
        // Cache of the last referral data, tied to the user's token.
        private const val CACHE_PREFS = "referral_cache"
    }
}
