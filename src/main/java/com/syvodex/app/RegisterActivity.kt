/*
 * Collects sign-up details, checks them locally, then asks the server to send a one-time code
 * before moving on to OtpActivity. onCreate binds the views and click handlers.
 * onCreateAccountClicked checks the fields in order, stops at the first failure, and then calls
 * ApiClient sendOtp. On success the entered values travel to OtpActivity as Intent extras. On
 * rejection showServerError places the server's message under a field.
 */
package com.syvodex.app

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RegisterActivity : AppCompatActivity() {

    /**
     * These view references are bound once in onCreate; reading them before that throws because
     * they are lateinit.
     */
    private lateinit var btnRegister: Button
    private lateinit var etName: TextInputEditText
    private lateinit var etNumber: TextInputEditText
    private lateinit var etPassword: TextInputEditText
    private lateinit var etPromo: TextInputEditText
    private lateinit var layoutName: TextInputLayout
    private lateinit var layoutNumber: TextInputLayout
    private lateinit var layoutPassword: TextInputLayout
    private lateinit var layoutPromo: TextInputLayout
    private lateinit var cbAge: CheckBox

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_register)

        layoutName = findViewById(R.id.layoutName)
        layoutNumber = findViewById(R.id.layoutNumber)
        layoutPassword = findViewById(R.id.layoutPassword)
        layoutPromo = findViewById(R.id.layoutPromo)
        etName = findViewById(R.id.etName)
        etNumber = findViewById(R.id.etNumber)
        etPassword = findViewById(R.id.etPassword)
        etPromo = findViewById(R.id.etPromo)
        btnRegister = findViewById(R.id.btnRegister)
        cbAge = findViewById(R.id.cbAge)

        btnRegister.setOnClickListener { onCreateAccountClicked() }
        findViewById<TextView>(R.id.tvLogin).setOnClickListener { finish() }
    }

    private fun onCreateAccountClicked() {
        val name = etName.text.toString().trim()
        val number = etNumber.text.toString().trim()
        // The password is not trimmed, so leading or trailing spaces count toward its 6 to 8
        // character limit.
        val password = etPassword.text.toString()
        // A blank promo becomes null, so both sendOtp and the extra_promo extra receive null
        // rather than an empty string.
        val promo = etPromo.text.toString().trim().ifEmpty { null }

        // Clears errors left from the previous attempt so only the current failure is shown.
        layoutName.error = null
        layoutNumber.error = null
        layoutPassword.error = null
        layoutPromo.error = null

        // Length is measured after trimming: "Al" passes, while a ten-letter name falls outside
        // the 2..9 range.
        if (name.length !in 2..9) {
            layoutName.error = "Name must be 2 to 9 characters"
            return
        }
        if (!Auth.isValidNumber(number)) {
            layoutNumber.error = "Enter a valid 11-digit number (starts with 01)"
            return
        }
        if (password.length !in 6..8) {
            layoutPassword.error = "Password must be 6 to 8 characters"
            return
        }
        if (!cbAge.isChecked) {
            Toast.makeText(this, "Please confirm you are 18 or older", Toast.LENGTH_SHORT).show()
            return
        }

        val deviceId = Auth.getDeviceId(this)
        // Disabled while the request is in flight so repeated taps cannot send several OTP
        // requests; both callbacks re-enable it.
        btnRegister.isEnabled = false
        ApiClient.instance.sendOtp(name, number, password, deviceId, promo)
            .enqueue(object : Callback<OtpSendResponse> {
                override fun onResponse(call: Call<OtpSendResponse>, response: Response<OtpSendResponse>) {
                    btnRegister.isEnabled = true
                    val body = response.body()
                    // A non-2xx status, an empty body or success set to false all count as
                    // rejection, with the message taken from ApiClient.errorMessage.
                    if (!response.isSuccessful || body == null || !body.success) {
                        showServerError(ApiClient.errorMessage(response))
                        return
                    }
                    // Hands the checked inputs, device id and the server's expiresIn to
                    // OtpActivity as extras; this screen is not finished, so it stays on the back
                    // stack.
                    val intent = Intent(this@RegisterActivity, OtpActivity::class.java)
                    intent.putExtra(OtpActivity.EXTRA_NAME, name)
                    intent.putExtra(OtpActivity.EXTRA_NUMBER, number)
                    intent.putExtra(OtpActivity.EXTRA_PASSWORD, password)
                    intent.putExtra(OtpActivity.EXTRA_PROMO, promo)
                    intent.putExtra(OtpActivity.EXTRA_DEVICE_ID, deviceId)
                    intent.putExtra(OtpActivity.EXTRA_EXPIRES_IN, body.expiresIn)
                    startActivity(intent)
                }

                // Retrofit calls this for transport failures such as no connection, not for HTTP
                // error statuses, which arrive in onResponse.
                override fun onFailure(call: Call<OtpSendResponse>, t: Throwable) {
                    btnRegister.isEnabled = true
                    Toast.makeText(this@RegisterActivity, "\u09a8\u09c7\u099f\u0993\u09af\u09bc\u09be\u09b0\u09cd\u0995 \u09b8\u09ae\u09b8\u09cd\u09af\u09be, \u0986\u09ac\u09be\u09b0 \u099a\u09c7\u09b7\u09cd\u099f\u09be \u0995\u09b0\u09c1\u09a8", Toast.LENGTH_LONG).show()
                }
            })
    }

    // Server errors mentioning the promo code go under the promo field, others under the number field
    private fun showServerError(msg: String) {
        if (msg.contains("promo", ignoreCase = true)) {
            layoutPromo.error = msg
        } else {
            layoutNumber.error = msg
        }
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }
}
