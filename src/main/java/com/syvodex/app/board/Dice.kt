/*
 * Shows a dice view that active() arms. startRolling then plays a half-second rolling animation
 * with sound, shows a weighted random face and reports the value to a listener. All timing runs
 * through one main-looper handler: a 25 ms frame loop, a size lock at 120 ms, the result at 500 ms
 * and the listener call 150 ms after that. reset() and detaching clear every pending post and
 * release the sound player, so a listener still waiting is dropped. The isActive and isRolling
 * flags make sure startRolling runs only after active() and never twice at once.
 */
package com.syvodex.app.board

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView

import com.syvodex.app.R

import java.util.Random

class Dice : AppCompatImageView {

    // Handler
    internal val handler = Handler(Looper.getMainLooper())

    // Parameter
    private var rollingSound: MediaPlayer? = null

    internal var isRolling = false
    private var isActive = false
    private var sizeLocked = false

    /**
     * Rolling frames are cycled by index modulo size, so with ten entries a 500 ms roll at 25 ms
     * per frame shows about twenty of them and wraps once.
     */
    internal val diceList = intArrayOf(
        R.drawable.d1,
        R.drawable.d2,
        R.drawable.d3,
        R.drawable.d4,
        R.drawable.d5,
        R.drawable.d6,
        R.drawable.d7,
        R.drawable.d8,
        R.drawable.d9,
        R.drawable.d1
    )

    /**
     * Final faces are indexed by value minus one, so a roll of 4 shows the fourth entry.
     */
    private val diceResult = intArrayOf(
        R.drawable.one,
        R.drawable.two,
        R.drawable.three,
        R.drawable.four,
        R.drawable.five,
        R.drawable.six
    )

    // Constructor
    constructor(ctx: Context) : super(ctx) {
        init(ctx)
    }

    constructor(ctx: Context, attrs: AttributeSet?) : super(ctx, attrs) {
        init(ctx)
    }

    private fun init(context: Context) {
        // Starts with no image, so the view stays blank until active() or a roll sets one.
        setImageResource(0)

        // Sound is skipped in the layout editor; startRollingSound creates the player later if it
        // is still null.
        if (!isInEditMode) {
            rollingSound = MediaPlayer.create(context, R.raw.rolling)
        }

        scaleType = ImageView.ScaleType.CENTER_INSIDE
        adjustViewBounds = true
        isClickable = false
        isFocusable = true
    }

    /**
     * Pins layoutParams to the current measured size, once, so later frames do not change the
     * view's bounds while adjustViewBounds is on. Does nothing before the view has a size or
     * layout params.
     */
    private fun lockCurrentSize() {
        if (sizeLocked || width <= 0 || height <= 0) {
            return
        }

        val params = layoutParams ?: return
        params.width = width
        params.height = height
        layoutParams = params
        sizeLocked = true
    }

    fun reset() {
        // Clearing all callbacks stops the frame loop, the result step and any pending listener
        // call.
        handler.removeCallbacksAndMessages(null)
        isRolling = false
        isActive = false
        stopRollingSound()
        setImageResource(0)
        isClickable = false
    }

    fun active() {
        // Arming is ignored mid-roll so the animation frames are not replaced by the idle image.
        if (isRolling) return
        setImageResource(R.drawable.b)
        isClickable = true
        isActive = true
    }

    fun startRolling(
        onRollingCompleteListener: OnRollingCompleteListener,
        allowedValues: List<Int> = listOf(1, 2, 3, 4, 5, 6)
    ) {

        // PREVENT multiple start
        if (!isActive || isRolling) return

        // Clearing isActive first means another roll needs a fresh active() call.
        isActive = false
        isRolling = true
        isClickable = false

        startRollingSound()

        var frame = 0
        val animateRunnable = object : Runnable {
            override fun run() {
                // Ends the loop once the result step, reset or detach clears isRolling.
                if (!isRolling) return
                setImageResource(diceList[frame])
                frame = (frame + 1) % diceList.size
                handler.postDelayed(this, 25)
            }
        }

        handler.post(animateRunnable)
        handler.postDelayed({ lockCurrentSize() }, 120)

        handler.postDelayed({
            // Returns early if reset or detach already ended the roll.
            if (!isRolling) return@postDelayed
            isRolling = false
            handler.removeCallbacks(animateRunnable)

            // Values outside 1..6 are dropped, and an empty result falls back to all six, so
            // listOf(0, 7) rolls as a normal die.
            val safeAllowed = allowedValues
                .filter { it in 1..6 }
                .ifEmpty { listOf(1, 2, 3, 4, 5, 6) }
            val finalValue = pickWeightedDiceValue(safeAllowed)

            setImageResource(diceResult[finalValue - 1])
            stopRollingSound()

            // The delay keeps the final face on screen before the listener reacts; a reset within
            // it cancels the call.
            handler.postDelayed({
                onRollingCompleteListener.onComplete(finalValue)
            }, 150)

        }, 500)
    }

    // A six comes up with a 1-in-8 chance when other values are allowed too
    private fun pickWeightedDiceValue(allowedValues: List<Int>): Int {
        // Example: allowed [3, 6] gives nonSix [3], so 6 comes up when nextInt(8) is 0 and 3
        // otherwise; allowed [6] always returns 6.
        val random = Random()
        val nonSix = allowedValues.filter { it != 6 }
        if (!allowedValues.contains(6)) {
            // nonSix is non-empty here because the caller passes a non-empty list that holds no 6.
            return nonSix[random.nextInt(nonSix.size)]
        }
        if (nonSix.isEmpty()) {
            return 6
        }
        val pickSix = random.nextInt(8) == 0
        return if (pickSix) 6 else nonSix[random.nextInt(nonSix.size)]
    }

    // ================= SOUND =================
    private fun startRollingSound() {
        try {
            if (rollingSound == null) {
                rollingSound = MediaPlayer.create(context, R.raw.rolling)
            }

            rollingSound?.let { player ->
                if (player.isPlaying) {
                    player.seekTo(0)
                    return
                }
                player.seekTo(0)
                player.start()
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
            // On failure the player is released and rebuilt once; a second failure is only
            // printed.
            try {
                rollingSound?.release()
                rollingSound = MediaPlayer.create(context, R.raw.rolling)
                rollingSound?.start()
            } catch (fallbackException: Exception) {
                fallbackException.printStackTrace()
            }
        }
    }

    private fun stopRollingSound() {

        try {
            rollingSound?.let {
                if (it.isPlaying) {
                    it.stop()
                }

                // The player is released on every stop, so each roll creates a fresh one in
                // startRollingSound.
                it.release()
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }

        rollingSound = null
    }

    interface OnRollingCompleteListener {
        fun onComplete(num: Int)
    }

    /**
     * Cancels everything as reset() does, but keeps the current image and clickable state.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        handler.removeCallbacksAndMessages(null)

        isRolling = false
        isActive = false

        stopRollingSound()
    }
}
