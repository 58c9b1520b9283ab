/*
 * Add-cash screen: every resume fetches the balance, minimum deposit and cashback offers, and
 * separately loads the two payment numbers. Tapping an offer card fills the amount field; Proceed
 * checks the amount against the minimum, then startPayment opens the payment screen with the
 * method of the first available number. The payment numbers and numbersLoaded are written by
 * asynchronous callbacks and read by the click handlers, so a tap before the numbers arrive is
 * refused and starts another load.
 */
package com.syvodex.app

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.GridLayout
import android.widget.TextView
import android.widget.Toast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AddCashActivity : BaseTabActivity() {

    override fun getTabIndex() = 1

    private lateinit var tvBalance: TextView
    private lateinit var etAmount: EditText
    private lateinit var gridOffers: GridLayout
    /**
     * Stays 0 until the first load, so until then any positive amount passes the minimum check.
     */
    private var minDeposit = 0

    // Payment numbers; null when blank or not loaded.
    private var bkashNumber: String? = null
    private var nagadNumber: String? = null
    /**
     * Set true only by a response and false by a failure; startPayment requires it.
     */
    private var numbersLoaded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_cash)
        applyRootInsets()
        setupBottomNav()

        tvBalance = findViewById(R.id.tvBalance)
        etAmount = findViewById(R.id.etAmount)
        gridOffers = findViewById(R.id.gridOffers)

        findViewById<View>(R.id.btnProceed).setOnClickListener { proceed() }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so coming back to this screen refreshes the balance, minimum and
        // offers.
        ApiClient.instance.addCash(bearer()).fetch(this) { d: AddCashData ->
            tvBalance.text = d.totalBalance ?: "0.00"
            minDeposit = d.minDeposit ?: 0
            showOffers(d.cashbackOffers ?: emptyList())
        }
        loadPaymentNumbers()
    }

    /** Loads the bKash and Nagad numbers; their availability decides the payment method. */
    private fun loadPaymentNumbers() {
        ApiClient.instance.paymentNumbers(bearer())
            .enqueue(object : Callback<ApiResponse<PaymentNumbersData>> {
                override fun onResponse(
                    call: Call<ApiResponse<PaymentNumbersData>>,
                    response: Response<ApiResponse<PaymentNumbersData>>,
                ) {
                    if (isFinishing) return
                    val data = response.body()?.data
                    // An error or empty response leaves both numbers null, so startPayment still
                    // refuses even though numbersLoaded becomes true.
                    bkashNumber = data?.bkash?.takeIf { it.isNotBlank() }
                    nagadNumber = data?.nagad?.takeIf { it.isNotBlank() }
                    numbersLoaded = true
                }

                override fun onFailure(call: Call<ApiResponse<PaymentNumbersData>>, t: Throwable) {
                    if (isFinishing) return
                    // Never allow a payment without the loaded numbers.
                    numbersLoaded = false
                }
            })
    }

    /** Cashback offer grid — tap a card to pick its amount. */
    private fun showOffers(offers: List<CashbackOffer>) {
        // Cleared first because onResume rebuilds the grid each time; without it the cards would
        // pile up.
        gridOffers.removeAllViews()
        offers.forEach { offer ->
            val view = layoutInflater.inflate(R.layout.item_offer, gridOffers, false)
            view.findViewById<TextView>(R.id.tvOfferAmount).text = "৳${offer.amount}"
            view.findViewById<TextView>(R.id.tvOfferCashback).text = "৳${offer.cashback} Cashback"
            view.setOnClickListener {
                etAmount.setText(offer.amount.toString())
                etAmount.setSelection(etAmount.text.length)
            }
            // Zero width with column weight 1 lets the cards share the row width evenly.
            view.layoutParams = GridLayout.LayoutParams(
                GridLayout.spec(GridLayout.UNDEFINED),
                GridLayout.spec(GridLayout.UNDEFINED, 1f),
            ).also { it.width = 0; it.setMargins(dp(6), dp(6), dp(6), dp(6)) }
            gridOffers.addView(view)
        }
    }

    private fun proceed() {
        // toIntOrNull also gives null for digits beyond Int range, so an overlong entry gets the
        // same error.
        val amount = etAmount.text.toString().toIntOrNull()
        if (amount == null || amount <= 0) {
            etAmount.error = "Enter a valid amount"
            return
        }
        // Example: with minDeposit 100, an entry of 50 is rejected and 100 passes.
        if (amount < minDeposit) {
            etAmount.error = "Minimum Add Cash:  ৳$minDeposit"
            return
        }
        startPayment(amount)
    }

    /** Opens the payment screen only when a payment number is available. */
    private fun startPayment(amount: Int) {
        // bkash wins when both numbers exist; nagad is used only when bkash is blank or missing.
        val method = when {
            bkashNumber != null -> "bkash"
            nagadNumber != null -> "nagad"
            else -> null
        }
        if (numbersLoaded && method != null) {
            PaymentActivity.start(this, amount, method)
        } else {
            Toast.makeText(
                this,
                "এই মুহূর্তে পেমেন্ট সুবিধা বন্ধ আছে, কিছুক্ষণ পরে চেষ্টা করুন",
                Toast.LENGTH_LONG,
            ).show()
            // Re-fetch so a later tap can succeed once the numbers are available.
            loadPaymentNumbers()
        }
    }

    /**
     * Truncates: at density 2.75, dp(6) is 16.5 and becomes 16.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
}
