package com.syvodex.app

import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.StandIn

class WalletTest : ScreenTest() {
    private val number = "01712345678"

    /**
     * The first item of the clipboard's primary clip; fails if nothing was copied.
     */
    private fun clip() = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()

    /** Taps Proceed until Payment opens: a tap before the payment numbers arrive is refused and reloads them. */
    private fun proceedToPayment(cash: android.app.Activity): android.app.Activity {
        // peekNextStartedActivity leaves the intent in place, so next() can still start it.
        waitFor { cash.click(R.id.btnProceed); shadowOf(app).peekNextStartedActivity() != null }
        return next()
    }

    @Test
    fun addCashOffersFillAmountMinimumRefusedAndProceedPicksFirstMethodWithNumber() {
        signIn(deposit = 50.0)
        open(MainActivity::class.java).click(R.id.btnAddBalance)
        val cash = next()
        val grid = cash.findViewById<GridLayout>(R.id.gridOffers)
        waitFor { cash.text(R.id.tvBalance) == "50.00" && grid.childCount == 3 }
        // The second offer is the 500 one; tapping it fills the amount field.
        assertTrue(grid.getChildAt(1).performClick())
        assertEquals("500", cash.text(R.id.etAmount))

        cash.type(R.id.etAmount, "99")
        cash.click(R.id.btnProceed)
        // 99 is under the minimum of 100, so the field shows an error and no screen is started.
        assertEquals("Minimum Add Cash:  ৳100", cash.findViewById<EditText>(R.id.etAmount).error.toString())
        assertNull(shadowOf(app).peekNextStartedActivity())

        cash.type(R.id.etAmount, "100")
        val pay = proceedToPayment(cash)
        assertTrue(pay is PaymentActivity)
        assertTrue(pay.text(R.id.tvAmount).endsWith("৳ 100"))
        // With both numbers set, the first method is preselected and marked with a tick.
        assertTrue(pay.text(R.id.btnBkash).startsWith("✓"))

        // An empty first number hides that method and preselects the second.
        StandIn.operator.bkash = ""
        val cash2 = open(AddCashActivity::class.java)
        waitFor { cash2.findViewById<GridLayout>(R.id.gridOffers).childCount == 3 }
        cash2.type(R.id.etAmount, "200")
        val pay2 = proceedToPayment(cash2)
        waitFor { pay2.text(R.id.tvNumber) == "01811000002" }
        assertTrue(pay2.text(R.id.btnNagad).startsWith("✓"))
        assertEquals(View.GONE, pay2.findViewById<View>(R.id.btnBkash).visibility)

        // Requests are now dropped unanswered, so the screen's load fails with a network toast.
        StandIn.offline = true
        open(AddCashActivity::class.java)
        waitFor { toast() == "নেটওয়ার্ক সমস্যা, আবার চেষ্টা করুন" }
    }

    @Test
    fun paymentRefusesEmptyIdShowsUnpaidErrorAndCreditsPaidId() {
        signIn(deposit = 5.0)
        val cash = open(AddCashActivity::class.java)
        val grid = cash.findViewById<GridLayout>(R.id.gridOffers)
        waitFor { grid.childCount == 3 }
        grid.getChildAt(1).performClick()
        val pay = proceedToPayment(cash)
        waitFor { pay.text(R.id.tvNumber) == "01711000001" }
        pay.click(R.id.btnCopy)
        assertEquals("01711000001", clip())

        // An empty id is refused on the spot, before any request.
        pay.click(R.id.btnVerify)
        assertEquals("ট্রানজেকশন আইডি লিখুন", pay.text(R.id.tvError))
        pay.type(R.id.etTrx, "TRX500")
        pay.click(R.id.btnVerify)
        // Waiting for the button to be enabled again means the refused request has finished.
        waitFor { pay.text(R.id.tvError) == "Transaction not found" && pay.findViewById<View>(R.id.btnVerify).isEnabled }
        assertEquals(5.0, StandIn.user(number)!!.deposit, 0.0)

        // Only this id counts as paid from here on.
        StandIn.isPaid = { it == "TRX500" }
        pay.click(R.id.btnNagad)
        assertEquals("01811000002", pay.text(R.id.tvNumber))
        pay.click(R.id.btnVerify)
        waitFor { pay.isFinishing }
        // The 5 already held, plus 500, plus the 30 cashback for the 500 offer gives 535; the
        // toast shows the 530 credited.
        assertEquals(535.0, StandIn.user(number)!!.deposit, 0.0)
        assertEquals("Nagad · TRX500", StandIn.transactionsOf(number).single().subtitle)
        assertEquals("৳530.00 টাকা যোগ হয়েছে", toast())

        Auth.saveSession(app, "stale-token", "Rahim", number, "1")
        val stale = open(PaymentActivity::class.java, Intent(app, PaymentActivity::class.java).putExtra("amount", 500))
        waitFor { stale.text(R.id.tvError) == "Unauthenticated." }
        assertEquals(View.VISIBLE, stale.findViewById<View>(R.id.btnBkash).visibility)
    }

    @Test
    fun walletShowsBalancesAndWithdrawGetsWinningsAndMinimum() {
        // Raises the minimum above its default of 100 so that a request for 119 can be refused.
        StandIn.operator.minWithdraw = 120
        signIn(deposit = 40.0, winnings = 160.75)
        val wallet = open(WalletActivity::class.java)
        // 200.75 is the deposit of 40 plus winnings of 160.75.
        waitFor { wallet.text(R.id.tvTotalBalance) == "200.75" }
        assertEquals("40.00", wallet.text(R.id.tvDeposit))
        assertEquals("160.75", wallet.text(R.id.tvWinnings))
        wallet.click(R.id.btnSettings)
        assertEquals("Settings শীঘ্রই আসছে", toast())

        wallet.click(R.id.btnWithdraw)
        val w = next()
        // Only whole units of the winnings are offered: 160.75 shows as 160.
        assertEquals("Withdrawable winnings: ৳160", w.text(R.id.tvWinningsInfo))
        w.type(R.id.etAmount, "119")
        w.click(R.id.btnSubmit)
        // 119 is under the minimum of 120, so the form shows the error.
        assertEquals("Minimum withdrawal: ৳120", w.text(R.id.tvError))
    }

    @Test
    fun withdrawRefusesOverWinningsAndBadAccountAndGoodRequestIsConfirmedAndListed() {
        signIn(winnings = 160.75)
        val wallet = open(WalletActivity::class.java)
        waitFor { wallet.text(R.id.tvWinnings) == "160.75" }
        wallet.click(R.id.btnWithdraw)
        val w = next()
        fun submit(amount: String, account: String): String {
            w.type(R.id.etAmount, amount); w.type(R.id.etAccount, account); w.click(R.id.btnSubmit)
            return w.text(R.id.tvError)
        }
        // 161 is more than the 160.75 of winnings.
        assertEquals("Insufficient earning balance.", submit("161", "01812345678"))
        // Ten digits, one short of a valid account number.
        assertEquals("Enter a valid number BKASH (01", submit("160", "0181234567"))
        assertTrue(StandIn.withdrawalsOf(number).isEmpty())

        w.click(R.id.btnNagad)
        submit("160", "01812345678")
        waitFor { w.findViewById<View>(R.id.groupSuccess).visibility == View.VISIBLE }
        assertEquals(View.GONE, w.findViewById<View>(R.id.groupForm).visibility)
        assertTrue(w.text(R.id.tvSuccessText).startsWith("৳160 Withdrawal requested\nNAGAD: 01812345678"))
        // 160.75 less the 160 withdrawn leaves 0.75.
        assertEquals(0.75, StandIn.user(number)!!.winnings, 1e-9)

        wallet.click(R.id.btnTransactions)
        val list = next().findViewById<LinearLayout>(R.id.container)
        waitFor { list.childCount == 1 }
        val row = list.getChildAt(0)
        assertEquals("NAGAD · 01812345678", row.findViewById<TextView>(R.id.tvSubtitle).text.toString())
        assertEquals("-৳160", row.findViewById<TextView>(R.id.tvAmount).text.toString())
        assertEquals("Pending", row.findViewById<TextView>(R.id.tvStatus).text.toString())
    }

    @Test
    fun transactionRowsStyledByTypeDirectionAndStatusAndEmptyState() {
        signIn(deposit = 10.0, winnings = 200.0)
        val empty = open(TransactionActivity::class.java)
        waitFor { empty.findViewById<View>(R.id.tvEmpty).visibility == View.VISIBLE }

        // Seeds four transactions by calling the API directly instead of through the screens.
        val api = ApiClient.instance
        val b = app.bearer()
        StandIn.isPaid = { true }
        // 200 matches the offer with 10 cashback, so 210 is credited and shown as +210.
        api.verifyDeposit(b, "bKash", 200, "T1").execute()
        // Different idempotency keys make these two separate withdrawals of 100 from the 200 of
        // winnings.
        api.requestWithdraw(b, 100, "bkash", "01812345678", "k1").execute()
        api.requestWithdraw(b, 100, "bkash", "01812345678", "k2").execute()
        // Joining match 1 costs 10, taken from the deposit.
        api.joinMatch(b, 1).execute()
        // Index 2, in the order recorded, is the second withdrawal; newest first, it shows as the
        // second row.
        StandIn.transactionsOf(number)[2].status = "rejected"

        val screen = open(TransactionActivity::class.java)
        val list = screen.findViewById<LinearLayout>(R.id.container)
        waitFor { list.childCount == 4 }
        assertEquals(View.GONE, screen.findViewById<View>(R.id.tvEmpty).visibility)
        // Newest first: amount, its colour, status label, pill colour, icon.
        val want = listOf(
            listOf("-৳10", "#FF6B8A", "Approved", "#66FFB3", R.drawable.ic_gift),
            listOf("-৳100", "#FF6B8A", "Rejected", "#FF6B8A", R.drawable.ic_upload),
            listOf("-৳100", "#FF6B8A", "Pending", "#FFD54F", R.drawable.ic_upload),
            listOf("+৳210", "#66FFB3", "Approved", "#66FFB3", R.drawable.ic_download),
        )
        want.forEachIndexed { i, (amount, colour, label, pill, icon) ->
            val row = list.getChildAt(i)
            val tvAmount = row.findViewById<TextView>(R.id.tvAmount)
            val tvStatus = row.findViewById<TextView>(R.id.tvStatus)
            val got = listOf(tvAmount.text.toString(), tvAmount.currentTextColor, tvStatus.text.toString(),
                (tvStatus.background as GradientDrawable).color!!.defaultColor,
                shadowOf(row.findViewById<ImageView>(R.id.ivIcon).drawable).createdFromResId)
            assertEquals("row $i", listOf(amount, Color.parseColor(colour as String), label, Color.parseColor(pill as String), icon), got)
        }
    }

    @Test
    fun referralShowsCodeAndAmountsCopiesSharesAndKeepsCacheToItsUser() {
        // There is no {code} placeholder in this message, so the server sends it back unchanged.
        StandIn.operator.shareMessage = "Play Ludo with me!"
        signIn()
        val code = StandIn.user(number)!!.referralCode
        val ref = open(ReferralActivity::class.java)
        waitFor { ref.text(R.id.tvReferCode) == code }
        assertEquals(listOf("Per friend ৳20", "৳20", "৳10", "৳50", "5%"),
            listOf(R.id.tvBubble, R.id.tvPerFriend, R.id.tvSignupAmount, R.id.tvBonusAmount, R.id.tvDepositPercent).map { ref.text(it) })
        ref.click(R.id.btnCopy)
        assertEquals(code, clip())
        assertEquals("Copied", toast())
        ref.click(R.id.btnShare)
        // The share goes out as a chooser, with the send intent inside its EXTRA_INTENT.
        val share = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Play Ludo with me!\nRefer code: $code", share.getStringExtra(Intent.EXTRA_TEXT))

        // Another session: the cached code is not shown, and the server does not answer it with one.
        Auth.saveSession(app, "another-token", "Karim", "01898765432", "2")
        val other = open(ReferralActivity::class.java)
        // With no cached code for this account and its request refused, the placeholder stays and
        // sharing is off.
        assertEquals("------", other.text(R.id.tvReferCode))
        assertFalse(other.findViewById<View>(R.id.btnShare).isEnabled)
    }
}
