package unnamed

import android.app.Application

/**
 * Plain Application base of the app.
 */
open class BaseApplication : Application()
