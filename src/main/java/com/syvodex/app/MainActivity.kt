/*
 * Shows the home screen: name, balance, avatar, banner, a scrolling notice ticker and links to
 * matches, profile, add-cash and support chat. At start it binds views and renders any HomeData
 * saved in shared preferences; every resume then fetches fresh HomeData, saves it and renders
 * again, so the cached copy shows until the network answers. renderHome sets noticeCycle and
 * supportUrl, which the ticker and the chat button read later. The ticker animator is rebuilt on
 * resume and after each render, and cancelled on pause.
 */
package com.syvodex.app

import android.animation.ObjectAnimator
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.widget.ImageViewCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.gson.Gson

class MainActivity : BaseTabActivity() {
    override fun getTabIndex() = 0

    // ── Home UI ──
    private lateinit var tvUserName: TextView
    private lateinit var tvBalance: TextView
    private lateinit var ivHomeAvatar: ImageView
    private lateinit var ivBanner: ImageView
    private lateinit var noticeBar: LinearLayout
    private lateinit var noticeClip: FrameLayout
    private lateinit var tvNotice: TextView
    private lateinit var fabChat: ImageView

    /**
     * Stays empty until renderHome sets it; while blank, the chat button only shows a toast.
     */
    private var supportUrl: String = ""
    private var noticeAnim: ObjectAnimator? = null
    private val defaultNotice = "new update apps coming..."
    private val noticeSep = "     •     "
    /**
     * One full pass of notice text ending in noticeSep; empty means the ticker falls back to
     * defaultNotice.
     */
    private var noticeCycle = ""

    // Offline cache
    private val prefs by lazy { getSharedPreferences("home_cache", MODE_PRIVATE) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        applyRootInsets()

        tvUserName    = findViewById(R.id.tvUserName)
        tvBalance     = findViewById(R.id.tvBalance)
        ivHomeAvatar  = findViewById(R.id.ivHomeAvatar)
        ivBanner      = findViewById(R.id.ivBanner)
        noticeBar     = findViewById(R.id.noticeBar)
        noticeClip    = findViewById(R.id.noticeClip)
        tvNotice      = findViewById(R.id.tvNotice)
        fabChat       = findViewById(R.id.fabChat)

        tvUserName.text = Auth.getName(this).ifEmpty { "Player" }
        tvBalance.text = "0.00"

        setupBottomNav()
        startNoticeAnimation()

        // offline cache দেখাও
        loadCache()?.let { renderHome(it) }

        // ── Click listeners ──
        findViewById<View>(R.id.bannerBox).setOnClickListener {
            startActivity(Intent(this, MatchesActivity::class.java))
        }
        findViewById<View>(R.id.btnPlay).setOnClickListener {
            startActivity(Intent(this, MatchesActivity::class.java))
        }
        findViewById<View>(R.id.profileArea).setOnClickListener {
            startActivity(Intent(this, ProfileActivity::class.java))
        }
        findViewById<View>(R.id.btnAddBalance).setOnClickListener { openAddCash() }
        findViewById<View>(R.id.walletChip).setOnClickListener { openAddCash() }
        fabChat.setOnClickListener {
            if (supportUrl.isBlank()) {
                Toast.makeText(this, "সাপোর্ট লিংক এখনো সেট হয়নি", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            openLink(supportUrl)
        }
    }

    override fun onResume() {
        super.onResume()
        startNoticeAnimation()
        loadHome()
    }

    /**
     * The animator repeats forever, so it is stopped here and rebuilt by onResume.
     */
    override fun onPause() { super.onPause(); noticeAnim?.cancel() }

    private fun loadHome() {
        // Saving before rendering keeps the cache in step with what is shown, and the next launch
        // renders this copy first.
        ApiClient.instance.home(bearer()).fetch(this) { d ->
            saveCache(d); renderHome(d)
        }
    }

    private fun renderHome(d: HomeData) {
        d.user?.name?.takeIf { it.isNotBlank() }?.let { tvUserName.text = it }
        tvBalance.text = d.totalBalance ?: "0.00"
        d.user?.image?.takeIf { it.isNotBlank() }?.let {
            // custom PNG profile icon → white tint সরাও, আসল রং দেখাবে
            ImageViewCompat.setImageTintList(ivHomeAvatar, null)
            // The tint is cleared first so the picture keeps its own colours; ic_person shows
            // while loading and on failure.
            Glide.with(this).load(it).diskCacheStrategy(DiskCacheStrategy.ALL)
                .circleCrop().placeholder(R.drawable.ic_person).error(R.drawable.ic_person)
                .into(ivHomeAvatar)
        }
        d.banners?.firstOrNull()?.imageUrl?.takeIf { it.isNotBlank() }?.let {
            Glide.with(this).load(it).diskCacheStrategy(DiskCacheStrategy.ALL).into(ivBanner)
        }

        val notices = d.notices.orEmpty()
        // Each notice becomes "title: message" with blank parts dropped and whitespace squeezed;
        // notices are joined by noticeSep, and one more separator is appended so that repeating
        // the cycle joins seamlessly.
        noticeCycle = if (notices.isEmpty()) ""
            else (notices.joinToString(noticeSep) { n ->
                val text = listOfNotNull(n.title, n.message).filter { it.isNotBlank() }.joinToString(": ")
                clean(text)
            } + noticeSep)
        noticeBar.visibility = View.VISIBLE
        startNoticeAnimation()

        supportUrl = d.supportUrl ?: ""
    }

    private fun startNoticeAnimation() {
        // Posted so the clip has been laid out and its width is known; before layout, or with
        // empty text, no animator is started.
        noticeClip.post {
            val clipW = noticeClip.width.toFloat()
            val text = noticeCycle.ifEmpty { defaultNotice + noticeSep }
            val cycleWidth = tvNotice.paint.measureText(text)
            if (clipW <= 0f || cycleWidth <= 0f) return@post
            // Enough copies to cover the clip plus slack: a 300 px clip and a 200 px cycle give 1
            // + 2 = 3 copies.
            val copies = (clipW / cycleWidth).toInt() + 2
            tvNotice.text = text.repeat(copies)
            tvNotice.ellipsize = null
            // Width is set to the measured text so it stays on one line instead of wrapping to the
            // clip.
            tvNotice.layoutParams.width =
                Math.ceil(tvNotice.paint.measureText(tvNotice.text.toString()).toDouble()).toInt() + 1
            tvNotice.requestLayout()
            noticeAnim?.cancel()
            // Moving exactly one cycle width and restarting looks continuous because the text
            // repeats; with clip 300 and cycle 200, it slides from 0 to -200.
            noticeAnim = ObjectAnimator.ofFloat(tvNotice, View.TRANSLATION_X, 0f, -cycleWidth).apply {
                // About 25 ms per pixel with an 8 s floor: a 200 px cycle gives 5000, raised to
                // 8000.
                duration = (cycleWidth * 25f).toLong().coerceAtLeast(8_000L)
                interpolator = LinearInterpolator()
                repeatCount = ObjectAnimator.INFINITE
                repeatMode = ObjectAnimator.RESTART
                start()
            }
        }
    }

    private fun clean(s: String): String = s.replace(Regex("\\s+"), " ").trim()

    // ── Offline cache ──
    private fun saveCache(d: HomeData) {
        // Write failures are ignored, and the screen still shows the fetched data.
        try { prefs.edit().putString("home_data", Gson().toJson(d)).apply() } catch (_: Exception) {}
    }
    /**
     * Returns null when nothing is stored or the JSON no longer parses, so onCreate skips the
     * cached render.
     */
    private fun loadCache(): HomeData? = try {
        prefs.getString("home_data", null)?.let { Gson().fromJson(it, HomeData::class.java) }
    } catch (_: Exception) { null }

    private fun openLink(url: String) {
        // If starting the view intent throws, for example with no app to handle it, a toast is
        // shown instead.
        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        catch (_: Exception) {
            Toast.makeText(this, "লিংকটি খোলা যায়নি", Toast.LENGTH_SHORT).show()
        }
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
