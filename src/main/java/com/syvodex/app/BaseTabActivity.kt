/*
 * Base for the four bottom-navigation screens: home, add cash, referral and wallet, indexed 0 to
 * 3. Each subclass reports its own index. setupBottomNav must run after the layout containing the
 * nav views is set; it highlights that tab and routes clicks to openTab. Home stays at the bottom
 * of the stack, while the other tabs replace one another.
 */
package com.syvodex.app

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

abstract class BaseTabActivity : AppCompatActivity() {

    private data class NavItem(
        val root: View,
        val icon: ImageView,
        val label: TextView
    )

    protected abstract fun getTabIndex(): Int

    protected fun setupBottomNav() {
        val navItems = listOf(
            NavItem(findViewById(R.id.navHome), findViewById(R.id.navHomeIcon), findViewById(R.id.navHomeLabel)),
            NavItem(findViewById(R.id.navCash), findViewById(R.id.navCashIcon), findViewById(R.id.navCashLabel)),
            NavItem(findViewById(R.id.navReferral), findViewById(R.id.navReferralIcon), findViewById(R.id.navReferralLabel)),
            NavItem(findViewById(R.id.navWallet), findViewById(R.id.navWalletIcon), findViewById(R.id.navWalletLabel))
        )

        navItems.forEachIndexed { index, item ->
            val selected = index == getTabIndex()
            // The selected tab is drawn white on the selected background, and the others get the
            // muted tint over a ripple background.
            val tint = if (selected) Color.WHITE else Color.parseColor("#8E7FA3")

            item.icon.setColorFilter(tint)
            item.label.setTextColor(tint)
            item.root.setBackgroundResource(
                if (selected) R.drawable.bg_nav_selected else R.drawable.bg_nav_item_ripple
            )

            item.root.setOnClickListener {
                openTab(index)
            }
        }
    }

    private fun openTab(target: Int) {
        if (target == getTabIndex()) return

        // Any index other than 1 or 2 maps to the wallet, including 0, which returns before this
        // value is used.
        val nextActivity = when (target) {
            1 -> AddCashActivity::class.java
            2 -> ReferralActivity::class.java
            else -> WalletActivity::class.java
        }

        // The home tab is the activity underneath, so closing this one returns to it
        if (target == 0) {
            finish()
            return
        }

        startActivity(Intent(this, nextActivity))
        // Only a non-home screen finishes itself. Going from referral (2) to wallet (3) therefore
        // leaves home directly beneath wallet, while leaving home keeps it underneath the new tab.
        if (getTabIndex() != 0) finish()
    }

    protected fun openAddCash() {
        // Applies the same stack rule as openTab, with add cash as the target at index 1.
        if (getTabIndex() == 1) return
        startActivity(Intent(this, AddCashActivity::class.java))
        if (getTabIndex() != 0) finish()
    }
}
