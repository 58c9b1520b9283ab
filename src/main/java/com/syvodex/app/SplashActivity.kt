/*
 * The launcher. It asks the server for the app config; when the latest version code is above this
 * app's, the update dialog offers Update (opens update_url) and Close (goes on). It then opens
 * MainActivity when a session is stored, else LoginActivity. A failed config call goes on too.
 */
package com.syvodex.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.pm.PackageInfoCompat
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        ApiClient.instance.appConfig().enqueue(object : Callback<ApiResponse<AppConfigData>> {
            override fun onResponse(call: Call<ApiResponse<AppConfigData>>, response: Response<ApiResponse<AppConfigData>>) {
                if (isFinishing || isDestroyed) return
                val config = response.body()?.data
                val versionCode = PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0))
                if (config != null && config.latestVersionCode > versionCode) showUpdate(config) else proceed()
            }

            override fun onFailure(call: Call<ApiResponse<AppConfigData>>, t: Throwable) {
                if (!isFinishing && !isDestroyed) proceed()
            }
        })
    }

    private fun showUpdate(config: AppConfigData) {
        val view = layoutInflater.inflate(R.layout.dialog_update, null)
        val dialog = AlertDialog.Builder(this).setView(view).setCancelable(false).create()
        config.updateTitle?.let { view.findViewById<TextView>(R.id.tvUpdateTitle).text = it }
        config.updateMessage?.let { view.findViewById<TextView>(R.id.tvUpdateMessage).text = it }
        view.findViewById<View>(R.id.btnUpdateNow).setOnClickListener {
            config.updateUrl?.takeIf { it.isNotBlank() }?.let {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it)))
            }
        }
        view.findViewById<View>(R.id.btnUpdateClose).setOnClickListener {
            dialog.dismiss()
            proceed()
        }
        dialog.show()
    }

    private fun proceed() {
        val next = if (Auth.isLoggedIn(this)) MainActivity::class.java else LoginActivity::class.java
        startActivity(Intent(this, next))
        finish()
    }
}
