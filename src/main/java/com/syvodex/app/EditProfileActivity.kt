/*
 * Lets the user edit their display name and avatar photo. The fields are filled first from values
 * stored through Auth, then refreshed from the profile request. A picked photo is downsampled into
 * the cache directory and kept in pickedFile. Saving checks the name, sends it with the optional
 * photo as a multipart update, stores the resulting name and closes the screen on success.
 */
package com.syvodex.app

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.ImageViewCompat
import com.bumptech.glide.Glide
import java.io.File
import java.io.FileOutputStream
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EditProfileActivity : AppCompatActivity() {

    private lateinit var ivAvatar: ImageView
    private lateinit var etName: EditText
    private lateinit var tvNumber: TextView
    private lateinit var btnSave: TextView
    /**
     * Set only by a successful pick. While it stays null, server data may replace the avatar and
     * the upload carries no image part.
     */
    private var pickedFile: File? = null

    /**
     * Registered as a field because result launchers must be registered before the activity
     * starts. A cancelled pick delivers a null uri and does nothing.
     */
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri ?: return@registerForActivityResult
        // A null result keeps the earlier pickedFile and only shows a toast.
        compressToCache(uri)?.let {
            pickedFile = it
            showAvatar(it)
        } ?: Toast.makeText(this, "ছবিটি পড়া যায়নি", Toast.LENGTH_SHORT).show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)
        applyRootInsets()

        ivAvatar = findViewById(R.id.ivEditAvatar)
        etName = findViewById(R.id.etEditName)
        tvNumber = findViewById(R.id.tvEditNumber)
        btnSave = findViewById(R.id.btnSave)

        etName.setText(Auth.getName(this))
        tvNumber.text = Auth.getNumber(this)

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<View>(R.id.btnPickPhoto).setOnClickListener { pickImage.launch("image/*") }
        findViewById<View>(R.id.avatarWrap).setOnClickListener { pickImage.launch("image/*") }
        findViewById<View>(R.id.btnCopy).setOnClickListener {
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("number", tvNumber.text))
            Toast.makeText(this, "Number copied!", Toast.LENGTH_SHORT).show()
        }
        btnSave.setOnClickListener { saveProfile() }

        // fill latest from server
        ApiClient.instance.profile(bearer()).fetch(this) { d ->
            if (pickedFile == null) {
                // Skipped once a photo has been picked, so a late response cannot replace the
                // user's pending choice. The number is still updated.
                etName.setText(d.name ?: "")
                if (!d.image.isNullOrBlank()) showAvatar(d.image)
            }
            tvNumber.text = d.number ?: ""
        }
    }

    /**
     * Takes either the picked File or the server's image string. Clearing the tint keeps any tint
     * on ivAvatar off the photo.
     */
    private fun showAvatar(model: Any?) {
        ImageViewCompat.setImageTintList(ivAvatar, null)
        Glide.with(this).load(model).circleCrop()
            .placeholder(R.drawable.ic_person_big)
            .error(R.drawable.ic_person_big)
            .into(ivAvatar)
    }

    private fun saveProfile() {
        val name = etName.text.toString().trim()
        // The length is measured after trimming, so " Al " passes as 2 characters, while a
        // 10-character name is rejected before any request is sent.
        if (name.length !in 2..9) {
            etName.error = "Name must be 2 to 9 characters"
            return
        }
        // The button stays disabled until a callback re-enables it, which blocks a second submit
        // while this request is in flight.
        setSaving(true)

        val namePart = name.toRequestBody("text/plain".toMediaTypeOrNull())
        val imagePart = pickedFile?.let {
            MultipartBody.Part.createFormData(
                "image", it.name, it.asRequestBody("image/jpeg".toMediaTypeOrNull())
            )
        }

        ApiClient.instance.updateProfile(bearer(), namePart, imagePart)
            .enqueue(object : Callback<ApiResponse<ProfileData>> {
                override fun onResponse(call: Call<ApiResponse<ProfileData>>, response: Response<ApiResponse<ProfileData>>) {
                    // The reply can arrive after the user has left the screen. Returning early
                    // keeps it from touching views or finishing a dead activity.
                    if (isFinishing || isDestroyed) return
                    setSaving(false)
                    val body = response.body()
                    if (response.isSuccessful && body?.success == true) {
                        // Uses the name the server returned, and falls back to the trimmed input
                        // when the response has none.
                        Auth.saveName(this@EditProfileActivity, body.data?.name ?: name)
                        Toast.makeText(this@EditProfileActivity, "প্রোফাইল সেভ হয়েছে", Toast.LENGTH_SHORT).show()
                        finish()
                    } else Toast.makeText(this@EditProfileActivity, ApiClient.errorMessage(response), Toast.LENGTH_SHORT).show()
                }
                override fun onFailure(call: Call<ApiResponse<ProfileData>>, t: Throwable) {
                    if (isFinishing || isDestroyed) return
                    setSaving(false)
                    Toast.makeText(this@EditProfileActivity, "নেটওয়ার্ক এরর, আবার চেষ্টা করুন", Toast.LENGTH_SHORT).show()
                }
            })
    }

    private fun setSaving(saving: Boolean) {
        btnSave.isEnabled = !saving
        btnSave.alpha = if (saving) 0.6f else 1.0f
        btnSave.text = if (saving) "Saving..." else "Save Profile"
    }

    /** Resize + compress the picked photo to ~85% JPEG in the cache dir. */
    private fun compressToCache(uri: Uri): File? {
        return try {
            val maxDim = 1024
            // decode bounds first
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // Only outWidth and outHeight are filled and no pixels are allocated. If reading
            // fails, they stay non-positive and sample remains 1.
            contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
            var sample = 1
            // Doubles the sample until both sides fit within maxDim. A 4000x3000 photo gives
            // 2000x1500 at 2 and 1000x750 at 4, so sample ends at 4.
            while (opts.outWidth / sample > maxDim || opts.outHeight / sample > maxDim) sample *= 2

            val bmOpts = BitmapFactory.Options().apply { inSampleSize = sample }
            val bitmap: Bitmap = contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, bmOpts)
            } ?: return null

            // The millisecond timestamp gives each pick its own file name.
            val out = File(cacheDir, "avatar_${System.currentTimeMillis()}.jpg")
            FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }
            out
        } catch (e: Exception) {
            null
        }
    }
}
