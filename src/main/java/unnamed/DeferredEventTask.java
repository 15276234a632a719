/*
 * Holds a zzik instance and four values, then on run passes the values in constructor order to its
 * i method, so that call can be queued as a Runnable and made later.
 */
package unnamed;

import com.google.android.gms.measurement.internal.zzik;

public final class DeferredEventTask implements Runnable {

    public final zzik service;
    public final String eventName;
    public final String paramName;
    public final Object value;
    public final long timestamp;

    public DeferredEventTask(zzik service, String eventName, String paramName, Object value, long timestamp) {
        this.service = service;
        this.eventName = eventName;
        this.paramName = paramName;
        this.value = value;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        // Nothing is checked or changed first, so null arguments reach i as given.
        this.service.i(this.eventName, this.paramName, this.value, this.timestamp);
    }
}
