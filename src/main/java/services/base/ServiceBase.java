/*
 * Abstract IntentService base whose constructor passes null as the worker thread name.
 */
package services.base;

import android.app.IntentService;

public abstract class ServiceBase extends IntentService {

    protected ServiceBase() {
        super(null);
    }
}
