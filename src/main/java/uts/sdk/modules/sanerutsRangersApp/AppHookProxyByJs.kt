/*
 * Exposes AppHookProxy's onCreate to JS by forwarding onCreateByJs straight to it.
 */
package uts.sdk.modules.sanerutsRangersApp

import android.app.Application

open class AppHookProxyByJs : AppHookProxy() {
    fun onCreateByJs(application: Application) {
        onCreate(application);
    }
}
