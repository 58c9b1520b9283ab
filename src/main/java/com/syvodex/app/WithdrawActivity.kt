/*
 * Collects a withdrawal amount, payout method and account number. It checks them against the
 * limits passed in by the wallet screen, then posts the request asynchronously. onCreate reads the
 * limits from the intent before any submit can run, and selectMethod keeps the method field and
 * both button styles in step. A submitting flag and a disabled button stop a second request while
 * one is in flight. On success the form is swapped for a confirmation panel; otherwise the button
 * is re-enabled and the server or network message is shown.
 */
package com.syvodex.app

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.util.UUID
import kotlin.math.floor
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Request a withdrawal. Sends amount + method + account to the server
 * together with an idempotency key generated once per screen.
 */
class WithdrawActivity : AppCompatActivity() {

    private lateinit var btnBkash: TextView
    private lateinit var btnNagad: TextView
    private lateinit var etAmount: EditText
    private lateinit var etAccount: EditText
    private lateinit var tvError: TextView
    private lateinit var btnSubmit: TextView
    private lateinit var groupForm: View
    private lateinit var groupSuccess: View
    private lateinit var tvSuccessText: TextView

    /**
     * This is the value sent as the method; onCreate selects it explicitly so the field and the
     * button styles agree from the start.
     */
    private var method = "bkash"
    /**
     * Stays true from dispatch until either callback runs.
     */
    private var submitting = false
    private var maxAmount = 0
    // Minimum withdrawal, passed from WalletActivity.
    private var minAmount = 0
    // Generated once per screen open; reused for every submit from this screen.
    private val idemKey = UUID.randomUUID().toString()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withdraw)
        applyRootInsets()

        // The withdrawable cap is the total winnings balance.
        val winnings = intent.getDoubleExtra(EXTRA_WINNINGS, 0.0)
        minAmount = intent.getIntExtra(EXTRA_MIN, 0)
        // floor keeps whole units only: winnings of 152.75 cap the amount at 152, since amounts
        // are entered as integers.
        maxAmount = floor(winnings).toInt()

        btnBkash = findViewById(R.id.btnBkash)
        btnNagad = findViewById(R.id.btnNagad)
        etAmount = findViewById(R.id.etAmount)
        etAccount = findViewById(R.id.etAccount)
        tvError = findViewById(R.id.tvError)
        btnSubmit = findViewById(R.id.btnSubmit)
        groupForm = findViewById(R.id.groupForm)
        groupSuccess = findViewById(R.id.groupSuccess)
        tvSuccessText = findViewById(R.id.tvSuccessText)

        findViewById<TextView>(R.id.tvWinningsInfo).text =
            getString(R.string.withdraw_total, maxAmount)

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        btnBkash.setOnClickListener { selectMethod("bkash") }
        btnNagad.setOnClickListener { selectMethod("nagad") }
        btnSubmit.setOnClickListener { submit() }
        findViewById<View>(R.id.btnDone).setOnClickListener { finish() }

        selectMethod("bkash")
    }

    private fun selectMethod(m: String) {
        method = m
        styleMethod(btnBkash, m == "bkash", "bKash")
        styleMethod(btnNagad, m == "nagad", "Nagad")
    }

    private fun styleMethod(view: TextView, selected: Boolean, label: String) {
        view.setBackgroundResource(
            if (selected) R.drawable.bg_btn_purple else R.drawable.bg_btn_dark_purple
        )
        // The check-mark prefix marks the selection in the text as well as in the colours.
        view.text = if (selected) "✓  $label" else label
        view.setTextColor(if (selected) Color.WHITE else Color.parseColor("#B9A6D6"))
    }

    private fun submit() {
        // A tap while a request is pending is ignored, leaving the current error state as it is.
        if (submitting) return
        hideError()
        // Blank or decimal input, such as "" or "100.5", yields null and hits the first error.
        val amount = etAmount.text.toString().toIntOrNull()
        val account = etAccount.text.toString().trim()

        if (amount == null) return showError("Enter amount")
        // The minimum is checked first: with a minimum of 100 and a cap of 80, an entry of 90
        // reports the minimum message.
        if (amount < minAmount) return showError("Minimum withdrawal: ৳$minAmount")
        if (amount > maxAmount) return showError("Insufficient earning balance.")
        if (!Auth.isValidNumber(account))
            return showError("Enter a valid number ${method.uppercase()} (01")

        // Both guards are raised before enqueue, so no further tap can dispatch a second call.
        submitting = true
        setLoading(true)
        // Every attempt from this screen carries the same idemKey, including a retry after a
        // network failure.
        ApiClient.instance.requestWithdraw(bearer(), amount, method, account, idemKey)
            .enqueue(object : Callback<ApiResponse<WithdrawData>> {
                override fun onResponse(call: Call<ApiResponse<WithdrawData>>,
                                        response: Response<ApiResponse<WithdrawData>>) {
                    // The flag is reset before the finishing check, so it is cleared in every
                    // outcome.
                    submitting = false
                    if (isFinishing) return
                    val body = response.body()
                    // Success requires an HTTP success code, a parsed body and the body's own
                    // success flag; a 200 response with success false takes the error branch.
                    if (response.isSuccessful && body != null && body.success) {
                        // Loading is not turned off here because the form holding the button is
                        // hidden.
                        showSuccess(amount, account)
                    } else {
                        setLoading(false)
                        showError(ApiClient.errorMessage(response))
                    }
                }
                override fun onFailure(call: Call<ApiResponse<WithdrawData>>, t: Throwable) {
                    submitting = false
                    if (isFinishing) return
                    setLoading(false)
                    showError("Network error. Please try again.")
                }
            })
    }

    private fun showSuccess(amount: Int, account: String) {
        groupForm.visibility = View.GONE
        tvSuccessText.text = "৳$amount Withdrawal requested\n${method.uppercase()}: $account\n" +
            "Payment within 1–5 hours. Please wait !"
        groupSuccess.visibility = View.VISIBLE
    }

    private fun setLoading(on: Boolean) {
        btnSubmit.isEnabled = !on
        btnSubmit.alpha = if (on) 0.6f else 1f
        btnSubmit.text = if (on) "Processing..." else "WITHDRAW"
    }

    private fun showError(msg: String) { tvError.text = msg; tvError.visibility = View.VISIBLE }
    private fun hideError() { tvError.visibility = View.GONE }

    companion object {
        private const val EXTRA_WINNINGS = "winnings"
        private const val EXTRA_MIN = "min_withdraw"
        /**
         * This is the only place the extras are set; if they are absent, both limits read as 0.
         */
        fun start(context: Context, winnings: Double, minWithdraw: Int) {
            context.startActivity(
                Intent(context, WithdrawActivity::class.java)
                    .putExtra(EXTRA_WINNINGS, winnings)
                    .putExtra(EXTRA_MIN, minWithdraw)
            )
        }
    }
}
