/*
 * Resets a forgotten password in two steps on one dialog. Send OTP checks the number and asks the
 * server for a reset code. Update Password checks the new password and that the confirmation
 * matches it, then verifyResetOtp turns the number and code into a reset token, and resetPassword
 * sets the new password with it. Server errors are shown as toasts; the dialog closes once the
 * password is reset.
 */
package com.syvodex.app

import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatDialog
import com.google.android.material.textfield.TextInputLayout
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PasswordResetDialog(context: Context) : AppCompatDialog(context) {

    private lateinit var layoutNumber: TextInputLayout
    private lateinit var layoutNewPassword: TextInputLayout
    private lateinit var layoutConfirmPassword: TextInputLayout
    private lateinit var etNumber: EditText
    private lateinit var etOtp: EditText
    private lateinit var etNewPassword: EditText
    private lateinit var etConfirmPassword: EditText
    private lateinit var btnSendOtp: Button
    private lateinit var btnUpdate: Button

    /**
     * Every view is looked up with !!, so a layout that lacks any of these ids fails here, when
     * the dialog is created. The click listeners are set only after every lateinit field is
     * assigned, so sendOtp and updatePassword can use those fields freely.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_forgot_password)
        // The window takes the full screen width, and its height follows the content.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        layoutNumber = findViewById(R.id.layoutResetNumber)!!
        layoutNewPassword = findViewById(R.id.layoutNewPassword)!!
        layoutConfirmPassword = findViewById(R.id.layoutConfirmPassword)!!
        etNumber = findViewById(R.id.etResetNumber)!!
        etOtp = findViewById(R.id.etOtp)!!
        etNewPassword = findViewById(R.id.etNewPassword)!!
        etConfirmPassword = findViewById(R.id.etConfirmPassword)!!
        btnSendOtp = findViewById(R.id.btnSendResetOtp)!!
        btnUpdate = findViewById(R.id.btnUpdatePassword)!!

        btnSendOtp.setOnClickListener { sendOtp() }
        btnUpdate.setOnClickListener { updatePassword() }
        findViewById<TextView>(R.id.tvCloseReset)!!.setOnClickListener { dismiss() }
    }

    /**
     * The number is trimmed, so spaces pasted around it do not fail validation. It is read again
     * on every call, so it always reflects what the field holds at that moment.
     */
    private fun number() = etNumber.text.toString().trim()

    /** Clears the number's error and shows it again when the number is not valid. */
    private fun numberIsValid(): Boolean {
        layoutNumber.error = null
        if (Auth.isValidNumber(number())) return true
        layoutNumber.error = "Enter a valid 11-digit number (starts with 01)"
        return false
    }

    private fun sendOtp() {
        if (!numberIsValid()) return
        // The button stays disabled until the request answers or fails, and both callbacks
        // re-enable it, so repeated taps cannot queue several code requests.
        btnSendOtp.isEnabled = false
        ApiClient.instance.sendResetOtp(number()).enqueue(object : Callback<OtpSendResponse> {
            override fun onResponse(call: Call<OtpSendResponse>, response: Response<OtpSendResponse>) {
                btnSendOtp.isEnabled = true
                // A 2xx status alone is not enough: the body must also report success. Otherwise
                // the text from ApiClient.errorMessage is shown.
                if (response.isSuccessful && response.body()?.success == true) {
                    toast("OTP sent to ${number()}")
                    // Focus moves to the code field, where the received code is typed next.
                    etOtp.requestFocus()
                } else toast(ApiClient.errorMessage(response))
            }

            override fun onFailure(call: Call<OtpSendResponse>, t: Throwable) {
                btnSendOtp.isEnabled = true
                toast("Network error. Please try again.")
            }
        })
    }

    private fun updatePassword() {
        // Both password errors are cleared first, so a message from an earlier attempt disappears
        // once that check passes. The number's error is reset inside numberIsValid.
        layoutNewPassword.error = null
        layoutConfirmPassword.error = null
        // The number, code and new password are read once here and captured by the callbacks, so
        // edits made while the requests run do not change what is sent for them.
        val number = number()
        val otp = etOtp.text.toString().trim()
        val password = etNewPassword.text.toString()
        // Checks run in this order: number, password rule, confirmation. The first failure sets
        // its error and returns before any request is sent. The code is not checked here and is
        // left to the server to judge.
        if (!numberIsValid()) return
        if (!Auth.isValidPassword(password)) {
            layoutNewPassword.error = "Password must be at least 6 characters"
            return
        }
        // The confirmation is compared untrimmed with the untrimmed password, so "abc123 " does
        // not match "abc123".
        if (etConfirmPassword.text.toString() != password) {
            layoutConfirmPassword.error = "Passwords do not match"
            return
        }
        // The button stays disabled across both requests. Only fail re-enables it; on success the
        // dialog is dismissed with the button still disabled.
        btnUpdate.isEnabled = false
        ApiClient.instance.verifyResetOtp(number, otp).enqueue(object : Callback<ResetTokenResponse> {
            override fun onResponse(call: Call<ResetTokenResponse>, response: Response<ResetTokenResponse>) {
                val token = response.body()?.resetToken
                // Success also needs a non-empty reset token, so a success reply that carries no
                // token is handled as a failure.
                if (response.isSuccessful && response.body()?.success == true && !token.isNullOrEmpty()) {
                    // The reset is started from inside the first callback, so it runs only after
                    // the code has been exchanged for a token.
                    reset(number, token, password)
                } else fail(ApiClient.errorMessage(response))
            }

            override fun onFailure(call: Call<ResetTokenResponse>, t: Throwable) = fail("Network error. Please try again.")
        })
    }

    private fun reset(number: String, token: String, password: String) {
        // The confirmation is read from its field again at this point and sent as the fourth
        // argument.
        ApiClient.instance.resetPassword(number, token, password, etConfirmPassword.text.toString())
            .enqueue(object : Callback<SimpleResponse> {
                override fun onResponse(call: Call<SimpleResponse>, response: Response<SimpleResponse>) {
                    if (response.isSuccessful && response.body()?.success == true) {
                        // The server's own message is preferred; the fixed text is used only when
                        // the body has none.
                        toast(response.body()?.message ?: "Password updated, please log in")
                        dismiss()
                    } else fail(ApiClient.errorMessage(response))
                }

                override fun onFailure(call: Call<SimpleResponse>, t: Throwable) = fail("Network error. Please try again.")
            })
    }

    /**
     * Every failure after the update button was disabled comes here. Re-enabling the button lets
     * the user correct the input and try again.
     */
    private fun fail(msg: String) {
        btnUpdate.isEnabled = true
        toast(msg)
    }

    private fun toast(msg: String) = Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
}
