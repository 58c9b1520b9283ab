package com.syvodex.app

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginActivity : AppCompatActivity() {

    /**
     * Holds the support link and starts empty; only loadSupportUrl's response callback fills it,
     * and the chat button treats a blank value as not yet available.
     */
    private var supportUrl: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        val layoutNumber: TextInputLayout = findViewById(R.id.layoutNumber)
        val layoutPassword: TextInputLayout = findViewById(R.id.layoutPassword)
        val etNumber: TextInputEditText = findViewById(R.id.etNumber)
        val etPassword: TextInputEditText = findViewById(R.id.etPassword)
        val btnLogin: Button = findViewById(R.id.btnLogin)

        btnLogin.setOnClickListener {
            val number = etNumber.text.toString().trim()
            val password = etPassword.text.toString()

            // Errors from the previous attempt are cleared first, so only the problem found by
            // this attempt stays on screen.
            layoutNumber.error = null
            layoutPassword.error = null

            // The number is checked before the password, and each failure returns at once, so at
            // most one field shows an error per tap.
            if (!Auth.isValidNumber(number)) {
                layoutNumber.error = "সঠিক ১১ ডিজিটের নম্বর দিন (01 দিয়ে শুরু)"
                return@setOnClickListener
            }
            if (!Auth.isValidPassword(password)) {
                layoutPassword.error = "পাসওয়ার্ড কমপক্ষে ৬ অক্ষরের হতে হবে"
                return@setOnClickListener
            }

            // The button stays disabled while the request is in flight so repeated taps cannot
            // send duplicate logins; both onResponse and onFailure re-enable it.
            btnLogin.isEnabled = false
            ApiClient.instance.login(number, password)
                .enqueue(object : Callback<AuthResponse> {
                    override fun onResponse(call: Call<AuthResponse>, response: Response<AuthResponse>) {
                        btnLogin.isEnabled = true
                        // Success needs both an HTTP success status and a body whose success flag
                        // is true; a null body compares as not true and falls to the error branch.
                        if (response.isSuccessful && response.body()?.success == true) {
                            val body = response.body()!!
                            val data = body.data
                            val token = body.accessToken
                            // A reply that claims success but lacks the user data or an access
                            // token is reported as bad server data, and no session is saved.
                            if (data == null || token.isNullOrEmpty()) {
                                Toast.makeText(this@LoginActivity, "সার্ভার থেকে ভুল ডাটা এসেছে", Toast.LENGTH_LONG).show()
                                return
                            }
                            Auth.saveSession(
                                this@LoginActivity,
                                token = token,
                                name = data.name,
                                number = data.number,
                                playerId = data.playerId.toString()
                            )
                            Toast.makeText(this@LoginActivity, "লগইন সফল হয়েছে!", Toast.LENGTH_SHORT).show()
                            val intent = Intent(this@LoginActivity, MainActivity::class.java)
                            // NEW_TASK with CLEAR_TASK drops this screen and anything beneath it,
                            // so Back from MainActivity does not return to the login form.
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            startActivity(intent)
                            finish()
                        } else {
                            // The same server-derived message goes both under the password field
                            // and into a toast, covering errors such as a wrong password or an
                            // unknown number.
                            val msg = ApiClient.errorMessage(response)
                            layoutPassword.error = msg
                            Toast.makeText(this@LoginActivity, msg, Toast.LENGTH_LONG).show()
                        }
                    }

                    override fun onFailure(call: Call<AuthResponse>, t: Throwable) {
                        btnLogin.isEnabled = true
                        // t.message can be null, in which case the toast shows the word null after
                        // the prefix.
                        Toast.makeText(this@LoginActivity, "নেটওয়ার্ক এরর: ${t.message}", Toast.LENGTH_LONG).show()
                    }
                })
        }

        findViewById<TextView>(R.id.tvRegister).setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
        }

        findViewById<TextView>(R.id.tvForgotPassword).setOnClickListener {
            PasswordResetDialog(this).show()
        }

        findViewById<ImageView>(R.id.fabChat).setOnClickListener {
            if (supportUrl.isBlank()) {
                Toast.makeText(this, "সাপোর্ট লিংক এখনো সেট হয়নি", Toast.LENGTH_SHORT).show()
            } else {
                try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(supportUrl))) }
                catch (_: ActivityNotFoundException) {
                    Toast.makeText(this, "লিংকটি খোলা যায়নি", Toast.LENGTH_SHORT).show()
                }
            }
        }

        // Runs after the listeners are set; a chat tap before this call answers gets the not-set
        // toast.
        loadSupportUrl()
    }

    private fun loadSupportUrl() {
        ApiClient.instance.supportLink().enqueue(object : Callback<SupportLinkResponse> {
            override fun onResponse(call: Call<SupportLinkResponse>, response: Response<SupportLinkResponse>) {
                // Any response, including an error status whose body is null, overwrites the link,
                // and a missing value becomes the empty string.
                supportUrl = response.body()?.supportUrl ?: ""
            }
            // A failed lookup keeps the support link empty.
            override fun onFailure(call: Call<SupportLinkResponse>, t: Throwable) {}
        })
    }
}
