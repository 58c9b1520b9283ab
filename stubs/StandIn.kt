/*
 * A STAND-IN for the app's game server, not the real one. It serves every endpoint of
 * com.syvodex.app.ApiService under /api/ on 127.0.0.1, with the same methods, field names and
 * JSON shapes the app's Gson models read, and answers from what it was sent and the state it holds
 * in memory: users, bearer tokens, balances (deposit + winnings), transactions, withdrawals, the
 * match list, the matchmaking queue and games (run by the app's own GameController, see
 * StandInGame.kt; the opponent is played by the stand-in). Content an operator would set lives in
 * [StandIn.operator] and may be changed by a test.
 *
 * How tests use it: touch [StandIn.baseUrl] (or call [StandIn.start]) before the app's ApiClient is
 * first used; that starts the one server of this JVM and sets the system property
 * "syvodex.api.url", which ApiClient reads. Call [StandIn.reset] before each test, since all tests
 * share the one server. OTP codes it "sends" are printed as "SMS to <number>: <code>" and kept in
 * [StandIn.sentOtps]. deposits/verify answers "Transaction not found" for every id unless a test
 * replaces [StandIn.isPaid]; dice are drawn from [StandIn.random], which a test may seed.
 */
package stubs

import com.google.gson.GsonBuilder
import com.syvodex.app.*
import com.syvodex.app.board.LudoToken
import com.syvodex.app.board.Player
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO

/** What the people running the server would set. Plain defaults; a test may change any field. */
class OperatorData {
    var supportUrl: String? = "https://support.example/chat"
    /** The app's own versionCode, so no update prompt by default. */
    var latestVersionCode: Long = 1
    var updateUrl: String? = "https://downloads.example/app-latest.apk"
    var updateTitle: String? = "New version available"
    var updateMessage: String? = "Please update the app to keep playing."
    var bkash: String? = "01711000001"
    var nagad: String? = "01811000002"
    var minDeposit = 100
    var minWithdraw = 100
    var cashbackOffers = mutableListOf(CashbackOffer(200, 10), CashbackOffer(500, 30), CashbackOffer(1000, 80))
    var notices = mutableListOf(
        NoticeItem(1, "Welcome", "Play 1v1 Ludo and win real prizes"),
        NoticeItem(2, "Cashback", "Deposit 500 or more and get cashback"),
    )
    /** Banner image URLs; a relative one (e.g. "uploads/banner-1.png") is served by the stand-in. */
    var banners = mutableListOf("uploads/banner-1.png")
    var game = GameInfo("Ludo 1v1", "Two players, one winner", null)
    var matches = mutableListOf(
        MatchOffer(1, 10.0, 18.0, "2 Players", "Popular"),
        MatchOffer(2, 20.0, 36.0, "2 Players", null),
        MatchOffer(3, 50.0, 90.0, "2 Players", "Hot"),
        MatchOffer(4, 100.0, 180.0, "2 Players", null),
    )
    var perFriendAmount = 20
    var friendSignupAmount = 10
    var referralBonusAmount = 50
    var depositCommissionPercent = 5.0
    /** "{code}" is replaced with the user's referral code. */
    var shareMessage = "Play Ludo with me and win! Sign up with my refer code {code}."
    var opponentNames = mutableListOf("Rakib", "Sumaiya", "Tanvir", "Nusrat")
    /** Turn timer; when mine runs out, a state poll plays my turn (roll, or first movable token). */
    var turnSeconds = 30
    var otpExpiresIn = 600
}

data class MatchOffer(val id: Int, val entryFee: Double, val prize: Double, val players: String, val tag: String?)

object StandIn {
    class User(
        val id: Int, var name: String, val number: String, var password: String, val deviceId: String,
        val referralCode: String, val promoCode: String?, val referredBy: Int?, val createdAt: String,
    ) {
        /** File name under /uploads/, or null. */
        var image: String? = null
        var deposit = 0.0
        var winnings = 0.0
        val total: Double get() = deposit + winnings
    }

    class Txn(val id: Int, val userId: Int, val type: String, val title: String, val subtitle: String,
              val amount: Double, val direction: String, var status: String, val date: String)

    class Withdrawal(val id: Int, val userId: Int, val amount: Int, val method: String,
                     val accountNumber: String, var status: String)

    class QueueEntry(val queueId: Long, val user: User, val match: MatchOffer,
                     val fromDeposit: Double, val fromWinnings: Double) {
        var game: StandInGame? = null
    }

    private class Upload(val contentType: String, val bytes: ByteArray)

    private val lock = Any()
    private val gson = GsonBuilder().serializeNulls().create()
    private val codes = Random()

    @Volatile var operator = OperatorData()
    /** Dice source; a test may replace it with a seeded one (after reset, which renews it). */
    @Volatile var random: Random = Random()
    /** The billing check. By default nothing is paid; only a test may replace this. */
    @Volatile var isPaid: (trxId: String) -> Boolean = { false }
    /** While true every request is dropped unanswered, as on a lost network. */
    @Volatile var offline = false
    /** Last OTP "sent" to each number (sign-up and password reset). */
    val sentOtps: MutableMap<String, String> = ConcurrentHashMap()

    private val users = mutableListOf<User>()
    private val tokens = mutableMapOf<String, Int>()
    private val resetTokens = mutableMapOf<String, String>()
    private val txns = mutableListOf<Txn>()
    private val withdrawals = mutableListOf<Withdrawal>()
    private val idempotent = mutableMapOf<String, WithdrawItem>()
    private val usedTrxIds = mutableSetOf<String>()
    private val queue = mutableMapOf<Int, QueueEntry>()
    private val games = linkedMapOf<String, StandInGame>()
    private val uploads = mutableMapOf<String, Upload>()
    private var seq = 0

    private val server: MockWebServer by lazy {
        MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
            }
            start(InetAddress.getByName("127.0.0.1"), 0)
            System.setProperty("syvodex.api.url", "http://127.0.0.1:$port/api/")
        }
    }

    /** Base URL of the API, e.g. http://127.0.0.1:PORT/api/; the first use starts the server. */
    val baseUrl: String get() = "http://127.0.0.1:${server.port}/api/"
    private val root: String get() = "http://127.0.0.1:${server.port}/"

    fun start(): String = baseUrl

    /** Stops the server for good (for a main() that must exit); tests never need it. */
    fun shutdown() = server.shutdown()

    /** Restores every piece of state and operator content to the defaults. */
    fun reset() = synchronized(lock) {
        operator = OperatorData(); random = Random(); isPaid = { false }; offline = false
        sentOtps.clear(); users.clear(); tokens.clear(); resetTokens.clear(); txns.clear()
        withdrawals.clear(); idempotent.clear(); usedTrxIds.clear(); queue.clear(); games.clear()
        uploads.clear(); seq = 0
    }

    // ---- Access for tests ----------------------------------------------------------------------

    fun user(number: String): User? = synchronized(lock) { users.find { it.number == number } }

    /** Adds an account directly, as an operator would; log in through the app or [tokenFor]. */
    fun createUser(name: String, number: String, password: String, deposit: Double = 0.0, winnings: Double = 0.0): User =
        synchronized(lock) { newUser(name, number, password, "test-device", null, null).also { it.deposit = deposit; it.winnings = winnings } }

    fun setBalance(number: String, deposit: Double, winnings: Double) = synchronized(lock) {
        user(number)?.let { it.deposit = deposit; it.winnings = winnings }
    }

    /** Issues a bearer token for an existing user (what login would hand out). */
    fun tokenFor(number: String): String = synchronized(lock) { issueToken(user(number) ?: error("no user $number")) }

    fun transactionsOf(number: String): List<Txn> = synchronized(lock) { txns.filter { it.userId == user(number)?.id } }
    fun withdrawalsOf(number: String): List<Withdrawal> = synchronized(lock) { withdrawals.filter { it.userId == user(number)?.id } }
    fun game(id: String): StandInGame? = synchronized(lock) { games[id] }
    fun gamesOf(number: String): List<StandInGame> = synchronized(lock) { games.values.filter { it.user.number == number } }

    // ---- HTTP -----------------------------------------------------------------------------------

    private fun handle(req: RecordedRequest): MockResponse = if (offline) {
        MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)
    } else try {
        synchronized(lock) { route(req) }
    } catch (e: Exception) {
        e.printStackTrace()
        fail(500, "Stand-in error: $e")
    }

    private val protectedRoutes = setOf(
        "POST logout", "GET home", "GET profile", "POST profile", "GET wallet", "GET referrals",
        "GET add-cash", "GET payment-numbers", "POST deposits/verify", "POST withdrawals", "GET transactions",
        "GET matches", "POST matchmaking/join", "GET matchmaking/status", "POST matchmaking/start",
        "POST matchmaking/cancel", "GET game/state", "POST game/roll", "POST game/move", "POST game/leave",
    )

    private fun route(req: RecordedRequest): MockResponse {
        val url = req.requestUrl ?: return fail(400, "Bad request")
        val path = url.encodedPath
        if (req.method == "GET" && path.startsWith("/uploads/")) {
            val file = uploads[path.removePrefix("/uploads/")] ?: return fail(404, "Not found")
            return MockResponse().setHeader("Content-Type", file.contentType).setBody(Buffer().write(file.bytes))
        }
        if (!path.startsWith("/api/")) return fail(404, "Not found")
        val key = "${req.method} ${path.removePrefix("/api/").trimEnd('/')}"
        val multipart = req.getHeader("Content-Type")?.startsWith("multipart/") == true
        val form = if (multipart) emptyMap() else parseForm(req.body.readUtf8())
        val p = { name: String -> form[name] ?: url.queryParameter(name) }

        when (key) {
            "POST otp/send" -> return sendOtp(p)
            "POST register" -> return register(p)
            "POST login" -> return login(p)
            "POST password/otp/send" -> return sendResetOtp(p)
            "POST password/otp/verify" -> return verifyResetOtp(p)
            "POST password/reset" -> return resetPassword(p)
            "GET support-link" -> return json(200, mapOf("success" to true, "support_url" to operator.supportUrl))
            "GET app-config" -> return ok(AppConfigData(operator.latestVersionCode, operator.updateUrl,
                operator.updateTitle, operator.updateMessage))
        }
        if (key !in protectedRoutes) return fail(404, "Not found")
        val bearer = req.getHeader("Authorization")?.removePrefix("Bearer")?.trim().orEmpty()
        val user = tokens[bearer]?.let { id -> users.find { it.id == id } } ?: return fail(401, "Unauthenticated.")

        return when (key) {
            "POST logout" -> { tokens.remove(bearer); ok(null, "Logged out") }
            "GET home" -> ok(HomeData(
                user = HomeUser(user.name, imageUrl(user)), totalBalance = money(user.total), game = operator.game,
                banners = operator.banners.map { BannerItem(absolute(it)) }, notices = operator.notices.toList(),
                supportUrl = operator.supportUrl))
            "GET profile" -> ok(profileOf(user))
            "POST profile" -> updateProfile(user, req)
            "GET wallet" -> ok(WalletData(money(user.total), money(user.deposit), money(user.winnings), operator.minWithdraw))
            "GET referrals" -> referrals(user)
            "GET add-cash" -> ok(AddCashData(money(user.total), operator.minDeposit, operator.cashbackOffers.toList()))
            "GET payment-numbers" -> ok(PaymentNumbersData(operator.bkash, operator.nagad))
            "POST deposits/verify" -> verifyDeposit(user, p)
            "POST withdrawals" -> withdraw(user, p)
            "GET transactions" -> ok(TransactionData(txns.filter { it.userId == user.id }.reversed().map {
                TransactionItem("TX${it.id}", it.type, it.title, it.subtitle, money(it.amount), it.direction, it.status, it.date)
            }))
            "GET matches" -> ok(MatchListData(operator.matches.map {
                MatchItem(it.id, plain(it.prize), it.entryFee, it.players, it.tag)
            }))
            "POST matchmaking/join" -> join(user, p)
            "GET matchmaking/status" -> matchStatus(user)
            "POST matchmaking/start" -> startMatch(user, p)
            "POST matchmaking/cancel" -> cancelMatch(user)
            else -> playGame(user, key, p)
        }
    }

    // ---- Auth -----------------------------------------------------------------------------------

    private fun sendOtp(p: (String) -> String?): MockResponse {
        required(p, "name", "number", "password", "device_id")?.let { return it }
        val number = p("number")!!.trim()
        if (users.any { it.number == number }) return invalid("number", "This number is already registered.")
        promoError(p("promo_code"))?.let { return it }
        sms(number)
        return json(200, OtpSendResponse(true, "OTP sent to $number", operator.otpExpiresIn))
    }

    private fun register(p: (String) -> String?): MockResponse {
        required(p, "name", "number", "password", "device_id", "otp")?.let { return it }
        val number = p("number")!!.trim()
        if (users.any { it.number == number }) return invalid("number", "This number is already registered.")
        promoError(p("promo_code"))?.let { return it }
        if (sentOtps[number] == null || sentOtps[number] != p("otp")!!.trim()) return invalid("otp", "Invalid OTP code.")
        sentOtps.remove(number)
        val promo = p("promo_code")?.trim()?.takeIf { it.isNotEmpty() }
        val referrer = promo?.let { code -> users.find { it.referralCode.equals(code, ignoreCase = true) } }
        val user = newUser(p("name")!!.trim(), number, p("password")!!, p("device_id")!!, promo, referrer?.id)
        return json(200, AuthResponse(true, "Registration successful", issueToken(user), userModel(user)))
    }

    private fun login(p: (String) -> String?): MockResponse {
        required(p, "number", "password")?.let { return it }
        val user = users.find { it.number == p("number")!!.trim() }
        if (user == null || user.password != p("password")) return fail(422, "Invalid number or password.")
        return json(200, AuthResponse(true, "Login successful", issueToken(user), userModel(user)))
    }

    private fun sendResetOtp(p: (String) -> String?): MockResponse {
        required(p, "number")?.let { return it }
        val number = p("number")!!.trim()
        if (users.none { it.number == number }) return invalid("number", "No account is registered with this number.")
        sms(number)
        return json(200, OtpSendResponse(true, "OTP sent to $number", operator.otpExpiresIn))
    }

    private fun verifyResetOtp(p: (String) -> String?): MockResponse {
        required(p, "number", "otp")?.let { return it }
        val number = p("number")!!.trim()
        if (users.none { it.number == number }) return invalid("number", "No account is registered with this number.")
        if (sentOtps[number] == null || sentOtps[number] != p("otp")!!.trim()) return invalid("otp", "Invalid OTP code.")
        sentOtps.remove(number)
        val token = UUID.randomUUID().toString()
        resetTokens[number] = token
        return json(200, ResetTokenResponse(true, "OTP verified", token))
    }

    private fun resetPassword(p: (String) -> String?): MockResponse {
        required(p, "number", "reset_token", "password", "password_confirmation")?.let { return it }
        val number = p("number")!!.trim()
        val user = users.find { it.number == number } ?: return invalid("number", "No account is registered with this number.")
        if (resetTokens[number] != p("reset_token")) return fail(422, "Invalid or expired reset token.")
        if (p("password") != p("password_confirmation")) return invalid("password", "The password confirmation does not match.")
        user.password = p("password")!!
        resetTokens.remove(number)
        return json(200, mapOf("success" to true, "message" to "Password has been reset."))
    }

    private fun promoError(promo: String?): MockResponse? {
        val code = promo?.trim().orEmpty()
        if (code.isEmpty() || users.any { it.referralCode.equals(code, ignoreCase = true) }) return null
        return invalid("promo_code", "Invalid promo code.")
    }

    private fun sms(number: String) {
        val code = "%04d".format(codes.nextInt(10000))
        sentOtps[number] = code
        println("SMS to $number: $code")
    }

    private fun newUser(name: String, number: String, password: String, deviceId: String, promo: String?, referredBy: Int?): User {
        var code: String
        do {
            code = "SX" + (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[codes.nextInt(32)] }.joinToString("")
        } while (users.any { it.referralCode == code })
        return User(users.size + 1, name, number, password, deviceId, code, promo, referredBy, now()).also { users += it }
    }

    private fun issueToken(user: User): String =
        UUID.randomUUID().toString().replace("-", "").also { tokens[it] = user.id }

    private fun userModel(u: User) = UserModel(u.id, 100000L + u.id, u.name, u.number, u.promoCode, u.referralCode,
        u.deviceId, u.createdAt, u.createdAt)

    // ---- Account --------------------------------------------------------------------------------

    private fun profileOf(user: User): ProfileData {
        val played = games.values.filter { it.user === user && it.started }
        val won = played.filter { it.status == "finished" && it.winner == "me" }
        return ProfileData(user.name, user.number, imageUrl(user), played.size, 1 + won.size / 5,
            won.sumOf { it.prize }.toInt())
    }

    private fun updateProfile(user: User, req: RecordedRequest): MockResponse {
        val boundary = req.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
            ?: return invalid("name", "The name field is required.")
        var name: String? = null
        var image: Upload? = null
        var ext = "jpg"
        MultipartReader(req.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val field = Regex("(?:^|;)\\s*name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                val fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                val bytes = part.body.readByteArray()
                when (field) {
                    "name" -> name = String(bytes, Charsets.UTF_8).trim()
                    "image" -> if (bytes.isNotEmpty()) {
                        image = Upload(part.headers["Content-Type"] ?: "image/jpeg", bytes)
                        fileName?.substringAfterLast('.', "")?.takeIf { it.isNotEmpty() }?.let { ext = it }
                    }
                }
            }
        }
        val newName = name.orEmpty()
        if (newName.length !in 2..9) return invalid("name", "The name must be 2 to 9 characters.")
        user.name = newName
        image?.let { upload ->
            val file = "user-${user.id}-${++seq}.$ext"
            uploads[file] = upload
            user.image = file
        }
        return ok(profileOf(user), "Profile updated")
    }

    private fun referrals(user: User): MockResponse {
        val count = users.count { it.referredBy == user.id }
        return ok(ReferralData(user.referralCode, count, money(count * operator.perFriendAmount.toDouble()),
            operator.perFriendAmount, operator.friendSignupAmount, operator.referralBonusAmount,
            operator.depositCommissionPercent, operator.shareMessage.replace("{code}", user.referralCode)))
    }

    // ---- Money ----------------------------------------------------------------------------------

    private fun verifyDeposit(user: User, p: (String) -> String?): MockResponse {
        required(p, "bank_type", "amount", "trx_id")?.let { return it }
        val amount = p("amount")!!.trim().toIntOrNull() ?: return invalid("amount", "Enter a valid amount.")
        if (amount < operator.minDeposit) return invalid("amount", "Minimum deposit is ${operator.minDeposit}.")
        val trxId = p("trx_id")!!.trim()
        if (trxId.uppercase() in usedTrxIds) return invalid("trx_id", "This transaction ID has already been used.")
        if (!isPaid(trxId)) return fail(404, "Transaction not found")
        usedTrxIds += trxId.uppercase()
        val cashback = operator.cashbackOffers.firstOrNull { it.amount == amount }?.cashback ?: 0
        val credited = (amount + cashback).toDouble()
        user.deposit += credited
        record(user, "deposit", "Deposit", "${p("bank_type")} · $trxId", credited, "in", "approved")
        return ok(DepositData(money(amount.toDouble()), money(cashback.toDouble()), money(credited), money(user.deposit)),
            "Deposit verified")
    }

    private fun withdraw(user: User, p: (String) -> String?): MockResponse {
        required(p, "amount", "method", "account_number", "idempotency_key")?.let { return it }
        val key = "${user.id}:${p("idempotency_key")}"
        idempotent[key]?.let { return ok(WithdrawData(it), "Withdrawal requested") }
        val amount = p("amount")!!.trim().toIntOrNull() ?: return invalid("amount", "Enter a valid amount.")
        val method = p("method")!!.trim().lowercase()
        if (method !in setOf("bkash", "nagad")) return invalid("method", "Choose bKash or Nagad.")
        val account = p("account_number")!!.trim()
        if (!Regex("01\\d{9}").matches(account)) return invalid("account_number", "Enter a valid 11-digit account number.")
        if (amount < operator.minWithdraw) return invalid("amount", "Minimum withdraw is ${operator.minWithdraw}.")
        if (amount > user.winnings) return invalid("amount", "You can withdraw at most ${money(user.winnings)} from winnings.")
        user.winnings -= amount
        val w = Withdrawal(withdrawals.size + 1, user.id, amount, method, account, "pending").also { withdrawals += it }
        record(user, "withdraw", "Withdraw", "${method.uppercase()} · $account", amount.toDouble(), "out", "pending")
        val item = WithdrawItem(w.id, w.amount, w.status)
        idempotent[key] = item
        return ok(WithdrawData(item), "Withdrawal requested")
    }

    private fun record(user: User, type: String, title: String, subtitle: String, amount: Double, direction: String, status: String) {
        txns += Txn(txns.size + 1, user.id, type, title, subtitle, amount, direction, status, now())
    }

    // ---- Matchmaking ----------------------------------------------------------------------------

    private fun join(user: User, p: (String) -> String?): MockResponse {
        required(p, "match_id")?.let { return it }
        val match = operator.matches.find { it.id == p("match_id")!!.trim().toIntOrNull() }
            ?: return fail(404, "Match not found.")
        queue[user.id]?.let { old -> if (old.game?.started != true) refund(old) else queue.remove(user.id) }
        if (user.total < match.entryFee) return fail(402, "Not enough balance for the ${plain(match.entryFee)} entry fee.")
        val fromDeposit = minOf(user.deposit, match.entryFee)
        val fromWinnings = match.entryFee - fromDeposit
        user.deposit -= fromDeposit
        user.winnings -= fromWinnings
        record(user, "other", "Match entry", "Match #${match.id}", match.entryFee, "out", "approved")
        val entry = QueueEntry((++seq).toLong(), user, match, fromDeposit, fromWinnings)
        queue[user.id] = entry
        return ok(MatchmakingData(entry.queueId, "waiting", null, null), "Searching for an opponent")
    }

    private fun matchStatus(user: User): MockResponse {
        val entry = queue[user.id]
        if (entry == null) {
            val last = games.values.lastOrNull { it.user === user && it.status == "active" }
                ?: return ok(MatchmakingData(0, "cancelled", null, null))
            return ok(MatchmakingData(0, "started", last.id, OpponentInfo(last.opponentName, null)))
        }
        val game = entry.game ?: run {
            val names = operator.opponentNames.ifEmpty { listOf("Player") }
            val n = games.size + 1
            StandInGame("G${1000 + n}", user, names[(n - 1) % names.size], entry.match.id, entry.match.entryFee,
                entry.match.prize, entry.fromDeposit, entry.fromWinnings).also { games[it.id] = it; entry.game = it }
        }
        return ok(MatchmakingData(entry.queueId, "connected", game.id, OpponentInfo(game.opponentName, null)))
    }

    private fun startMatch(user: User, p: (String) -> String?): MockResponse {
        required(p, "game_id")?.let { return it }
        val game = games[p("game_id")!!.trim()]?.takeIf { it.user === user } ?: return fail(404, "Game not found.")
        game.start()
        if (queue[user.id]?.game === game) queue.remove(user.id)
        val status = when (game.status) { "active" -> "started"; else -> game.status }
        return ok(MatchmakingData(0, status, game.id, OpponentInfo(game.opponentName, null)))
    }

    private fun cancelMatch(user: User): MockResponse {
        val entry = queue[user.id] ?: return ok(null, "Nothing to cancel")
        refund(entry)
        return ok(null, "Matchmaking cancelled, entry fee refunded")
    }

    private fun refund(entry: QueueEntry) {
        val user = entry.user
        user.deposit += entry.fromDeposit
        user.winnings += entry.fromWinnings
        record(user, "other", "Entry refund", "Match #${entry.match.id}", entry.match.entryFee, "in", "approved")
        entry.game?.let { it.status = "cancelled"; it.refunded = true }
        queue.remove(user.id)
    }

    // ---- Game -----------------------------------------------------------------------------------

    private fun playGame(user: User, key: String, p: (String) -> String?): MockResponse {
        required(p, "game_id")?.let { return it }
        val g = games[p("game_id")!!.trim()]?.takeIf { it.user === user } ?: return fail(404, "Game not found.")
        val c = g.controller
        when (key) {
            "GET game/state" -> step(g)
            "POST game/roll" -> {
                if (g.status != "active" || c.currentPlayer != Player.RED || !c.waitingForRoll)
                    return fail(422, "It is not your turn to roll.")
                g.roll(random)
            }
            "POST game/move" -> {
                val no = p("token_no")?.trim()?.toIntOrNull()
                val token = g.movable(Player.RED).find { it.id == no } ?: return fail(422, "This token cannot move now.")
                move(g, token)
            }
            "POST game/leave" -> if (g.status == "active" || g.status == "waiting") finish(g, "opponent", "left")
        }
        return ok(stateOf(g))
    }

    /** One action per poll: the opponent's roll or move, or my turn played when my timer ran out. */
    private fun step(g: StandInGame) {
        if (g.status != "active") return
        val side = g.controller.currentPlayer
        if (side == Player.RED && g.secondsLeft(operator.turnSeconds) > 0) return
        if (g.controller.waitingForRoll) g.roll(random) else g.movable(side).firstOrNull()?.let { move(g, it) }
    }

    private fun move(g: StandInGame, token: LudoToken) {
        g.move(token)?.let { finish(g, it, "all tokens home") }
    }

    private fun finish(g: StandInGame, winner: String, reason: String) {
        g.status = "finished"
        g.winner = winner
        g.reason = reason
        if (winner == "me") {
            g.user.winnings += g.prize
            record(g.user, "other", "Match win", "Game ${g.id}", g.prize, "in", "approved")
        }
        if (queue[g.user.id]?.game === g) queue.remove(g.user.id)
    }

    private fun stateOf(g: StandInGame): GameState {
        val c = g.controller
        val result = if (g.status == "finished" || g.status == "cancelled")
            GameResult(g.winner, g.reason ?: g.status, if (g.winner == "me") g.prize else 0.0, g.refunded) else null
        return GameState(
            gameId = g.id, status = if (g.status == "waiting") "active" else g.status,
            entryFee = g.entryFee, winningAmount = g.prize,
            me = GamePlayer(g.user.name, imageUrl(g.user), g.steps(Player.RED)),
            opponent = GamePlayer(g.opponentName, null, g.steps(Player.YELLOW)),
            turn = GameTurn(g.sideOf(c.currentPlayer), if (c.waitingForRoll) "roll" else "move",
                g.secondsLeft(operator.turnSeconds), true),
            dice = GameDice(g.diceValue, g.turnNumber, g.roller),
            movable = g.movable(Player.RED).map { it.id },
            pause = GamePause(false, 0),
            result = result,
        )
    }

    // ---- Helpers --------------------------------------------------------------------------------

    private fun imageUrl(user: User): String? = user.image?.let { root + "uploads/" + it }

    private fun absolute(url: String): String {
        if (url.startsWith("http://") || url.startsWith("https://")) return url
        if (url.startsWith("uploads/banner-") && url.removePrefix("uploads/") !in uploads) {
            uploads[url.removePrefix("uploads/")] = Upload("image/png", bannerPng())
        }
        return root + url.removePrefix("/")
    }

    /** A small plain banner picture, made here so nothing is fetched from elsewhere. */
    private fun bannerPng(): ByteArray {
        val img = BufferedImage(64, 24, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 64) for (y in 0 until 24) img.setRGB(x, y, 0x1E88E5)
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    private fun required(p: (String) -> String?, vararg names: String): MockResponse? {
        val missing = names.firstOrNull { p(it).isNullOrBlank() } ?: return null
        return invalid(missing, "The ${missing.replace('_', ' ')} field is required.")
    }

    private fun parseForm(body: String): Map<String, String> = body.split('&').filter { it.isNotEmpty() }.associate {
        val k = it.substringBefore('=')
        val v = it.substringAfter('=', "")
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }

    private fun money(v: Double) = String.format(Locale.US, "%.2f", v)
    private fun plain(v: Double) = if (v % 1.0 == 0.0) v.toLong().toString() else money(v)
    private fun now() = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US).format(Date())

    private fun ok(data: Any?, message: String = "OK") = json(200, ApiResponse(true, message, data))
    private fun fail(code: Int, message: String) = json(code, mapOf("success" to false, "message" to message))
    private fun invalid(field: String, message: String) =
        json(422, mapOf("success" to false, "message" to message, "errors" to mapOf(field to listOf(message))))

    private fun json(code: Int, body: Any) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(body))
}
