/*
 * Plays one-shot particle bursts over an activity. emit turns the configured ranges into a list of
 * particles, adds a full-size BurstView to the window's decor view, and drives it with a
 * ValueAnimator whose value is the elapsed time in milliseconds. On each frame the overlay places
 * every particle at its origin plus velocity times elapsed time, then spins and scales it. All
 * particles share one drawable and one alpha. Speed, scale and rotation ranges are read only when
 * emit builds the particles, so later changes leave running bursts alone. The fade settings are
 * read on every frame, and each burst removes its own overlay when its animator ends.
 */
package unnamed

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.view.animation.Interpolator
import android.view.animation.LinearInterpolator

import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

/**
 * One-shot burst of a drawable from a view's centre, drawn on an overlay over the activity's
 * window. Each particle flies off in a random direction at a random speed (dp per ms), with a
 * random scale and spin (degrees per second), and fades out over the last part of its life.
 */
class StarEmitter(
    private val activity: Activity,
    private val maxParticles: Int,
    @DrawableRes drawableRes: Int,
    private val timeToLive: Long
) {
    /**
     * mutate() gives this emitter a drawable whose state is not shared with other users of the
     * resource, so the alpha and bounds set while drawing stay local; a missing resource leaves it
     * null and emit then does nothing.
     */
    private val drawable: Drawable? = ContextCompat.getDrawable(activity, drawableRes)?.mutate()
    private var minScale = 1f
    private var maxScale = 1f
    private var minSpeed = 0f
    private var maxSpeed = 0f
    private var minRotation = 0f
    private var maxRotation = 0f
    /**
     * Zero means no fade: particles stay fully opaque until the overlay is removed.
     */
    private var fadeMillis = 0L
    private var fadeInterpolator: Interpolator = LinearInterpolator()

    fun setScaleRange(min: Float, max: Float): StarEmitter {
        minScale = min
        maxScale = max
        return this
    }

    fun setSpeedRange(min: Float, max: Float): StarEmitter {
        minSpeed = min
        maxSpeed = max
        return this
    }

    fun setRotationRange(min: Float, max: Float): StarEmitter {
        minRotation = min
        maxRotation = max
        return this
    }

    /**
     * Fade-out time at the end of each particle's life, and its curve.
     */
    fun setDuration(millis: Long, interpolator: Interpolator): StarEmitter {
        fadeMillis = millis
        fadeInterpolator = interpolator
        return this
    }

    /**
     * Emits count particles (at most maxParticles) at once from the centre of view.
     */
    fun emit(view: View?, count: Int) {
        // Any missing piece (drawable, decor view or view) or a non-positive lifetime returns
        // before anything is added to the window.
        val star = drawable ?: return
        val root = activity.window?.decorView as? ViewGroup ?: return
        if (view == null || timeToLive <= 0) return

        val viewLocation = IntArray(2)
        val rootLocation = IntArray(2)
        view.getLocationInWindow(viewLocation)
        root.getLocationInWindow(rootLocation)
        // Both positions are in window coordinates, so their difference gives the view's centre in
        // the decor view's coordinates; a view at window x 300 with width 100 over a decor view at
        // x 0 gives originX 350.
        val originX = (viewLocation[0] - rootLocation[0]) + view.width / 2f
        val originY = (viewLocation[1] - rootLocation[1]) + view.height / 2f
        // Speeds are in dp per ms, and multiplying by density turns them into pixels per ms: 0.5
        // dp/ms at density 3 moves 1.5 px each millisecond.
        val density = activity.resources.displayMetrics.density

        // The count is capped by maxParticles, and each particle gets a uniform random direction
        // whose cos and sin split its speed into x and y velocities.
        val particles = List(min(count, maxParticles)) {
            val angle = Random.nextDouble(0.0, 2 * Math.PI)
            val speed = randomIn(minSpeed, maxSpeed) * density
            Particle(
                speedX = (cos(angle) * speed).toFloat(),
                speedY = (sin(angle) * speed).toFloat(),
                scale = randomIn(minScale, maxScale),
                startAngle = Random.nextFloat() * 360f,
                rotationSpeed = randomIn(minRotation, maxRotation)
            )
        }
        val overlay = BurstView(star, originX, originY, particles)
        // Matching the decor view's size lets particles fly anywhere over the window, and adding
        // the overlay last puts it above the activity's content.
        root.addView(overlay, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        // Animating from 0 to timeToLive over timeToLive ms with a linear curve makes the animated
        // value equal the elapsed milliseconds.
        ValueAnimator.ofFloat(0f, timeToLive.toFloat()).apply {
            duration = timeToLive
            interpolator = LinearInterpolator()
            addUpdateListener {
                overlay.elapsed = it.animatedValue as Float
                overlay.invalidate()
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Each burst owns its overlay, so ending one animator removes only that
                    // burst's view.
                    root.removeView(overlay)
                }
            })
            start()
        }
    }

    private fun randomIn(min: Float, max: Float): Float {
        // An empty or reversed range yields min, so the defaults give scale 1, speed 0 and no
        // spin; a range of 0.5..1.5 draws uniformly from it.
        return if (max > min) min + Random.nextFloat() * (max - min) else min
    }

    private class Particle(
        val speedX: Float,
        val speedY: Float,
        val scale: Float,
        val startAngle: Float,
        val rotationSpeed: Float
    )

    /**
     * Being an inner class, it reads timeToLive and the fade settings from the emitter at draw
     * time.
     */
    private inner class BurstView(
        private val star: Drawable,
        private val originX: Float,
        private val originY: Float,
        private val particles: List<Particle>
    ) : View(activity) {
        var elapsed = 0f

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val alpha = alphaAt(elapsed)
            // The bounds are centred on 0,0 so the canvas's rotate and scale act about the
            // particle's centre; a 48 px wide drawable gets -24..24.
            val halfWidth = star.intrinsicWidth.coerceAtLeast(1) / 2
            val halfHeight = star.intrinsicHeight.coerceAtLeast(1) / 2
            // Bounds and alpha are set again on every frame because every overlay of this emitter
            // draws the same drawable.
            star.setBounds(-halfWidth, -halfHeight, halfWidth, halfHeight)
            star.alpha = (alpha * 255).toInt()
            for (particle in particles) {
                canvas.save()
                // Position is origin plus velocity times elapsed ms: speedX 1.5 px/ms after 400 ms
                // puts the particle 600 px right of the origin.
                canvas.translate(originX + particle.speedX * elapsed, originY + particle.speedY * elapsed)
                // rotationSpeed is in degrees per second, hence the division by 1000: 90 deg/s
                // after 500 ms adds 45 degrees.
                canvas.rotate(particle.startAngle + particle.rotationSpeed * elapsed / 1000f)
                canvas.scale(particle.scale, particle.scale)
                star.draw(canvas)
                canvas.restore()
            }
        }

        private fun alphaAt(time: Float): Float {
            // The fade covers the last fadeMillis of life. With timeToLive 1000 and fadeMillis 400
            // it starts at 600; at 800 the fraction is 0.5, and a linear curve gives alpha 0.5,
            // drawn as 127.
            val fadeStart = timeToLive - fadeMillis
            if (fadeMillis <= 0 || time < fadeStart) return 1f
            // coerceIn keeps the fraction handed to the interpolator within 0..1.
            val fraction = ((time - fadeStart) / fadeMillis).coerceIn(0f, 1f)
            return 1f - fadeInterpolator.getInterpolation(fraction)
        }
    }
}
