package unnamed

import android.view.animation.Interpolator
import kotlin.math.PI
import kotlin.math.sin

/**
 * Follows a sine curve: rises from 0 to 1 and falls back to 0 as the input
 * goes from 0 to 1.
 */
public class SinInterpolator : Interpolator {
    override fun getInterpolation(input: Float): Float {
        // With 0.5 cycles, input 0.5 gives sin(π/2) = 1 and input 1 gives sin(π) ≈ 0.
        return sin(cycles * 2.0 * PI * input).toFloat()
    }

    private val cycles = 0.5f
}
