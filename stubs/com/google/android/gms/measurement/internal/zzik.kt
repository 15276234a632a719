// Stand-in for the obfuscated Play-services measurement type that unnamed/DeferredEventTask.java
// calls; the analytics service is not rebuilt here and nothing implements it.
package com.google.android.gms.measurement.internal

interface zzik {
    fun i(eventName: String?, paramName: String?, value: Any?, timestamp: Long)
}
