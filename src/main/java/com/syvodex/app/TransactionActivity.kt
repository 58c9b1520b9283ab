/*
 * Lists transactions from the API as inflated rows in a vertical container, and shows an
 * empty-state label when there are none. The data is fetched again in every onResume, and
 * showItems rebuilds the whole list each time. Each row takes its icon, its circle colour, the
 * sign and colour of its amount, and its status pill from the item's type, direction and status
 * strings. The style helpers map known values and fall back to a default for anything else.
 */
package com.syvodex.app

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class TransactionActivity : AppCompatActivity() {

    private lateinit var container: LinearLayout
    private lateinit var tvEmpty: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transactions)
        applyRootInsets()

        container = findViewById(R.id.container)
        tvEmpty = findViewById(R.id.tvEmpty)
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
    }

    override fun onResume() {
        super.onResume()
        // Fetching in onResume rather than onCreate reloads the list whenever the screen comes
        // back to the foreground. A null list is treated as empty, so the empty label shows.
        ApiClient.instance.transactions(bearer()).fetch(this) { d ->
            showItems(d.transactions ?: emptyList())
        }
    }

    private fun showItems(items: List<TransactionItem>) {
        // Clearing first is required because this runs on every resume, and rows would otherwise
        // pile up as duplicates.
        container.removeAllViews()
        tvEmpty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE

        for (item in items) {
            // The container is passed only so the row gets its layout params, and attachToRoot is
            // false because addView below attaches it.
            val row = LayoutInflater.from(this).inflate(R.layout.item_transaction, container, false)

            // Round icon background coloured by transaction type.
            val ivIcon = row.findViewById<ImageView>(R.id.ivIcon)
            ivIcon.setImageResource(iconRes(item.type))
            val circle = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(iconColor(item.type))
            }
            ivIcon.background = circle

            row.findViewById<TextView>(R.id.tvTitle).text       = item.title
            row.findViewById<TextView>(R.id.tvSubtitle).text    = item.subtitle
            row.findViewById<TextView>(R.id.tvDate).text        = item.date

            // Any direction other than exactly "out", including an empty one, renders as incoming
            // with a plus sign and green.
            val isOut = item.direction == "out"
            row.findViewById<TextView>(R.id.tvAmount).apply {
                val sign = if (isOut) "-" else "+"
                // Only a trailing ".00" is dropped, so an outgoing "1500.00" shows "-৳1500" while
                // "1500.50" keeps its decimals.
                text = "${sign}৳${item.amount.removeSuffix(".00")}"
                setTextColor(Color.parseColor(if (isOut) "#FF6B8A" else "#66FFB3"))
            }

            row.findViewById<TextView>(R.id.tvStatus).apply {
                text = statusLabel(item.status)
                // Dark text over the status-coloured pill background.
                setTextColor(Color.parseColor("#1B0030"))
                background = GradientDrawable().apply {
                    // The value is in pixels, so at density 2.0 dp(20) gives a 40px radius.
                    cornerRadius = dp(20).toFloat()
                    setColor(statusColor(item.status))
                }
            }

            container.addView(row)
        }
    }

    // ── Style helpers ────────────────────────────────────────────────────────
    private fun iconRes(type: String) = when (type) {
        "deposit"  -> R.drawable.ic_download  // money in
        "withdraw" -> R.drawable.ic_upload    // money out
        else       -> R.drawable.ic_gift
    }

    private fun iconColor(type: String) = when (type) {
        "deposit"  -> Color.parseColor("#2A9D7A")   // teal
        "withdraw" -> Color.parseColor("#B8456B")   // red
        else       -> Color.parseColor("#B39A3C")   // gold
    }

    private fun statusColor(status: String) = when (status) {
        "approved", "paid" -> Color.parseColor("#66FFB3") // green
        "pending"          -> Color.parseColor("#FFD54F") // yellow
        "rejected"         -> Color.parseColor("#FF6B8A") // red
        else               -> Color.WHITE
    }

    /**
     * An unknown status is shown as its raw string, while statusColor gives it a white pill.
     */
    private fun statusLabel(status: String) = when (status) {
        "approved", "paid" -> "Approved"
        "pending"          -> "Pending"
        "rejected"         -> "Rejected"
        else               -> status
    }

    /**
     * Converts dp to pixels, and toInt truncates, so 5dp at density 1.5 gives 7px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, TransactionActivity::class.java))
        }
    }
}
