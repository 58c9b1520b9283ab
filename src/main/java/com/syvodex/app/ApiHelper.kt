/*
 * Shared activity helpers: the bearer header, a callback wrapper for enveloped calls, and
 * system-bar padding for the root view. With fetch, a reply has three outcomes: success data,
 * login on 401, or a toast.
 */
package com.syvodex.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Authorization header value from the stored token. */
fun Context.bearer(): String = "Bearer ${Auth.getToken(this) ?: ""}"

/**
 * Enqueues the call: a 401 clears the session and opens login, a successful
 * response with data goes to onSuccess, anything else shows the error message.
 */
fun <T> Call<ApiResponse<T>>.fetch(ctx: Context, onSuccess: (T) -> Unit) {
    enqueue(object : Callback<ApiResponse<T>> {
        override fun onResponse(call: Call<ApiResponse<T>>, response: Response<ApiResponse<T>>) {
            // Drops replies that come after the activity is finishing or destroyed, so no callback
            // touches a dead screen.
            if (ctx is Activity && (ctx.isFinishing || ctx.isDestroyed)) return
            if (response.code() == 401) {
                Auth.logout(ctx)
                // NEW_TASK with CLEAR_TASK empties the back stack, so Back cannot return to the
                // logged-out screen.
                ctx.startActivity(Intent(ctx, LoginActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                return
            }
            val data = response.body()?.data
            // All three must hold: a 2xx code, success true and non-null data; a 200 with success
            // false still ends in the toast.
            if (response.isSuccessful && response.body()?.success == true && data != null) {
                onSuccess(data)
            } else {
                Toast.makeText(ctx, ApiClient.errorMessage(response), Toast.LENGTH_SHORT).show()
            }
        }

        override fun onFailure(call: Call<ApiResponse<T>>, t: Throwable) {
            if (ctx is Activity && (ctx.isFinishing || ctx.isDestroyed)) return
            Toast.makeText(ctx, "নেটওয়ার্ক সমস্যা, আবার চেষ্টা করুন", Toast.LENGTH_SHORT).show()
        }
    })
}

/** Pads the root view by the system bar insets at the top and bottom. */
fun Activity.applyRootInsets() {
    val root = findViewById<View>(R.id.root)
    ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        // Side padding is kept, but any top and bottom padding from the layout is replaced by the
        // bar sizes.
        v.setPadding(v.paddingLeft, bars.top, v.paddingRight, bars.bottom)
        insets
    }
}
