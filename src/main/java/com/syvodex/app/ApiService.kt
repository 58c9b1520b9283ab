/*
 * Declares the Retrofit endpoints the app calls. They are grouped as authentication, app
 * configuration, account data, payments, matchmaking and game play. Each method only builds a
 * Call, and nothing is sent until the caller enqueues or executes it. Protected endpoints take the
 * Authorization header value as a plain string argument, so callers pass the stored token in the
 * form the server expects. Registration needs sendOtp first, then register with the received otp.
 * Password reset runs sendResetOtp, then verifyResetOtp to get a reset token, then resetPassword.
 */
package com.syvodex.app

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface ApiService {

    // ===== Auth =====
    @FormUrlEncoded
    @POST("login")
    fun login(
        @Field("number") number: String,
        @Field("password") password: String
    ): Call<AuthResponse>

    @FormUrlEncoded
    @POST("otp/send")
    fun sendOtp(
        @Field("name") name: String,
        @Field("number") number: String,
        @Field("password") password: String,
        @Field("device_id") deviceId: String,
        @Field("promo_code") promoCode: String?
    ): Call<OtpSendResponse>

    @FormUrlEncoded
    @POST("register")
    fun register(
        @Field("name") name: String,
        @Field("number") number: String,
        @Field("password") password: String,
        @Field("device_id") deviceId: String,
        @Field("promo_code") promoCode: String?,
        @Field("otp") otp: String
    ): Call<AuthResponse>

    @FormUrlEncoded
    @POST("password/otp/send")
    fun sendResetOtp(
        @Field("number") number: String
    ): Call<OtpSendResponse>

    /**
     * The reset token returned here is what resetPassword needs, together with the same number.
     */
    @FormUrlEncoded
    @POST("password/otp/verify")
    fun verifyResetOtp(
        @Field("number") number: String,
        @Field("otp") otp: String
    ): Call<ResetTokenResponse>

    /**
     * password and password_confirmation go as separate fields, and nothing here checks that they
     * match.
     */
    @FormUrlEncoded
    @POST("password/reset")
    fun resetPassword(
        @Field("number") number: String,
        @Field("reset_token") resetToken: String,
        @Field("password") password: String,
        @Field("password_confirmation") passwordConfirmation: String
    ): Call<SimpleResponse>

    // ===== App Config =====
    @GET("support-link")
    fun supportLink(): Call<SupportLinkResponse>

    /**
     * appConfig and supportLink carry no Authorization header, so they can be called before any
     * login.
     */
    @GET("app-config")
    fun appConfig(): Call<ApiResponse<AppConfigData>>

    // ===== Protected =====
    @POST("logout")
    fun logout(
        @Header("Authorization") token: String
    ): Call<ApiResponse<Any>>

    @GET("home")
    fun home(
        @Header("Authorization") token: String
    ): Call<ApiResponse<HomeData>>

    @GET("profile")
    fun profile(
        @Header("Authorization") token: String
    ): Call<ApiResponse<ProfileData>>

    @GET("wallet")
    fun wallet(
        @Header("Authorization") token: String
    ): Call<ApiResponse<WalletData>>

    @GET("referrals")
    fun referrals(
        @Header("Authorization") token: String
    ): Call<ApiResponse<ReferralData>>

    @Multipart
    @POST("profile")
    fun updateProfile(
        @Header("Authorization") token: String,
        @Part("name") name: RequestBody,
        @Part image: MultipartBody.Part?
    ): Call<ApiResponse<ProfileData>>

    // ===== Payments =====
    @GET("add-cash")
    fun addCash(
        @Header("Authorization") token: String
    ): Call<ApiResponse<AddCashData>>

    @GET("payment-numbers")
    fun paymentNumbers(
        @Header("Authorization") token: String
    ): Call<ApiResponse<PaymentNumbersData>>

    /**
     * amount is an Int, so only whole amounts can be sent. trx_id is the transaction id to check
     * for the given bank_type.
     */
    @FormUrlEncoded
    @POST("deposits/verify")
    fun verifyDeposit(
        @Header("Authorization") token: String,
        @Field("bank_type") bankType: String,
        @Field("amount") amount: Int,
        @Field("trx_id") trxId: String
    ): Call<ApiResponse<DepositData>>

    /**
     * The caller supplies idempotency_key. Reusing the same key when retrying one withdrawal lets
     * the server recognise the repeat instead of treating it as a new request.
     */
    @FormUrlEncoded
    @POST("withdrawals")
    fun requestWithdraw(
        @Header("Authorization") token: String,
        @Field("amount") amount: Int,
        @Field("method") method: String,
        @Field("account_number") accountNumber: String,
        @Field("idempotency_key") idempotencyKey: String
    ): Call<ApiResponse<WithdrawData>>

    @GET("transactions")
    fun transactions(
        @Header("Authorization") token: String
    ): Call<ApiResponse<TransactionData>>

    // ===== Match System =====
    @GET("matches")
    fun matches(
        @Header("Authorization") token: String
    ): Call<ApiResponse<MatchListData>>

    /**
     * startMatch takes a string game_id while joinMatch takes a numeric match_id. Both, like
     * matchStatus, return MatchmakingData, so one handler can process all three responses.
     */
    @FormUrlEncoded
    @POST("matchmaking/start")
    fun startMatch(
        @Header("Authorization") token: String,
        @Field("game_id") gameId: String
    ): Call<ApiResponse<MatchmakingData>>

    @FormUrlEncoded
    @POST("matchmaking/join")
    fun joinMatch(
        @Header("Authorization") token: String,
        @Field("match_id") matchId: Int
    ): Call<ApiResponse<MatchmakingData>>

    @GET("matchmaking/status")
    fun matchStatus(
        @Header("Authorization") token: String
    ): Call<ApiResponse<MatchmakingData>>

    /**
     * cancelMatch sends no body, and its data is typed Any because no payload is read.
     */
    @POST("matchmaking/cancel")
    fun cancelMatch(
        @Header("Authorization") token: String
    ): Call<ApiResponse<Any>>

    // ===== Game API =====
    @GET("game/state")
    fun gameState(
        @Header("Authorization") token: String,
        @Query("game_id") gameId: String
    ): Call<ApiResponse<GameState>>

    /**
     * gameRoll, gameMove and gameLeave each return the full GameState, just as gameState does
     * through its query parameter. The client can therefore replace its state with every response
     * rather than merge it.
     */
    @FormUrlEncoded
    @POST("game/roll")
    fun gameRoll(
        @Header("Authorization") token: String,
        @Field("game_id") gameId: String
    ): Call<ApiResponse<GameState>>

    /**
     * tokenNo picks which piece to move, and its range is not checked on this side.
     */
    @FormUrlEncoded
    @POST("game/move")
    fun gameMove(
        @Header("Authorization") token: String,
        @Field("game_id") gameId: String,
        @Field("token_no") tokenNo: Int
    ): Call<ApiResponse<GameState>>

    @FormUrlEncoded
    @POST("game/leave")
    fun gameLeave(
        @Header("Authorization") token: String,
        @Field("game_id") gameId: String
    ): Call<ApiResponse<GameState>>
}
