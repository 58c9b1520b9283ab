/*
 * Collects a manual mobile-money deposit. The activity is launched with an amount and a preferred
 * method, fetches the receiving numbers from the server, and lets the user switch between the
 * bKash and Nagad tabs, copy the shown number and submit a transaction ID. selectBank is the one
 * place that restyles the tabs and refreshes the title, number and instruction, so both the launch
 * extras and the later number load go through it. verify blocks double submission with the
 * submitting flag and closes the screen only when the server reports success.
 */
package com.syvodex.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Manual deposit via bKash / Nagad. The user sends money to the number
 * loaded from the server, picks the bank, enters the transaction ID, and
 * the server verifies it.
 */
class PaymentActivity : AppCompatActivity() {

    private lateinit var tvAmount: TextView
    private lateinit var tvTitle: TextView
    private lateinit var tvNumber: TextView
    private lateinit var tvInstruction: TextView
    private lateinit var tvError: TextView
    private lateinit var etTrx: EditText
    private lateinit var btnBkash: TextView
    private lateinit var btnNagad: TextView
    private lateinit var btnVerify: TextView

    /**
     * Read once from the launching intent, it defaults to 0 when the extra is absent and is sent
     * unchanged to verifyDeposit.
     */
    private var amount = 0
    /**
     * The current tab name, which is also the exact bank type sent when verifying.
     */
    private var bankType = "bKash"
    /**
     * Stays null until loadNumbers succeeds, and also when the server returns a blank value;
     * selectBank shows loading text while it is null.
     */
    private var bkashNumber: String? = null
    private var nagadNumber: String? = null
    /**
     * Set before the verify request and cleared in both callbacks, so taps made while a request is
     * in flight are ignored.
     */
    private var submitting = false

    companion object {
        private const val EXTRA_AMOUNT = "amount"
        private const val EXTRA_METHOD = "method"

        /**
         * onCreate maps only the exact string "nagad" to the Nagad tab; any other method value
         * opens bKash.
         */
        fun start(context: Context, amount: Int, method: String) {
            context.startActivity(
                Intent(context, PaymentActivity::class.java)
                    .putExtra(EXTRA_AMOUNT, amount)
                    .putExtra(EXTRA_METHOD, method)
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)
        applyRootInsets()

        amount = intent.getIntExtra(EXTRA_AMOUNT, 0)
        btnBkash = findViewById(R.id.btnBkash)
        btnNagad = findViewById(R.id.btnNagad)
        tvTitle = findViewById(R.id.tvTitle)
        etTrx = findViewById(R.id.etTrx)
        tvError = findViewById(R.id.tvError)
        tvInstruction = findViewById(R.id.tvInstruction)
        tvNumber = findViewById(R.id.tvNumber)
        tvAmount = findViewById(R.id.tvAmount)
        btnVerify = findViewById(R.id.btnVerify)

        tvAmount.text = "⭐ টাকার পরিমাণ: ৳ $amount"

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        btnBkash.setOnClickListener { selectBank("bKash") }
        btnNagad.setOnClickListener { selectBank("Nagad") }
        findViewById<View>(R.id.btnCopy).setOnClickListener { copyNumber() }
        btnVerify.setOnClickListener { verify() }

        // Must run after the views are bound because selectBank writes to them; for example,
        // "Nagad" with a capital N does not match and opens bKash.
        selectBank(if (intent.getStringExtra(EXTRA_METHOD) == "nagad") "Nagad" else "bKash")
        loadNumbers()
    }

    private fun loadNumbers() {
        ApiClient.instance.paymentNumbers(bearer())
            .enqueue(object : Callback<ApiResponse<PaymentNumbersData>> {
                override fun onResponse(
                    call: Call<ApiResponse<PaymentNumbersData>>,
                    response: Response<ApiResponse<PaymentNumbersData>>
                ) {
                    // A response that arrives after the screen has started closing is dropped
                    // instead of touching its views.
                    if (isFinishing) return
                    // An error status keeps both tabs and shows the server's message.
                    if (!response.isSuccessful) {
                        showError(ApiClient.errorMessage(response))
                        return
                    }
                    val data = response.body()?.data
                    bkashNumber = data?.bkash?.takeIf { it.isNotBlank() }
                    nagadNumber = data?.nagad?.takeIf { it.isNotBlank() }
                    // A tab whose number is missing or blank is hidden.
                    btnBkash.visibility = if (bkashNumber != null) View.VISIBLE else View.GONE
                    btnNagad.visibility = if (nagadNumber != null) View.VISIBLE else View.GONE
                    // Re-applying the current tab fills tvNumber now that the numbers are known; a
                    // current tab without a number gives way to the other tab when that one has one.
                    selectBank(when {
                        bankType == "bKash" && bkashNumber == null && nagadNumber != null -> "Nagad"
                        bankType != "bKash" && nagadNumber == null && bkashNumber != null -> "bKash"
                        else -> bankType
                    })
                }

                override fun onFailure(call: Call<ApiResponse<PaymentNumbersData>>, t: Throwable) {
                    if (isFinishing) return
                    // On failure the numbers stay null, so tvNumber keeps showing the loading
                    // text.
                    showError("নম্বর আনা যায়নি, আবার চেষ্টা করুন")
                }
            })
    }

    private fun selectBank(name: String) {
        bankType = name
        // Any name other than "bKash" is treated as Nagad for styling and for the number shown.
        val bkash = name == "bKash"
        styleTab(btnBkash, bkash)
        styleTab(btnNagad, !bkash)
        tvTitle.text = "$name ট্রানজেকশন আইডি দিন"
        tvNumber.text = (if (bkash) bkashNumber else nagadNumber) ?: "লোড হচ্ছে..."
        tvInstruction.text = if (bkash) {
            "⭐ *247# ডায়াল করে অথবা bKash অ্যাপে গিয়ে Send Money সম্পন্ন করুন।"
        } else {
            "⭐ Nagad অ্যাপে গিয়ে Send Money সম্পন্ন করুন।"
        }
        // Switching tabs clears any earlier error.
        hideError()
    }

    private fun styleTab(view: TextView, selected: Boolean) {
        // The plain label comes from the view's tag rather than its text, because a selected tab's
        // text carries a check-mark prefix that would otherwise stack on each restyle.
        val label = view.tag.toString()
        view.setBackgroundResource(
            if (selected) R.drawable.bg_btn_purple else R.drawable.bg_btn_dark_purple
        )
        view.text = if (selected) "✓  $label" else label
        view.setTextColor(if (selected) Color.WHITE else Color.parseColor("#B9A6D6"))
    }

    private fun copyNumber() {
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // Copies whatever tvNumber shows at that moment, including the loading text if the numbers
        // have not arrived yet.
        cm.setPrimaryClip(ClipData.newPlainText("number", tvNumber.text))
        Toast.makeText(this, "নম্বর কপি হয়েছে", Toast.LENGTH_SHORT).show()
    }

    private fun verify() {
        if (submitting) return
        val trx = etTrx.text.toString().trim()
        if (trx.isEmpty()) {
            showError("ট্রানজেকশন আইডি লিখুন")
            return
        }
        hideError()
        submitting = true
        setLoading(true)

        ApiClient.instance.verifyDeposit(bearer(), bankType, amount, trx)
            .enqueue(object : Callback<ApiResponse<DepositData>> {
                override fun onResponse(
                    call: Call<ApiResponse<DepositData>>,
                    response: Response<ApiResponse<DepositData>>
                ) {
                    // Cleared before the isFinishing check so the flag resets even when the result
                    // is discarded.
                    submitting = false
                    if (isFinishing) return
                    val body = response.body()
                    if (response.isSuccessful && body != null && body.success) {
                        // Prefers the server's credited value and falls back to the requested
                        // amount; with no data and an amount of 500, the toast shows ৳500.
                        val credited = body.data?.credited ?: amount.toString()
                        Toast.makeText(
                            this@PaymentActivity,
                            "৳$credited টাকা যোগ হয়েছে",
                            Toast.LENGTH_LONG
                        ).show()
                        // The button is left in its loading state because the screen is closing.
                        finish()
                    } else {
                        setLoading(false)
                        // Both non-2xx responses and 2xx bodies with success false end here,
                        // showing the message built by ApiClient.errorMessage.
                        showError(ApiClient.errorMessage(response))
                    }
                }

                override fun onFailure(call: Call<ApiResponse<DepositData>>, t: Throwable) {
                    submitting = false
                    if (isFinishing) return
                    setLoading(false)
                    showError("নেটওয়ার্ক সমস্যা, আবার চেষ্টা করুন")
                }
            })
    }

    private fun setLoading(on: Boolean) {
        btnVerify.isEnabled = !on
        btnVerify.alpha = if (on) 0.6f else 1f
        btnVerify.text = if (on) "Processing..." else "VERIFY PAYMENT"
    }

    private fun showError(msg: String) {
        tvError.text = msg
        tvError.visibility = View.VISIBLE
    }

    private fun hideError() {
        tvError.visibility = View.GONE
    }
}
