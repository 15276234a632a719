/*
 * Wraps an androidx activity-result registration so that the result handler can be set or swapped
 * after registering.
 */
package unnamed

import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher

/**
 * An activity-result launcher whose result goes to onResult. `register` is called once, with the
 * callback to register.
 */
class ResultLauncher<I, O>(register: (ActivityResultCallback<O>) -> ActivityResultLauncher<I>) {
    var onResult: ((O) -> Unit)? = null

    /**
     * register runs during construction, so the object must be built where registering is allowed.
     * The callback reads onResult only when a result arrives, and a result that arrives while it
     * is null is dropped.
     */
    private val launcher: ActivityResultLauncher<I> = register(ActivityResultCallback { result -> onResult?.invoke(result) })

    fun launch(input: I) {
        launcher.launch(input)
    }
}
