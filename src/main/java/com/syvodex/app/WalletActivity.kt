/*
 * Shows the user's wallet balances and links to the add-cash, transaction-history and withdraw
 * screens. Balances are fetched from the server on every resume. The fetched winnings and minimum
 * withdrawal are also kept as numbers in fields, so the withdraw button can pass them on without a
 * second request.
 */
package com.syvodex.app

import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

class WalletActivity : BaseTabActivity() {

    /**
     * Reports this screen's fixed tab position to the shared tab base class.
     */
    override fun getTabIndex() = 3

    private lateinit var tvTotal: TextView
    private lateinit var tvDeposit: TextView
    private lateinit var tvWinnings: TextView

    // numeric winnings value and minimum, passed on to the withdraw screen
    private var winningsValue = 0.0
    private var minWithdrawValue = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet)
        applyRootInsets()
        setupBottomNav()

        tvTotal = findViewById(R.id.tvTotalBalance)
        tvDeposit = findViewById(R.id.tvDeposit)
        tvWinnings = findViewById(R.id.tvWinnings)

        findViewById<View>(R.id.btnAddCash).setOnClickListener { openAddCash() }
        findViewById<View>(R.id.btnTransactions).setOnClickListener { TransactionActivity.start(this) }
        findViewById<View>(R.id.btnWithdraw).setOnClickListener { openWithdraw() }
        findViewById<View>(R.id.btnSettings).setOnClickListener { soon("Settings") }
    }

    override fun onResume() {
        super.onResume()
        // Loading here rather than in onCreate refreshes the balances each time the user returns
        // from add-cash or withdraw.
        loadWallet()
    }

    private fun loadWallet() {
        ApiClient.instance.wallet(bearer()).fetch(this) { d ->
            tvTotal.text = d.totalBalance ?: "0.00"
            tvDeposit.text = d.deposit ?: "0.00"
            tvWinnings.text = d.winnings ?: "0.00"
            // Text that does not parse, such as "1,250.00", gives null and falls back to 0.0, so
            // the withdraw screen would then allow nothing above zero.
            winningsValue = d.winnings?.toDoubleOrNull() ?: 0.0
            minWithdrawValue = d.minWithdraw ?: 0
        }
    }

    private fun openWithdraw() {
        // Until the first load completes, the fields still hold 0.0 and 0, and those values are
        // what get passed.
        WithdrawActivity.start(this, winningsValue, minWithdrawValue)
    }

    private fun soon(name: String) =
        Toast.makeText(this, "$name শীঘ্রই আসছে", Toast.LENGTH_SHORT).show()
}
