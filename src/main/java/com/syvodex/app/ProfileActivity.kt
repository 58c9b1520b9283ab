/*
 * Shows the signed-in user's profile. Each resume fills the name and number from Auth at once,
 * then fetches the full profile and overwrites them along with the counters and avatar. Logout
 * calls the server first and clears local state only when the call succeeds or returns 401. While
 * the call runs the button stays disabled, so repeated taps send no duplicate request.
 */
package com.syvodex.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.ImageViewCompat
import com.bumptech.glide.Glide
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProfileActivity : AppCompatActivity() {

    private lateinit var tvName:   TextView
    private lateinit var tvNumber: TextView
    private lateinit var tvBattle: TextView
    private lateinit var tvLevel:  TextView
    private lateinit var tvWinning: TextView
    private lateinit var ivAvatar: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        applyRootInsets()

        tvName    = findViewById(R.id.tvProfileName)
        tvNumber  = findViewById(R.id.tvProfileNumber)
        tvBattle  = findViewById(R.id.tvBattlePlayed)
        tvLevel   = findViewById(R.id.tvGameLevel)
        tvWinning = findViewById(R.id.tvLifetimeWinning)
        ivAvatar  = findViewById(R.id.ivProfileAvatar)

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<View>(R.id.btnEditPhoto).setOnClickListener {
            startActivity(Intent(this, EditProfileActivity::class.java))
        }
        val btnLogout = findViewById<View>(R.id.btnLogout)
        btnLogout.setOnClickListener { logout(btnLogout) }
    }

    /**
     * Runs on first show and again on return from EditProfileActivity, so edits made there appear
     * without recreating this screen.
     */
    override fun onResume() {
        super.onResume()
        tvName.text   = Auth.getName(this)
        tvNumber.text = Auth.getNumber(this)
        loadProfile()
    }

    private fun loadProfile() {
        // The callback receives a ProfileData. A null name or number becomes empty text, and the
        // counters, which are non-null Ints, are shown as plain numbers.
        ApiClient.instance.profile(bearer()).fetch(this) { d ->
            tvName.text    = d.name ?: ""
            tvNumber.text  = d.number ?: ""
            tvBattle.text  = d.battlePlayed.toString()
            tvLevel.text   = d.gameLevel.toString()
            tvWinning.text = d.lifetimeWinning.toString()

            val img = d.image
            // With a null or blank image the avatar keeps its current drawable and tint, while the
            // placeholder and error drawable cover the load itself.
            if (!img.isNullOrBlank()) {
                // Clear the tint so the loaded photo shows in its own colours
                ImageViewCompat.setImageTintList(ivAvatar, null)

                // Load actual photo!
                Glide.with(this)
                    .load(d.image)
                    .circleCrop()
                    .placeholder(R.drawable.ic_person_big)
                    .error(R.drawable.ic_person_big)
                    .into(ivAvatar)
            }
        }
    }

    private fun logout(btn: View) {
        btn.isEnabled = false
        btn.alpha = 0.6f
        ApiClient.instance.logout(bearer()).enqueue(object : Callback<ApiResponse<Any>> {
            override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>) {
                if (isFinishing || isDestroyed) return
                // A 401 means the server no longer accepts the token, so local logout goes ahead
                // as if the call had succeeded. Any other error keeps the user signed in and
                // re-enables the button.
                if (response.isSuccessful || response.code() == 401) goToLogin() else resetButton(btn)
            }
            override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
                if (isFinishing || isDestroyed) return
                resetButton(btn)
            }
        })
    }

    private fun resetButton(btn: View) { btn.isEnabled = true; btn.alpha = 1f }

    private fun goToLogin() {
        Auth.logout(this)
        startActivity(Intent(this, LoginActivity::class.java).apply {
            // Clearing the task removes this screen from the back stack, so Back from the login
            // screen cannot return to it.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        })
        finish()
    }
}
