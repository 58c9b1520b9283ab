/*
 * Collects a four-digit one-time code and completes sign-up with the name, number, password,
 * device id and optional promo passed in the launching Intent. A single EditText holds the typed
 * code, and a TextWatcher copies its characters into four display boxes. Verify sends the details
 * plus the code to register; on success the session is saved and MainActivity starts as a fresh
 * task. One shared CountDownTimer tracks code expiry: it enables resend after sixty elapsed
 * seconds and disables verify when it ends, and onDestroy cancels it.
 */
package com.syvodex.app

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Enter the OTP code. On success it registers the account,
 * then drops the user into MainActivity.
 */
class OtpActivity : AppCompatActivity() {

    private lateinit var etOtp: EditText
    private lateinit var boxes: List<TextView>
    private lateinit var tvError: TextView
    private lateinit var tvSentTo: TextView
    private lateinit var tvChange: TextView
    private lateinit var tvTimer: TextView
    private lateinit var tvResend: TextView
    private lateinit var btnVerify: Button

    /**
     * Filled once in onCreate from Intent extras and reused by both verify and resend, so a resent
     * code is requested with the same details.
     */
    private lateinit var name: String
    private lateinit var number: String
    private lateinit var password: String
    private lateinit var deviceId: String
    private var promo: String? = null

    /**
     * Holds at most one live countdown, because startTimer cancels the previous one before
     * replacing it and only a single timer then updates the timer and button views.
     */
    private var timer: CountDownTimer? = null

    companion object {
        const val EXTRA_NAME = "extra_name"
        const val EXTRA_NUMBER = "extra_number"
        const val EXTRA_PASSWORD = "extra_password"
        const val EXTRA_DEVICE_ID = "extra_device_id"
        const val EXTRA_PROMO = "extra_promo"
        const val EXTRA_EXPIRES_IN = "extra_expires_in"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otp)
        applyRootInsets()
        supportActionBar?.hide()

        // orEmpty turns a missing extra into an empty string, so these lateinit fields are always
        // initialised; promo stays nullable and is passed on as null.
        name = intent.getStringExtra(EXTRA_NAME).orEmpty()
        number = intent.getStringExtra(EXTRA_NUMBER).orEmpty()
        password = intent.getStringExtra(EXTRA_PASSWORD).orEmpty()
        deviceId = intent.getStringExtra(EXTRA_DEVICE_ID).orEmpty()
        promo = intent.getStringExtra(EXTRA_PROMO)

        etOtp = findViewById(R.id.etOtp)
        boxes = listOf(R.id.tvBox1, R.id.tvBox2, R.id.tvBox3, R.id.tvBox4).map { findViewById<TextView>(it) }
        tvError = findViewById(R.id.tvOtpError)
        tvSentTo = findViewById(R.id.tvSentTo)
        tvChange = findViewById(R.id.tvChange)
        tvTimer = findViewById(R.id.tvOtpTimer)
        tvResend = findViewById(R.id.tvResendOtp)
        btnVerify = findViewById(R.id.btnVerifyOtp)

        tvSentTo.text = "OTP sent to $number"
        // Closing this screen returns to the one that launched it, where the number can be edited.
        tvChange.setOnClickListener { finish() }
        btnVerify.setOnClickListener { verify() }
        tvResend.setOnClickListener { resend() }

        // The four digit boxes mirror the EditText content
        etOtp.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                showBoxes(s?.toString().orEmpty())
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        showBoxes("")
        // Falls back to 600 seconds when the extra is absent, which first shows as 10:00.
        startTimer(intent.getIntExtra(EXTRA_EXPIRES_IN, 600))
        etOtp.requestFocus()
    }

    override fun onDestroy() {
        timer?.cancel()
        super.onDestroy()
    }

    /**
     * Box i shows character i or stays blank: "12" gives "1", "2", "", "". Characters past the
     * fourth are never displayed.
     */
    private fun showBoxes(text: String) {
        boxes.forEachIndexed { i, tv -> tv.text = text.getOrNull(i)?.toString().orEmpty() }
    }

    private fun verify() {
        val otp = etOtp.text.toString().trim()
        // Only the trimmed length is checked here, not that every character is a digit.
        if (otp.length != 4) {
            showError("৪ ডিজিটের OTP দিন")
            return
        }
        showError(null)
        // Disables the button while the request is in flight, which prevents a second register
        // call from repeated taps.
        setLoading(true)

        ApiClient.instance
            .register(name, number, password, deviceId, promo, otp)
            .enqueue(object : Callback<AuthResponse> {
                override fun onResponse(call: Call<AuthResponse>, response: Response<AuthResponse>) {
                    val body = response.body()
                    if (response.isSuccessful && body != null && body.success) {
                        val data = body.data
                        val token = body.accessToken
                        // Success also needs user data and a non-empty token; without both the
                        // button is restored and a generic server error is shown.
                        if (data != null && !token.isNullOrEmpty()) {
                            Auth.saveSession(
                                this@OtpActivity, token,
                                data.name, data.number, data.playerId.toString()
                            )
                            Toast.makeText(this@OtpActivity, "Registration successful!", Toast.LENGTH_SHORT).show()
                            // These flags clear the back stack, so Back from MainActivity cannot
                            // return to this screen or the sign-up screens.
                            startActivity(
                                Intent(this@OtpActivity, MainActivity::class.java)
                                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            )
                            finish()
                        } else {
                            setLoading(false)
                            showError("সার্ভার এরর, আবার চেষ্টা করুন")
                        }
                    } else {
                        setLoading(false)
                        showError(ApiClient.errorMessage(response))
                    }
                }

                override fun onFailure(call: Call<AuthResponse>, t: Throwable) {
                    setLoading(false)
                    showError("নেটওয়ার্ক সমস্যা, আবার চেষ্টা করুন")
                }
            })
    }

    private fun resend() {
        ApiClient.instance
            .sendOtp(name, number, password, deviceId, promo)
            .enqueue(object : Callback<OtpSendResponse> {
                override fun onResponse(
                    call: Call<OtpSendResponse>,
                    response: Response<OtpSendResponse>
                ) {
                    val body = response.body()
                    if (response.isSuccessful && body?.success == true) {
                        // Clearing the text fires the watcher, which empties all four boxes.
                        etOtp.setText("")
                        showError(null)
                        // Restarts the countdown with the expiry from the new response, which also
                        // disables resend again for sixty seconds.
                        startTimer(body.expiresIn)
                        Toast.makeText(this@OtpActivity, "নতুন OTP পাঠানো হয়েছে", Toast.LENGTH_SHORT).show()
                    } else {
                        showError(ApiClient.errorMessage(response))
                    }
                }

                override fun onFailure(call: Call<OtpSendResponse>, t: Throwable) {
                    showError("নেটওয়ার্ক সমস্যা, আবার চেষ্টা করুন")
                }
            })
    }

    private fun setLoading(loading: Boolean) {
        btnVerify.isEnabled = !loading
        btnVerify.text = if (loading) "যাচাই হচ্ছে..." else "Verify OTP & Login"
    }

    private fun showError(msg: String?) {
        tvError.text = msg.orEmpty()
        // Null and empty both hide the label, so showError(null) is how earlier errors are
        // cleared.
        tvError.visibility = if (msg.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    private fun startTimer(expiresInSec: Int) {
        timer?.cancel()
        // Seconds become milliseconds, for example 600 gives 600000.
        val ms = expiresInSec * 1000L
        // Re-enables verify, which an earlier timer's onFinish may have disabled.
        btnVerify.isEnabled = true
        tvResend.isEnabled = false
        timer = object : CountDownTimer(ms, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division rounds down: 539999 ms gives 539 s, shown as 08:59.
                val sec = (millisUntilFinished / 1000).toInt()
                tvTimer.text = "মেয়াদ বাকি: %02d:%02d".format(sec / 60, sec % 60)
                // Resend turns on once sixty seconds have passed. With ms 600000 this happens when
                // 540000 or fewer remain, since 600000 - 540000 = 60000.
                tvResend.isEnabled = (ms - millisUntilFinished) >= 60_000L
            }
            override fun onFinish() {
                tvTimer.text = "OTP-এর মেয়াদ শেষ, নতুন OTP নিন"
                btnVerify.isEnabled = false
                tvResend.isEnabled = true
            }
        }.start()
    }
}
